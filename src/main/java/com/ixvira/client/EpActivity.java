/*
 * Hosts a game library loaded from the app's files directory, or opens a launcher activity and
 * finishes when that library file is absent. Once loaded, it keeps the window immersive and
 * attaches a one-pixel view that takes soft keyboard input whenever showText turns it on. Keyboard
 * edits become one string of characters for nativeText, with backspaces for text to remove and
 * then the new characters. The composing field holds the text already sent for the current
 * composition, so showText, the input connection and replace all share it.
 */
package com.ixvira.client;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class EpActivity extends NativeActivity {
    private TextSink sink;

    static File gameLibrary(Context context) {
        return new File(context.getFilesDir(), "game/current/libepnew.so");
    }

    @Override
    protected void onCreate(Bundle state) {
        File library = gameLibrary(this);
        // Even when finishing right away, super.onCreate still runs, because an activity must call
        // through to it.
        if (!library.isFile()) {
            super.onCreate(state);
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            return;
        }
        // The library is loaded before super.onCreate, so its code is already in the process when
        // NativeActivity sets itself up.
        System.load(library.getAbsolutePath());
        super.onCreate(state);
        sink = new TextSink(this);
        // At one pixel square the view is barely visible, yet it can still take focus and own an
        // input connection.
        addContentView(sink, new ViewGroup.LayoutParams(1, 1));
        hideBars();
    }

    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // The system can drop the immersive flags while the window lacks focus, so they are set
        // again each time focus returns.
        if (focus) hideBars();
    }

    /**
     * The work is posted to the UI thread because the view and InputMethodManager are touched
     * there.
     */
    public void showText(boolean visible, boolean secure) {
        runOnUiThread(new Runnable() {
            public void run() {
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (input == null) return;
                if (visible) {
                    sink.active = true;
                    sink.secret = secure;
                    sink.setFocusable(true);
                    sink.setFocusableInTouchMode(true);
                    sink.requestFocus();
                    // restartInput makes the keyboard call onCreateInputConnection again, so the
                    // new active and secret values set the input type.
                    input.restartInput(sink);
                    input.showSoftInput(sink, 0);
                } else {
                    sink.active = false;
                    input.restartInput(sink);
                    input.hideSoftInputFromWindow(sink.getWindowToken(), 0);
                    sink.clearFocus();
                    sink.setFocusable(false);
                    sink.setFocusableInTouchMode(false);
                    // Clearing composing keeps the next session from diffing against text from the
                    // old one.
                    sink.composing = "";
                }
            }
        });
    }

    static native void nativeText(String bytes);

    static final class TextSink extends View {
        boolean active, secret;
        String composing = "";

        TextSink(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
        }

        @Override public boolean onCheckIsTextEditor() { return active; }

        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            if (!active) return null;
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT |
                (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION |
                EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // A new connection starts with no composition, so the first edit is diffed against an
            // empty string.
            composing = "";
            return new BaseInputConnection(this, false) {
                @Override public boolean commitText(CharSequence text, int cursor) {
                    replace(text.toString());
                    // Committed text has already been sent, so the next composition diffs from
                    // empty and does not erase it.
                    composing = "";
                    return true;
                }

                @Override public boolean setComposingText(CharSequence text, int cursor) {
                    replace(text.toString());
                    composing = text.toString();
                    return true;
                }

                @Override public boolean finishComposingText() {
                    composing = "";
                    return true;
                }

                @Override public boolean deleteSurroundingText(int before, int after) {
                    StringBuilder bytes = new StringBuilder();
                    // One backspace is sent per character before the cursor; the count after the
                    // cursor is ignored, and zero sends nothing.
                    for (int index = 0; index < before; index++) bytes.append('\b');
                    if (bytes.length() > 0) nativeText(bytes.toString());
                    return true;
                }
            };
        }

        // Sends backspaces for the part of the composing text that changed, then the new tail.
        void replace(String text) {
            // For example, composing "helo" and text "hello" share "hel", so common is 3, one
            // backspace removes "o", and "lo" follows, sending "\blo".
            int common = 0;
            while (common < composing.length() && common < text.length() &&
                composing.charAt(common) == text.charAt(common)) common++;
            StringBuilder bytes = new StringBuilder();
            for (int index = common; index < composing.length(); index++) bytes.append('\b');
            bytes.append(text, common, text.length());
            // When the text equals the composition, nothing is built and nothing is sent.
            if (bytes.length() > 0) nativeText(bytes.toString());
        }
    }
}
