/*
 * Stand-in for the device that hosts the app: runs it in Robolectric as a phone would. It
 * launches the MAIN/LAUNCHER activity from the manifest, with the "feed" system property as the
 * feed setting when given, runs the main looper, prints what the launcher shows as it changes
 * and each intent started, and opens the next activity from the intent. In EpActivity it acts as
 * the engine and the keyboard: showText(true, false), then each line of standard input is typed
 * through the view's input connection (composed, then committed; a line "-N" deletes N
 * characters), and at the end of input showText(false, false).
 * Started by stubs/start.
 */
package com.ixvira.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Host {
    /** Gives the Robolectric device this machine's ABI, the one the build put into the APK. */
    static void device() {
        String arch = System.getProperty("os.arch");
        ShadowBuild.setSupportedAbis(new String[] {
            arch.equals("aarch64") || arch.equals("arm64") ? "arm64-v8a" : "x86_64"
        });
    }

    @Test
    public void run() throws Exception {
        device();
        Application app = RuntimeEnvironment.getApplication();
        String feed = System.getProperty("feed", "");
        if (!feed.isEmpty())
            app.getSharedPreferences("settings", 0).edit().putString("feed", feed).commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String shown = "";
        while (intent != null) {
            System.out.println("intent: " + intent);
            if (intent.getComponent() == null)
                return;
            Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
            intent = null;
            while (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
                if (activity instanceof EpActivity && intent == null) {
                    type((EpActivity) activity);
                    return;
                }
                if (activity instanceof LauncherActivity) {
                    String now = ((TextView) activity.findViewById(R.id.status)).getText().toString();
                    View start = activity.findViewById(R.id.start);
                    if (start.getVisibility() == View.VISIBLE)
                        now += " [" + ((TextView) start).getText() + "]";
                    if (!now.equals(shown))
                        System.out.println("launcher: " + now);
                    shown = now;
                    if (intent == null && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE)
                        return;
                }
                Thread.sleep(20);
            }
        }
    }

    private static void type(EpActivity activity) throws Exception {
        activity.showText(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        View sink = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("keyboard: " + keyboard(activity) + ", focused " + sink.isFocused());
        InputConnection input = sink.onCreateInputConnection(new EditorInfo());
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = lines.readLine()) != null) {
            if (line.matches("-\\d+")) {
                input.deleteSurroundingText(Integer.parseInt(line.substring(1)), 0);
            } else {
                input.setComposingText(line, 1);
                input.commitText(line, 1);
            }
        }
        activity.showText(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("keyboard: " + keyboard(activity) + ", focused " + sink.isFocused());
    }

    private static String keyboard(Activity activity) {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        return shadowOf(input).isSoftInputVisible() ? "shown" : "hidden";
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
