/*
 * Decides what the launcher gets: a verified game set to start, a newer launcher APK to install,
 * or a failure. run starts a worker thread that calls work, which first seeds the game directory
 * from the APK's own library through firstSet, then reads three text manifests from the feed,
 * compares them with what is on disk, and downloads only what differs through fetch. The library
 * is downloaded into a stage directory and swapped in by promote, while data files go straight
 * into the external Data directory. totalBytes and doneBytes are shared by work and fetch so that
 * progress adds up across the whole batch.
 */
package com.ixvira.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches and applies the update feed and decides what to hand the
 * launcher. It runs off the main thread and reports through one callback.
 *
 * <p>A launcher update is offered before game data is touched; the game
 * library is staged and only promoted once it matches its manifest; data
 * files are fetched only when their sha, size or presence differs; the
 * feed must be https (except loopback); and with no network the current
 * good set still starts the game.
 *
 * <p>Every downloaded file is checked against its manifest size and
 * SHA-256 before it is moved under its real name.
 */
public final class Patcher {

    /**
     * Callbacks arrive on the Patcher's worker thread, not the main
     * thread, so implementations must move to the main thread before
     * touching views.
     */
    public interface Listener {
        /** @param current the verified set to start the game with. */
        void ready(File current);

        /** A newer launcher is available; install it and stop. */
        void launcherUpdate(File apk);

        /** Byte progress across the whole batch, not per file. */
        void progress(long done, long total, String file);

        /**
         * lastGood is true when a library sits in current and a data manifest exists, so the
         * caller can still start the old set; it is false when the device is unsupported or
         * nothing usable exists yet.
         */
        void failed(String message, boolean lastGood);
    }

    /** The one file the game loads. */
    static final String LIB = "libepnew.so";

    /** Sent with every feed request. */
    private static final String USER_AGENT = "IxviRa-Android-Launcher/1";

    /**
     * One parsed manifest line; versionCode is filled only for apk.txt lines, which carry an extra
     * leading column.
     */
    static final class Entry {
        long versionCode;
        String sha;
        long size;
        String path;
    }

    private final Context context;
    private final String feed;
    /**
     * work sets totalBytes to the sum of all pending downloads and resets doneBytes; fetch moves
     * doneBytes forward from where the previous file ended.
     */
    private long totalBytes;
    private long doneBytes;

    public Patcher(Context context, String feed) {
        this.context = context.getApplicationContext();
        String trimmed = feed == null ? "" : feed.trim();
        while (trimmed.endsWith("/"))
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        this.feed = trimmed;
    }

    /** Runs the whole update, then reports one outcome to the Listener. */
    public void run(final Listener listener) {
        // Any Throwable escaping work, including those thrown by promote or the manifest write, is
        // turned into one failed call, so the listener hears exactly one outcome.
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    work(listener);
                } catch (Throwable caught) {
                    listener.failed(String.valueOf(caught), lastGood());
                }
            }
        }, "ep-patcher");
        worker.start();
    }

    File gameDir() {
        return new File(context.getFilesDir(), "game");
    }

    /** The verified set the game is started from. */
    File current() {
        return new File(gameDir(), "current");
    }

    File dataDir() {
        return new File(context.getExternalFilesDir(null), "Data");
    }

    boolean lastGood() {
        return new File(current(), LIB).isFile()
                && new File(dataDir(), ".manifest").isFile();
    }

    /** Picks the first supported ABI the game ships for. */
    static String abi() {
        // SUPPORTED_ABIS is in device preference order and the first shipped ABI wins, e.g.
        // ["arm64-v8a", "armeabi-v7a"] gives arm64-v8a, and ["armeabi-v7a"] gives null.
        for (String candidate : Build.SUPPORTED_ABIS) {
            if (candidate.equals("arm64-v8a") || candidate.equals("x86_64"))
                return candidate;
        }
        return null;
    }

    private void work(Listener listener) throws Exception {
        String abi = abi();
        if (abi == null) {
            listener.failed("this device has neither arm64-v8a nor x86_64",
                    false);
            return;
        }

        // Seeding runs before the feed checks, so even with no feed or no network current holds a
        // library.
        firstSet(abi);

        // With no feed configured, the current set is reported ready without any network access,
        // even if no data has been downloaded yet.
        if (feed.isEmpty()) {
            listener.ready(current());
            return;
        }
        if (!feed.startsWith("https://") && !loopback(feed)) {
            listener.failed("the feed must be https: " + feed, lastGood());
            return;
        }

        // Each request runs only if the previous one succeeded, so a dead network costs one failed
        // request rather than three.
        String apk = text(feed + "/apk.txt");
        String lib = apk == null ? null : text(feed + "/lib/" + abi
                + "/manifest.txt");
        String data = lib == null ? null : text(feed + "/data/manifest.txt");
        if (apk == null || lib == null || data == null) {
            // When the feed is unreachable, the game still starts from the previous set as long as
            // both a library and a data manifest exist.
            if (lastGood()) {
                listener.ready(current());
                return;
            }
            listener.failed("no connection to the update feed, and "
                    + "nothing downloaded yet", false);
            return;
        }

        List<Entry> apkEntries = parse(apk, true);
        // parse returns an empty list for any malformed line, so anything other than exactly one
        // entry means apk.txt is unusable.
        if (apkEntries.size() != 1) {
            listener.failed("apk.txt is not readable", lastGood());
            return;
        }

        Entry launcher = apkEntries.get(0);
        // A newer launcher is handled before any game data is compared or downloaded, and work
        // returns right after offering it.
        if (launcher.versionCode > versionCode()) {
            File directory = new File(context.getFilesDir(), "update");
            directory.mkdirs();
            File[] old = directory.listFiles();
            if (old != null) {
                for (File item : old) {
                    // Only names starting with "<code>.apk" survive, e.g. with code 42 the files
                    // 42.apk and 42.apk.part are kept so a download can resume, while 41.apk is
                    // deleted.
                    if (!item.getName().startsWith(launcher.versionCode
                            + ".apk"))
                        item.delete();
                }
            }

            File apkFile = new File(directory, launcher.versionCode + ".apk");
            totalBytes = launcher.size;
            doneBytes = 0;
            if (!fetch(feed + "/" + launcher.path, apkFile, launcher,
                    listener)) {
                listener.failed(launcher.path + " did not download or did not "
                        + "match apk.txt", lastGood());
                return;
            }
            // Made readable by everyone so the package installer, which runs as a different user,
            // can open the file.
            apkFile.setReadable(true, false);
            listener.launcherUpdate(apkFile);
            return;
        }

        List<Entry> libEntries = parse(lib, false);
        List<Entry> dataEntries = parse(data, false);
        // The library manifest must name exactly the one file the game loads, and the data
        // manifest must list at least one file.
        if (libEntries.size() != 1 || !libEntries.get(0).path.equals(LIB)
                || dataEntries.isEmpty()) {
            listener.failed("the feed's manifests are not readable",
                    lastGood());
            return;
        }

        Entry library = libEntries.get(0);
        File current = current();
        // Comparing existence and length before the hash means a missing or resized library is
        // detected without reading the file.
        boolean libraryChanged = !(new File(current, LIB).isFile()
                && new File(current, LIB).length() == library.size
                && library.sha.equals(sha(new File(current, LIB))));

        File dataDirectory = dataDir();
        dataDirectory.mkdirs();
        File manifest = new File(dataDirectory, ".manifest");
        // The stored .manifest is the data manifest from the last completed run; its sha per path
        // shows which files on disk were already verified.
        String previous = manifest.isFile() ? read(manifest) : "";
        Map<String, String> known = new HashMap<>();
        if (!previous.isEmpty()) {
            for (Entry entry : parse(previous, false))
                known.put(entry.path, entry.sha);
        }

        List<Entry> needed = new ArrayList<>();
        for (Entry entry : dataEntries) {
            File file = new File(dataDirectory, entry.path);
            // A file is fetched again if its sha changed in the feed, it has never been recorded,
            // it is missing, or its length differs, e.g. a recorded and unchanged file truncated
            // to 10 of 100 bytes is fetched again.
            if (!entry.sha.equals(known.get(entry.path))
                    || !file.isFile() || file.length() != entry.size)
                needed.add(entry);
        }

        // Totals are computed up front so progress runs from 0 to the full batch size across the
        // library and all data files.
        long total = libraryChanged ? library.size : 0;
        for (Entry entry : needed)
            total += entry.size;
        totalBytes = total;
        doneBytes = 0;

        File stage = new File(gameDir(), "stage");
        if (libraryChanged) {
            // The stage is cleared first so that leftover files from an earlier attempt cannot be
            // promoted with the new library.
            deleteTree(stage);
            stage.mkdirs();
            File file = new File(stage, LIB);
            if (!fetch(feed + "/lib/" + abi + "/" + LIB, file, library,
                    listener)) {
                deleteTree(stage);
                listener.failed("the game library did not download or did not "
                        + "match its manifest", lastGood());
                return;
            }
        }

        // Data files are written in place, but fetch only renames them over the old copy once
        // verified, so a failure leaves each file either old or new.
        for (Entry entry : needed) {
            File file = new File(dataDirectory, entry.path);
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            if (!fetch(feed + "/data/" + urlPath(entry.path), file, entry,
                    listener)) {
                // The staged library is discarded when data fails, so current keeps the library
                // that matches the last recorded data manifest.
                deleteTree(stage);
                listener.failed(entry.path + " did not download or did not "
                        + "match the data manifest", lastGood());
                return;
            }
        }

        // The library is swapped in only after every data file succeeded, keeping library and data
        // from the same feed state.
        if (libraryChanged)
            promote(stage);

        File next = new File(dataDirectory, ".manifest.new");
        // The new manifest is written beside the real one and then renamed, so a partial write
        // never replaces the recorded .manifest.
        write(next, data.getBytes(StandardCharsets.UTF_8));
        if (!next.renameTo(manifest)) {
            // If the rename fails while a manifest already exists, the old one is deleted and the
            // rename is tried once more.
            manifest.delete();
            if (!next.renameTo(manifest))
                throw new IOException("cannot write " + manifest);
        }
        listener.ready(current());
    }

    /**
     * A first install that cannot reach the feed must still be able to
     * start. The APK ships the library too, so it is the second source
     * of the first set; later updates always come from the feed.
     */
    private void firstSet(String abi) throws IOException {
        // Once current has a library, the APK copy is never used again, even if the feed is
        // unreachable.
        if (new File(current(), LIB).isFile())
            return;

        File stage = new File(gameDir(), "stage");
        deleteTree(stage);
        stage.mkdirs();

        // sourceDir is the installed APK, which is read as a zip to copy the library out of
        // lib/<abi>/.
        ZipFile archive = new ZipFile(context.getApplicationInfo().sourceDir);
        try {
            ZipEntry entry = archive.getEntry("lib/" + abi + "/" + LIB);
            if (entry == null)
                throw new IOException("the APK has no lib/" + abi + "/" + LIB);
            try (InputStream in = archive.getInputStream(entry);
                 OutputStream out = new FileOutputStream(new File(stage,
                         LIB))) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            }
        } finally {
            archive.close();
        }

        // The extracted copy is not hash-checked here; it goes through the same promote swap as a
        // downloaded library.
        promote(stage);
    }

    private void promote(File stage) throws IOException {
        // Files are marked read-only before the swap, which is why fetch and deleteTree make
        // targets writable before deleting them.
        File[] files = stage.listFiles();
        if (files != null) {
            for (File file : files)
                file.setReadOnly();
        }

        File current = current();
        File old = new File(gameDir(), "old");
        deleteTree(old);
        // current is moved aside to old, stage is renamed to current, and if that second rename
        // fails the old set is moved back before throwing.
        if (current.exists() && !current.renameTo(old))
            throw new IOException("cannot move " + current);
        if (!stage.renameTo(current)) {
            old.renameTo(current);
            throw new IOException("cannot promote " + stage);
        }
        deleteTree(old);
    }

    private static boolean loopback(String value) {
        for (String prefix : new String[] {
                "http://127.0.0.1", "http://localhost", "http://10.0.2.2"
        }) {
            if (value.startsWith(prefix) && (value.length() == prefix.length()
                    || value.charAt(prefix.length()) == ':'
                    || value.charAt(prefix.length()) == '/'))
                return true;
        }
        return false;
    }

    private static HttpURLConnection open(String url, long start)
            throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // Redirects are not followed, so a 3xx reply fails text's 200 check and fetch's 200/206
        // check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // A positive start asks the server to continue from that byte, which is how fetch resumes
        // a .part file.
        if (start > 0)
            connection.setRequestProperty("Range", "bytes=" + start + "-");
        return connection;
    }

    private static String text(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, 0);
            if (connection.getResponseCode() != 200)
                return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                    // Bodies over 16 << 20 = 16,777,216 bytes are rejected, and null is treated by
                    // work the same as no connection.
                    if (bytes.size() > (16 << 20))
                        return null;
                }
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Downloads one file into a resumable .part beside the target and
     * verifies size and SHA-256 before promotion, so nothing unverified
     * ever sits under its real name.
     */
    private boolean fetch(String url, File target, Entry entry,
                          Listener listener) {
        File part = new File(target.getPath() + ".part");
        // An existing .part is resumed from its length, but one longer than the manifest size
        // cannot be a prefix of the file and is discarded.
        long start = part.isFile() ? part.length() : 0;
        if (start > entry.size) {
            part.delete();
            start = 0;
        }
        // floor is the batch progress before this file; each report is floor plus the bytes of
        // this file, e.g. floor 500 and position 200 report 700.
        long floor = doneBytes;

        // Each of the three attempts either downloads the missing range or, when the .part is
        // already complete, goes straight to verification.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (start < entry.size || !part.isFile()) {
                HttpURLConnection connection = null;
                try {
                    connection = open(url, start);
                    int code = connection.getResponseCode();
                    // A 200 reply to a Range request means the server sent the whole file, so
                    // start drops to zero and the stream below overwrites the .part instead of
                    // appending.
                    if (code == 200 && start > 0)
                        start = 0;
                    else if (code != 200 && code != 206)
                        return false;

                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(part,
                                 start > 0)) {
                        long position = start;
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            position += count;
                            // Receiving more bytes than the manifest size ends this file as a
                            // failure without retrying.
                            if (position > entry.size)
                                return false;
                            out.write(buffer, 0, count);
                            doneBytes = floor + position;
                            listener.progress(doneBytes, totalBytes,
                                    entry.path);
                        }
                        start = position;
                    } catch (IOException broken) {
                        // On a broken transfer the next attempt resumes from whatever reached the
                        // .part on disk.
                        start = part.isFile() ? part.length() : 0;
                        continue;
                    }
                } catch (IOException e) {
                    start = part.isFile() ? part.length() : 0;
                    continue;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }

            try {
                // The length check runs first so that an incomplete .part is not hashed.
                if (part.length() == entry.size
                        && entry.sha.equals(sha(part))) {
                    if (target.exists()) {
                        // A previous target may be read-only after promote, so it is made writable
                        // before being deleted.
                        target.setWritable(true);
                        target.delete();
                    }
                    if (!part.renameTo(target))
                        return false;
                    doneBytes = floor + entry.size;
                    listener.progress(doneBytes, totalBytes, entry.path);
                    return true;
                }
            } catch (IOException unreadable) {
                // An unreadable part counts as a mismatch and is fetched again.
            }
            // A complete but mismatched .part is deleted and progress is rolled back to floor, so
            // the next attempt starts from byte zero.
            part.delete();
            start = 0;
            doneBytes = floor;
        }
        return false;
    }

    /**
     * Each non-blank, non-# line is "[version] sha size path"; the split limit keeps any spaces
     * inside path, e.g. "3 <64 hex> 1024 app.apk" gives versionCode 3, size 1024, path "app.apk".
     * One bad line empties the whole result.
     */
    static List<Entry> parse(String text, boolean hasVersion) {
        List<Entry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new StringReader(text))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] columns = line.split(" ",
                        hasVersion ? 4 : 3);
                if (columns.length != (hasVersion ? 4 : 3))
                    return new ArrayList<>();
                Entry entry = new Entry();
                int index = 0;
                if (hasVersion)
                    entry.versionCode = Long.parseLong(columns[index++]);
                entry.sha = columns[index++];
                entry.size = Long.parseLong(columns[index++]);
                entry.path = columns[index];
                // The sha must be 64 characters, the length of a SHA-256 hex string; paths are
                // rejected if absolute, if they contain ".." or a backslash, or if they collide
                // with the names used for the manifest and partial files.
                if (entry.sha.length() != 64 || entry.size < 0
                        || entry.path.isEmpty()
                        || entry.path.startsWith("/")
                        || entry.path.contains("..")
                        || entry.path.contains("\\")
                        || entry.path.equals(".manifest")
                        || entry.path.endsWith(".part")
                        || entry.path.endsWith(".manifest.new"))
                    return new ArrayList<>();
                entries.add(entry);
            }
        } catch (IOException | NumberFormatException unreadable) {
            return new ArrayList<>();
        }
        return entries;
    }

    private long versionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= 28)
                return info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception e) {
            // If the package lookup fails, 0 is returned, so any feed version above 0 counts as
            // newer.
            return 0;
        }
    }

    static String sha(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0)
                digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String urlPath(String relative) {
        StringBuilder result = new StringBuilder();
        // Every UTF-8 byte outside letters, digits, '/', '-', '_', '.' and '~' is percent-encoded,
        // e.g. "maps/a b.dat" becomes "maps/a%20b.dat" while slashes keep the directory structure.
        for (byte value : relative.getBytes(StandardCharsets.UTF_8)) {
            int code = value & 0xff;
            if (code >= 'a' && code <= 'z'
                    || code >= 'A' && code <= 'Z'
                    || code >= '0' && code <= '9'
                    || code == '/' || code == '-' || code == '_'
                    || code == '.' || code == '~') {
                result.append((char) code);
            } else {
                result.append('%').append(String.format("%02X", code));
            }
        }
        return result.toString();
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        // FileOutputStream without append truncates, so a leftover .manifest.new from an earlier
        // run is overwritten completely.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void deleteTree(File root) {
        if (!root.exists())
            return;
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children)
                deleteTree(child);
        }
        // Children are deleted first, and the write flag that promote's setReadOnly removed is
        // restored before each delete.
        root.setWritable(true);
        root.delete();
    }
}
