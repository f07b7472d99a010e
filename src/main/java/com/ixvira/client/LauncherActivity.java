/*
 * The program's start: runs Patcher against the feed setting and acts on the one outcome it
 * reports. Progress shows the file and the share of the whole batch, ready hands over to
 * EpActivity, a newer launcher goes to the system package installer, and a failure shows its
 * message, with a button that starts the old set when there is one.
 */
package com.ixvira.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class LauncherActivity extends Activity {
    private TextView status;
    private ProgressBar progress;
    private Button start;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.launcher);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        start = findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                play();
            }
        });
        String feed = getSharedPreferences("settings", MODE_PRIVATE)
            .getString("feed", getString(R.string.feed));
        // Listener calls come on Patcher's worker thread, so each one moves to the UI thread.
        new Patcher(this, feed).run(new Patcher.Listener() {
            public void ready(File current) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        play();
                    }
                });
            }

            public void launcherUpdate(File apk) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                        startActivity(install);
                        finish();
                    }
                });
            }

            public void progress(long done, long total, String file) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.setProgress(total == 0 ? 0 : (int) (done * progress.getMax() / total));
                        status.setText(getString(R.string.progress, file, done, total));
                    }
                });
            }

            public void failed(String message, boolean lastGood) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.setVisibility(View.GONE);
                        status.setText(message);
                        start.setVisibility(lastGood ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void play() {
        startActivity(new Intent(this, EpActivity.class));
        finish();
    }
}
