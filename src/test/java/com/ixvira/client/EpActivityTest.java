/*
 * Checks EpActivity in Robolectric: with no engine library it finishes and opens LauncherActivity,
 * and with the library from the built APK copied in, it goes immersive and passes typed text on to
 * the engine, whose output is read back from standard output.
 */
package com.ixvira.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpActivityTest {
    @Test
    public void withoutLibraryTheLauncherOpens() {
        Activity host = Robolectric.buildActivity(EpActivity.class).setup().get();
        // With nothing at the gameLibrary path, the activity finishes and starts LauncherActivity.
        assertTrue(host.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedTextReachesTheEngine() throws Exception {
        java.io.File library = EpActivity.gameLibrary(RuntimeEnvironment.getApplication());
        library.getParentFile().mkdirs();
        // Host.device sets the emulated ABI to this machine's, so the library copied next from
        // target/apk is the one built for it.
        Host.device();
        Files.copy(new java.io.File("target/apk/lib/" + Patcher.abi() + "/libepnew.so").toPath(), library.toPath());
        EpActivity host = Robolectric.buildActivity(EpActivity.class).setup().get();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, host.getWindow().getDecorView().getSystemUiVisibility()
            & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        View sink = ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        host.showText(true, true);
        // Idling the main looper runs whatever showText queued before the sink is queried.
        shadowOf(Looper.getMainLooper()).idle();
        EditorInfo info = new EditorInfo();
        InputConnection input = sink.onCreateInputConnection(info);
        // With the second argument true, the sink asks for a password text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The engine's text arrives as printed lines, so standard output is captured and put back
        // in the finally block even if an input call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            input.setComposingText("helo", 1);
            input.setComposingText("hello", 1);
            input.commitText("hello", 1);
            input.deleteSurroundingText(2, 0);
        } finally {
            System.setOut(out);
        }
        // Composing "helo" sends it whole; recomposing as "hello" keeps the shared "hel", erases
        // one character and sends "lo"; committing the same text sends nothing; deleting two
        // characters sends two backspaces, printed as \b.
        assertEquals("nativeText: helo\nnativeText: \\blo\nnativeText: \\b\\b\n", printed.toString());
        host.showText(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the text field is hidden, the sink offers no input connection.
        assertEquals(null, sink.onCreateInputConnection(new EditorInfo()));
    }
}
