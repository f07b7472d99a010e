/*
 * Runs LauncherActivity end to end against a FeedServer that serves a temporary folder, and checks
 * each outcome: hand-over to EpActivity, the system installer for a newer APK, failures with and
 * without a last good set, and which data files an update fetches or resumes. Each test writes the
 * feed setting into the "settings" preferences first, then launch polls until the launcher
 * finishes or hides its progress bar.
 */
package com.ixvira.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private FeedServer server;

    /**
     * Builds the feed folder: an engine library under the device's ABI, a 200000-byte map whose
     * name holds a space, a readme and an APK.
     */
    @Before
    public void device() throws Exception {
        Host.device();
        root = folder.getRoot();
        Files.createDirectories(new File(root, "lib/" + Patcher.abi()).toPath());
        Files.write(new File(root, "lib/" + Patcher.abi() + "/libepnew.so").toPath(), "new engine".getBytes());
        Files.createDirectories(new File(root, "data/maps").toPath());
        Files.write(new File(root, "data/maps/a b.dat").toPath(), new byte[200000]);
        Files.write(new File(root, "data/readme.txt").toPath(), "hello".getBytes());
        Files.write(new File(root, "client.apk").toPath(), "apk".getBytes());
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Port 0 lets the server pick a free port; the versionCode goes into apk.txt, and in these
     * tests 2 sends the launcher to the installer while 1 does not.
     */
    private String serve(long versionCode) throws Exception {
        server = new FeedServer(root, versionCode, 0);
        return server.url();
    }

    /** Starts the launcher with the feed setting and runs it until it hands over or fails. */
    private Activity launch(String feed) throws Exception {
        app.getSharedPreferences("settings", 0).edit().putString("feed", feed).commit();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Up to 1000 rounds of 20 ms, about 20 seconds; each idle runs the listener calls the
        // launcher posted with runOnUiThread. A failure hides the progress bar, and a hand-over
        // finishes the activity, so either one ends the wait.
        for (int tries = 0; tries < 1000 && !launcher.isFinishing()
                && launcher.findViewById(R.id.progress).getVisibility() == View.VISIBLE; tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return launcher;
    }

    private static String shown(Activity launcher) {
        return ((TextView) launcher.findViewById(R.id.status)).getText().toString();
    }

    private static boolean button(Activity launcher) {
        return launcher.findViewById(R.id.start).getVisibility() == View.VISIBLE;
    }

    private File data(String path) {
        // Data files are placed under Data in the app's external files folder, with .manifest
        // recording the set on disk.
        return new File(app.getExternalFilesDir(null), "Data/" + path);
    }

    private void assertStartsGame(Activity launcher) {
        assertTrue(launcher.isFinishing());
        assertEquals(EpActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startHandsOverToTheGame() throws Exception {
        // An empty feed setting still ends in EpActivity.
        assertStartsGame(launch(""));
    }

    @Test
    public void firstSetComesFromTheApk() throws Exception {
        launch("");
        // With no feed, the installed engine library is a byte-for-byte copy of the one in the
        // built APK.
        assertArrayEquals(Files.readAllBytes(new File("target/apk/lib/" + Patcher.abi() + "/libepnew.so").toPath()),
            Files.readAllBytes(EpActivity.gameLibrary(app).toPath()));
    }

    @Test
    public void feedRules() throws Exception {
        Activity plain = launch("http://example.com");
        assertEquals("the feed must be https: http://example.com", shown(plain));
        assertFalse(button(plain));
        Activity unreachable = launch("http://127.0.0.1:1");
        assertEquals("no connection to the update feed, and nothing downloaded yet", shown(unreachable));
        assertFalse(button(unreachable));
        data(".manifest").getParentFile().mkdirs();
        // An empty .manifest counts as a downloaded set, so the same unreachable feed now starts
        // the game.
        Files.write(data(".manifest").toPath(), new byte[0]);
        assertStartsGame(launch("http://127.0.0.1:1"));
    }

    @Test
    public void newerLauncherGoesToTheInstaller() throws Exception {
        Activity launcher = launch(serve(2));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The newer APK is saved as update/<versionCode>.apk under the app's files folder and
        // handed to the installer from there.
        File apk = new File(app.getFilesDir(), "update/2.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void gameUpdateFetchesOnlyChangedFiles() throws Exception {
        Files.write(new File(root, "data/zero.dat").toPath(), new byte[0]);
        String feed = serve(1);
        // readme.txt is already on disk and recorded, so the feed's corrupted copy is never asked for.
        String manifest = Files.readString(new File(root, "data/manifest.txt").toPath());
        data("").mkdirs();
        Files.write(data("readme.txt").toPath(), "hello".getBytes());
        Files.writeString(data(".manifest").toPath(), manifest.substring(manifest.indexOf('\n') + 1));
        Files.write(new File(root, "data/readme.txt").toPath(), "HELLO".getBytes());
        Activity launcher = launch(feed);
        assertStartsGame(launcher);
        // The total is the 200000-byte map plus the 10-byte "new engine" plus 0 for zero.dat.
        // readme.txt's 5 bytes are left out, and zero.dat, recorded but absent from disk, is still
        // fetched and reported last.
        assertEquals("zero.dat: 200010 of 200010 bytes", shown(launcher));
        assertEquals("new engine", Files.readString(EpActivity.gameLibrary(app).toPath()));
        assertEquals(200000, data("maps/a b.dat").length());
        assertTrue(data("zero.dat").isFile());
        // After a full update, .manifest equals the feed's whole data manifest.
        assertEquals(manifest, Files.readString(data(".manifest").toPath()));
    }

    @Test
    public void badDataFileFailsAndTheLastGoodSetStillStarts() throws Exception {
        String feed = serve(1);
        // The feed's manifest was written when serve ran, so the changed readme no longer matches
        // its recorded hash.
        Files.write(new File(root, "data/readme.txt").toPath(), "HELLO".getBytes());
        data("").mkdirs();
        Files.write(data(".manifest").toPath(), new byte[0]);
        Activity launcher = launch(feed);
        assertEquals("readme.txt did not download or did not match the data manifest", shown(launcher));
        // The failed update leaves no game/stage folder behind, and the empty .manifest makes the
        // start button appear.
        assertFalse(new File(app.getFilesDir(), "game/stage").exists());
        launcher.findViewById(R.id.start).performClick();
        assertStartsGame(launcher);
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        String feed = serve(1);
        // The .part holds the true first half; the feed's first half changes, so only a resumed
        // download matches the manifest.
        data("maps").mkdirs();
        Files.write(data("maps/a b.dat.part").toPath(), new byte[100000]);
        byte[] changed = new byte[200000];
        changed[0] = 1;
        Files.write(new File(root, "data/maps/a b.dat").toPath(), changed);
        assertStartsGame(launch(feed));
        // A first byte of 0 shows the .part's zeros were kept and only the rest was fetched; a
        // full download would give the changed 1.
        assertEquals(0, Files.readAllBytes(data("maps/a b.dat").toPath())[0]);
    }

    @Test
    public void malformedManifestLineFails() throws Exception {
        String feed = serve(1);
        // The appended line does not have the hash, size and path form the feed writes, so the
        // whole manifest is rejected.
        Files.writeString(new File(root, "data/manifest.txt").toPath(), "abc 1 x\n", java.nio.file.StandardOpenOption.APPEND);
        assertEquals("the feed's manifests are not readable", shown(launch(feed)));
    }
}
