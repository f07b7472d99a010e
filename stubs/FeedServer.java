/*
 * Stand-in for the update feed server: serves one folder on 127.0.0.1, answers a
 * "Range: bytes=N-" request with 206 and the rest of the file, and on start writes apk.txt (the
 * folder's .apk files with the versionCode given to it), lib/<abi>/manifest.txt and
 * data/manifest.txt from the real files, with their SHA-256 and size.
 * Run alone: java -cp target/classes:target/test-classes com.ixvira.client.FeedServer FOLDER VERSIONCODE [PORT]
 */
package com.ixvira.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class FeedServer {
    private final HttpServer server;

    public FeedServer(File root, long versionCode, int port) throws IOException {
        StringBuilder apk = new StringBuilder();
        for (Path file : list(root.toPath(), 1)) {
            if (file.toString().endsWith(".apk"))
                apk.append(versionCode).append(' ').append(line(root.toPath(), file));
        }
        Files.writeString(root.toPath().resolve("apk.txt"), apk);
        File[] abis = new File(root, "lib").listFiles();
        if (abis != null) {
            for (File abi : abis)
                manifest(abi.toPath());
        }
        manifest(root.toPath().resolve("data"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void manifest(Path folder) throws IOException {
        if (!Files.isDirectory(folder))
            return;
        Path manifest = folder.resolve("manifest.txt");
        StringBuilder text = new StringBuilder();
        for (Path file : list(folder, Integer.MAX_VALUE)) {
            if (!file.equals(manifest))
                text.append(line(folder, file));
        }
        Files.writeString(manifest, text);
    }

    private static Iterable<Path> list(Path folder, int depth) throws IOException {
        try (Stream<Path> files = Files.walk(folder, depth)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String line(Path folder, Path file) throws IOException {
        String path = folder.relativize(file).toString().replace(File.separatorChar, '/');
        return Patcher.sha(file.toFile()) + " " + Files.size(file) + " " + path + "\n";
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int start = 0;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            code = 206;
            exchange.getResponseHeaders().set("Content-Range",
                "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(code, body.length == start ? -1 : body.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, body.length - start);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedServer feed = new FeedServer(new File(args[0]), Long.parseLong(args[1]),
            args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println(feed.url());
    }
}
