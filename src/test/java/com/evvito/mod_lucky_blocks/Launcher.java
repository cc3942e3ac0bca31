/*
 * Drives one run of the app under Robolectric with native graphics and prints what a person would
 * see. start resolves and launches the launcher activity. awaitSettings pumps the main looper
 * until the settings answer has produced a dialog or a showSplash call. show prints the visible
 * texts of a view tree and saves a PNG of it. launch chains these steps, clicks Accept when the
 * consent dialog appears, and then prints each line the ad SDK classes logged under the tag
 * StartApp. MainActivityTest reuses start, awaitSettings, idle and told.
 */
package com.evvito.mod_lucky_blocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, under Robolectric: `mvn -q test -Dtest=Launcher`. It prints what
 * each screen and dialog shows and what the app told the ad SDK, answers the consent dialog with
 * Accept as a person might, and writes PNGs of the screens to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        show("main screen", start().getWindow().getDecorView());
        awaitSettings();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Only the first shown dialog is checked, and only if it holds the okoE8jjkmbBototn
        // button. Any other dialog is left unanswered.
        if (!dialogs.isEmpty() && dialogs.get(0).findViewById(R.id.okoE8jjkmbBototn) != null) {
            show("consent dialog", dialogs.get(0).getWindow().getDecorView());
            System.out.println("-- clicking Accept");
            dialogs.get(0).findViewById(R.id.okoE8jjkmbBototn).performClick();
        }
        // Runs main-looper tasks that fall due within the next 221 ms of simulated time, so a
        // dialog posted with a delay inside that window is showing by the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(221));
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing()) {
            show("dialog", latest.getWindow().getDecorView());
        }
        System.out.println("== told the ad SDK");
        // Each message is one call the app made into the ad SDK classes, printed in the order of
        // the calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartApp")) {
            System.out.println(item.msg);
        }
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as Android would. */
    static Activity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // If the manifest declares no MAIN/LAUNCHER activity, resolveActivity gives null and this
        // line throws.
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        // setup() runs create, start, resume and visible, so the decor view is laid out and has a
        // size before show draws it.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** The settings fetch runs on its own thread and answers through the main looper: runs the looper until then. */
    static void awaitSettings() throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 seconds of real time. The sleep gives the
        // background thread time to finish, and idle then runs what it posted. The loop stops
        // early once a dialog has been shown or showSplash has been logged.
        for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().isEmpty() && !told("showSplash"); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void idle() {
        // Runs only the tasks already due at the current simulated time; the clock does not move
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean told(String call) {
        // A prefix match, so "init X" matches "init X returnAds=true" and "setUserConsent pas
        // true" matches the exact consent call.
        return ShadowLog.getLogsForTag("StartApp").stream().anyMatch(item -> item.msg.startsWith(call));
    }

    private static int shots;

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        // createBitmap throws on a zero width or height, so root must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The pre-increment makes the first picture screen-1.png. The path is relative, so target/
        // must exist under the working directory.
        String file = "target/screen-" + (++shots) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    private static void printTexts(View view) {
        // isShown skips hidden views and views under hidden parents, and empty texts are skipped
        // too. Buttons print in brackets, so [Accept] stands apart from plain labels.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        // Depth-first, in child order, so texts print top to bottom as the layout lists them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
