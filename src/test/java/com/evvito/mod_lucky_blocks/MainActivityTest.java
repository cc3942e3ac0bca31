package com.evvito.mod_lucky_blocks;

import static com.evvito.mod_lucky_blocks.Launcher.awaitSettings;
import static com.evvito.mod_lucky_blocks.Launcher.start;
import static com.evvito.mod_lucky_blocks.Launcher.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(MainActivity.MYPREFS_GDRP_INFO, Context.MODE_PRIVATE);
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.evvito.mod_lucky_blocks");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSixEntriesInPortraitAfterStartingTheAdSdk() throws Exception {
        Activity activity = start();
        for (int n = 1; n <= 6; n++) {
            assertTrue(activity.findViewById(id("imgoE8jjkmbBtn" + n)) instanceof ImageButton);
            assertEquals(context.getString(R.string.otejkmkwzzomdo) + " # " + n,
                    ((TextView) activity.findViewById(id("txtviE8jjkmbMdo" + n))).getText().toString());
            assertTrue(activity.findViewById(id("buttnE8jjkmb" + n)).isShown());
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(told("init " + context.getString(R.string.strtoppoejkmkwzzocdo)));
        assertTrue(told("disableSplash"));
    }

    @Test
    public void noNetworkShowsTheAlertAndOkFinishes() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = start();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.noinotcoE8jjkmbtotol), text(alert, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(context.getString(R.string.noinotcoE8jjkmbtxotot), text(alert, android.R.id.message));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachEntryOpensItsOwnScreen() throws Exception {
        Activity activity = start();
        for (int n = 1; n <= 6; n++) {
            for (String button : new String[]{"imgoE8jjkmbBtn", "buttnE8jjkmb"}) {
                activity.findViewById(id(button + n)).performClick();
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(UnoE8jjkmbActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(String.valueOf(n), opened.getStringExtra("Mejkmkwzzomom"));
                Activity entry = Robolectric.buildActivity(UnoE8jjkmbActivity.class, opened).setup().get();
                assertEquals(context.getString(R.string.otejkmkwzzomdo) + " # " + n,
                        ((TextView) entry.findViewById(R.id.txtviUnoMdo)).getText().toString());
            }
        }
    }

    @Test
    public void menuOpensTheLinksAndReopensTheConsentDialog() throws Exception {
        Activity activity = start();
        awaitSettings();
        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnabout);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(Uri.parse(context.getString(R.string.obototE8jjkmblonk)), about.getData());
        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnprivacy);
        assertEquals(Uri.parse(context.getString(R.string.plicocoejkmkwzzlonk)), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnads);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(told("setUserConsent"));
        assertFalse(prefs.contains("gdrp_dilogshown"));

        shadowOf(activity).clickMenuItem(R.id.actE8jjkmbmnads);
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
}
