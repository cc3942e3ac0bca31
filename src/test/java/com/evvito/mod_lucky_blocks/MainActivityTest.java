/*
 * Tests MainActivity under Robolectric through the Launcher helpers. Each test judges the app by
 * its views, the intents it starts, the shared preferences named MainActivity.MYPREFS_GDRP_INFO,
 * and the StartApp log lines. serve opens a loopback HTTP server on the port and path of
 * R.string.mionofejkmkwzzlonk and answers with the given settings lines. It also records the query
 * the app sent. Because that port is fixed by the string, a test that serves more than once must
 * stop the server between rounds; stopServer also runs after each test. Tests that never call
 * serve run with nothing listening, so the fetch fails.
 */
package com.evvito.mod_lucky_blocks;

import static com.evvito.mod_lucky_blocks.Launcher.awaitSettings;
import static com.evvito.mod_lucky_blocks.Launcher.idle;
import static com.evvito.mod_lucky_blocks.Launcher.start;
import static com.evvito.mod_lucky_blocks.Launcher.told;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes gdrp_dilogshown to, read here to see whether an
     * answer was stored.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(MainActivity.MYPREFS_GDRP_INFO, Context.MODE_PRIVATE);
    private HttpServer server;
    /**
     * The raw query of the latest request. It is set on the server's handler thread.
     */
    private String asked;

    /** Answers the settings fetch where the app's string points: 200 with these lines, or 404 for null. */
    private void serve(String settings) throws IOException {
        // The server takes its port and path from the app's own string, so the app reaches it
        // unchanged.
        URL url = new URL(context.getString(R.string.mionofejkmkwzzlonk));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            asked = exchange.getRequestURI().getQuery();
            byte[] body = settings == null ? new byte[0] : settings.getBytes(UTF_8);
            // A length of -1 tells HttpServer that no body follows, so for 404 the empty write
            // sends nothing.
            exchange.sendResponseHeaders(settings == null ? 404 : 200, settings == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // The exchange must be closed, or the response is never finished.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) frees the port at once, so a later serve on the same port can bind.
            server.stop(0);
        }
    }

    /**
     * Looks ids up by built names so the numbered views 1 to 6 can be looped. An unknown name
     * gives 0, findViewById then returns null, and the test fails.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.evvito.mod_lucky_blocks");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Consent must come first: the dialog is showing while showSplash has not been logged yet.
     */
    private Dialog startupConsentDialog() throws Exception {
        start();
        awaitSettings();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertFalse(told("showSplash"));
        return consent;
    }

    /** Starts the app and lets the settings land: the splash runs at once, with no dialog. */
    private Activity startWithoutDialog() throws Exception {
        Activity activity = start();
        awaitSettings();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(told("showSplash"));
        return activity;
    }

    @Test
    public void startShowsSixEntriesInPortraitAfterStartingTheAdSdk() throws Exception {
        // There is no awaitSettings here, so only the synchronous part of startup is checked.
        Activity activity = start();
        for (int n = 1; n <= 6; n++) {
            assertTrue(activity.findViewById(id("imgoE8jjkmbBtn" + n)) instanceof ImageButton);
            assertEquals(context.getString(R.string.otejkmkwzzomdo) + " # " + n,
                    ((TextView) activity.findViewById(id("txtviE8jjkmbMdo" + n))).getText().toString());
            assertTrue(activity.findViewById(id("buttnE8jjkmb" + n)).isShown());
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Matches "init <R.string.strtoppoejkmkwzzocdo>" whatever returnAds is.
        assertTrue(told("init " + context.getString(R.string.strtoppoejkmkwzzocdo)));
        assertTrue(told("disableSplash"));
    }

    @Test
    public void noNetworkShowsTheAlertAndOkFinishes() throws Exception {
        // With no active network, the app takes the offline path at start.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = start();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is a support v7 AlertDialog, so its title lives under the appcompat
        // alertTitle id.
        assertEquals(context.getString(R.string.noinotcoE8jjkmbtotol), text(alert, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(context.getString(R.string.noinotcoE8jjkmbtxotot), text(alert, android.R.id.message));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before isFinishing is checked.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachEntryOpensItsOwnScreen() throws Exception {
        Activity activity = start();
        for (int n = 1; n <= 6; n++) {
            for (String button : new String[]{"imgoE8jjkmbBtn", "buttnE8jjkmb"}) {
                // Both the image button and the plain button of entry n must start
                // UnoE8jjkmbActivity with the extra "n".
                activity.findViewById(id(button + n)).performClick();
                // getNextStartedActivity consumes the intent, so each click is checked against
                // only its own intent.
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(UnoE8jjkmbActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(String.valueOf(n), opened.getStringExtra("Mejkmkwzzomom"));
                // Builds the entry screen from the captured intent. For n = 2 its label must read
                // "<otejkmkwzzomdo> # 2".
                Activity entry = Robolectric.buildActivity(UnoE8jjkmbActivity.class, opened).setup().get();
                assertEquals(context.getString(R.string.otejkmkwzzomdo) + " # " + n,
                        ((TextView) entry.findViewById(R.id.txtviUnoMdo)).getText().toString());
            }
        }
    }

    @Test
    public void menuOpensTheLinksAndReopensTheConsentDialog() throws Exception {
        Activity activity = start();
        // Lets the startup settings flow finish before the menu is used.
        awaitSettings();
        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnabout);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(Uri.parse(context.getString(R.string.obototE8jjkmblonk)), about.getData());
        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnprivacy);
        assertEquals(Uri.parse(context.getString(R.string.plicocoejkmkwzzlonk)), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnads);
        // Cancelling the dialog opened from the menu sends no consent and stores nothing. Compare
        // the startup dialog, where Back sends false and stores the flag.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(told("setUserConsent"));
        assertFalse(prefs.contains("gdrp_dilogshown"));

        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnads);
        // Accept from the menu sends true and stores gdrp_dilogshown.
        ShadowDialog.getLatestDialog().findViewById(R.id.okoE8jjkmbBototn).performClick();
        assertTrue(told("setUserConsent pas true"));
        assertTrue(prefs.getBoolean("gdrp_dilogshown", false));
    }

    @Test
    public void backKeyTellsTheAdSdkThenCloses() throws Exception {
        Activity activity = start();
        activity.onBackPressed();
        assertTrue(told("onBackPressed"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentAcceptedAtStartIsStoredAndNotAskedAgain() throws Exception {
        // The flag line "1:FR" makes the consent dialog show under the default configuration.
        serve("0\n1:FR\n");
        Dialog consent = startupConsentDialog();
        // The fetch sends i=<R.string.opoejkmkwzzocdo> as its query.
        assertEquals("i=" + context.getString(R.string.opoejkmkwzzocdo), asked);
        consent.findViewById(R.id.okoE8jjkmbBototn).performClick();
        assertFalse(consent.isShowing());
        assertTrue(told("setUserConsent pas true"));
        assertTrue(told("showSplash"));
        assertTrue(prefs.getBoolean("gdrp_dilogshown", false));

        // Dialogs and logs are reset, but the preferences are kept. The second start must
        // therefore skip the dialog because of the stored gdrp_dilogshown.
        ShadowDialog.reset();
        ShadowLog.clear();
        startWithoutDialog();
    }

    @Test
    public void consentDeclinedOrCancelledAtStartTellsFalse() throws Exception {
        serve("0\n1:FR\n");
        for (boolean back : new boolean[]{false, true}) {
            // Each round clears the stored flag, or the second round would start without a dialog.
            prefs.edit().clear().commit();
            ShadowDialog.reset();
            ShadowLog.clear();
            Dialog consent = startupConsentDialog();
            if (back) {
                // Back and Decline give the same result: both send false, start the splash and
                // store the flag.
                consent.onBackPressed();
            } else {
                consent.findViewById(R.id.concloejkmkwzzBototn).performClick();
            }
            idle();
            assertTrue(told("setUserConsent pas false"));
            assertTrue(told("showSplash"));
            assertTrue(prefs.getBoolean("gdrp_dilogshown", false));
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void serverFlagZeroOverridesTheCountry() throws Exception {
        // Under de-DE, a flag line of "0:DE" still leads to no dialog.
        serve("0\n0:DE\n");
        startWithoutDialog();
    }

    @Test
    public void promoDialogForModeThreeWithAMarketLink() throws Exception {
        serve("3\n0:US\nmarket://details?id=second\nNew mods\nTry them\nmarket://details?id=promo\n");
        Activity activity = startWithoutDialog();
        // The promo dialog appears only after simulated time moves forward, here by up to 221 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(221));
        AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New mods", text(promo, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Try them", text(promo, android.R.id.message));
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=promo"), opened.getData());
    }

    @Test
    public void noPromoDialogForOtherModesOrLinks() throws Exception {
        // Mode 0 with a market link, and mode 3 with an https link: neither gives a dialog within
        // one second.
        for (String settings : new String[]{"0\n0:US\n\nNew mods\nTry them\nmarket://details?id=promo\n",
                "3\n0:US\n\nNew mods\nTry them\nhttps://example.com/promo\n"}) {
            serve(settings);
            // Without this clear, the showSplash line from the first round would end awaitSettings
            // at once in the second round.
            ShadowLog.clear();
            startWithoutDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(ShadowDialog.getLatestDialog());
            stopServer();
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void notFoundOrNoFlagLineLetsAGdprCountryShowTheDialog() throws Exception {
        // Under de-DE, both cases show the consent dialog: a 404 answer (null) and settings with
        // no flag line ("0\n").
        for (String settings : new String[]{null, "0\n"}) {
            serve(settings);
            // Reset so that startupConsentDialog checks this round's dialog and not the previous
            // one.
            ShadowDialog.reset();
            startupConsentDialog();
            stopServer();
        }
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void noServerLetsAnotherCountrySkipTheDialog() throws Exception {
        // Nothing is served here, so the settings fetch fails, and under en-US the splash starts
        // with no dialog.
        startWithoutDialog();
    }
}
