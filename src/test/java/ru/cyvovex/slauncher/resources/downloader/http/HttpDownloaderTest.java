/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it after. The server
 * serves the byte arrays in files by request path, logs each request's User-Agent and Range
 * header, and honours "bytes=N-" with 206 while ranges is true. Each test builds an environment, a
 * Resource under a temporary directory, or both, and runs HttpDownloader. It then checks the file
 * on disk, the request log, the exceptions thrown and the zone and protocol left selected.
 */
package ru.cyvovex.slauncher.resources.downloader.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cyvovex.slauncher.http.environment.HttpEnvironment;
import ru.cyvovex.slauncher.resources.downloader.stats.StatsCollector;
import ru.cyvovex.slauncher.resources.type.Resource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of the downloader against an HTTP server on 127.0.0.1; zone "1" of host "127.0.0"
 * reaches it, zone "2" is another loopback address where it does not listen.
 */
class HttpDownloaderTest {

    private static final String KEY = "%host%";
    /**
     * Filled from Random(1), so the 64 KiB content and its SHA-1 are the same on every run.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    static {
        new Random(1).nextBytes(BODY);
    }

    @TempDir
    Path dir;

    private HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean ranges = true;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A request without Range logs as "test-agent null", which the first test expects
            // exactly.
            requests.add(exchange.getRequestHeaders().getFirst("User-Agent") + " " + range);
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Non-digits are stripped, so "bytes=1000-" gives offset 1000; with ranges off, the
            // header is ignored and the whole body goes out.
            int from = range != null && ranges ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            exchange.sendResponseHeaders(range != null && ranges ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        files.put("/a.bin", BODY);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private HttpEnvironment env(List<String> zones, List<String> protocols) {
        return new HttpEnvironment("127.0.0", KEY, zones, protocols, "test-agent");
    }

    /**
     * The hash is always that of BODY, so any name yields a resource that verifies once fully
     * downloaded; its x/y parent is not created here.
     */
    private Resource resource(String name) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(BODY));
        return new Resource(KEY + ".%zone%:" + server.getAddress().getPort() + "/a.bin",
                dir.resolve("x/y").resolve(name), BODY.length, hash);
    }

    private HttpDownloader downloader(StatsCollector collector) {
        return new HttpDownloader(env(List.of("1"), List.of("http://")), collector);
    }

    @Test
    void downloadsThroughTempFileWithUserAgent() throws Exception {
        Resource resource = resource("a.bin");
        // A null collector is passed, so the download is expected to work without statistics.
        downloader(null).download(resource);

        assertArrayEquals(BODY, Files.readAllBytes(resource.getPath()));
        assertFalse(Files.exists(dir.resolve("x/y/a.bin.download")));
        assertEquals(List.of("test-agent null"), requests);
    }

    @Test
    void skipsVerifiedFileAndDropsStaleTemp() throws Exception {
        Resource resource = resource("a.bin");
        Files.createDirectories(resource.getPath().getParent());
        Files.write(resource.getPath(), BODY);
        // A stale 10-byte temp file beside an already correct file is expected to vanish without
        // any request.
        Files.write(dir.resolve("x/y/a.bin.download"), new byte[10]);

        downloader(null).download(resource);

        assertTrue(requests.isEmpty());
        assertFalse(Files.exists(dir.resolve("x/y/a.bin.download")));
    }

    @Test
    void resumesOn206AndRestartsOnAnyOtherAnswer() throws Exception {
        Resource resource = resource("a.bin");
        Files.createDirectories(resource.getPath().getParent());
        // The first 1000 bytes stand as a partial download, so the test expects a "bytes=1000-"
        // request and an exact final copy.
        Files.write(dir.resolve("x/y/a.bin.download"), Arrays.copyOf(BODY, 1000));
        downloader(null).download(resource);
        assertEquals("test-agent bytes=1000-", requests.get(0));
        assertArrayEquals(BODY, Files.readAllBytes(resource.getPath()));

        // Now the server answers 200 with the full body, so the 1000 zero bytes must be discarded,
        // not kept as a prefix.
        ranges = false;
        Resource other = resource("b.bin");
        Files.write(dir.resolve("x/y/b.bin.download"), new byte[1000]);
        downloader(null).download(other);
        assertArrayEquals(BODY, Files.readAllBytes(other.getPath()));
    }

    @Test
    void findsWorkingMirrorAndReportsEveryFailure() throws Exception {
        HttpEnvironment env = env(List.of("2", "1"), List.of("https://", "http://"));
        HttpDownloader downloader = new HttpDownloader(env, null);

        // Zones "2" then "1" and protocols https then http are tried, and the test expects the
        // environment to end on zone "1" over http.
        downloader.download(resource("a.bin"));
        assertEquals("1", env.getZone());
        assertEquals("http://", env.getProtocol());

        // With no files served, every attempt gets 404, and the test expects four suppressed
        // exceptions, as many as the two zones times two protocols.
        files.clear();
        IOException e = assertThrows(IOException.class, () -> downloader.download(resource("b.bin")));
        assertTrue(e.getMessage().startsWith("HTTP 404"), e.getMessage());
        assertEquals(4, e.getSuppressed().length);
    }

    @Test
    void movesPastZoneThatNeverAnswers() throws Exception {
        int port = server.getAddress().getPort();
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.2"))) {
            HttpEnvironment env = env(List.of("2", "1"), List.of("http://"));
            Resource resource = resource("a.bin");
            new HttpDownloader(env, null).download(resource);

            assertArrayEquals(BODY, Files.readAllBytes(resource.getPath()));
            assertEquals("1", env.getZone());
            assertFalse(Thread.currentThread().isInterrupted());
        }
    }

    @Test
    void rejectsFileWithWrongHash() throws Exception {
        Resource good = resource("a.bin");
        // Keeps URL, path and size but swaps the hash, so only the hash check can fail, and no
        // final file may remain.
        Resource bad = new Resource(good.getUrl(), good.getPath(), BODY.length, "0".repeat(40));

        IOException e = assertThrows(IOException.class, () -> downloader(null).download(bad));
        assertTrue(e.getMessage().startsWith("Download failed or corrupted"), e.getMessage());
        assertFalse(Files.exists(bad.getPath()));
    }

    @Test
    void stopsOnInterruptionBeforeNextChunk() throws Exception {
        // Sets the interrupt flag after the first chunk is counted. The test expects an
        // InterruptedIOException naming the file, a partial temp file and no final file.
        StatsCollector interrupting = new StatsCollector(1) {
            @Override
            public void onBytesRead(int bytes) {
                super.onBytesRead(bytes);
                Thread.currentThread().interrupt();
            }
        };
        Resource resource = resource("a.bin");

        InterruptedIOException e = assertThrows(InterruptedIOException.class,
                () -> downloader(interrupting).download(resource));
        assertTrue(e.getMessage().endsWith("a.bin"), e.getMessage());
        assertTrue(Files.size(dir.resolve("x/y/a.bin.download")) < BODY.length);
        assertFalse(Files.exists(resource.getPath()));
    }

    @Test
    void reportsProgressSpeedAndTimeLeft() throws Exception {
        List<Double> progress = new CopyOnWriteArrayList<>();
        List<String> speed = new CopyOnWriteArrayList<>();
        List<Long> time = new CopyOnWriteArrayList<>();
        // Records the 100 ms window of each progress callback, to check that no window is skipped.
        List<Long> windows = new CopyOnWriteArrayList<>();
        List<Long> seen;
        try (StatsCollector collector = new StatsCollector(1)) {
            collector.addProgressListener(progress::add);
            collector.addProgressListener(p -> windows.add(System.currentTimeMillis() / 100));
            collector.addSpeedListener(speed::add);
            collector.addTimeListener(time::add);
            // The test calls onStart and onNextFile itself, in the same order as the example
            // launcher.
            collector.onStart(BODY.length);
            collector.onNextFile();
            downloader(collector).download(resource("a.bin"));

            // Polls for at most 50 × 100 ms for a time estimate, a final progress of 1.0 and at
            // least 15 windows.
            for (int i = 0; i < 50 && (time.isEmpty() || !progress.contains(1.0) || windows.size() < 15); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, collector.getFilesProcessed());
            // Takes a snapshot while the collector is still open, and the assertions below use
            // that copy.
            seen = List.copyOf(windows);
        }
        // A wake that overshoots a 100 ms mark must not cost that window its progress.
        assertEquals(seen.get(seen.size() - 1) - seen.get(0) + 1, seen.stream().distinct().count(), seen.toString());
        assertTrue(progress.contains(1.0), progress.toString());
        assertTrue(speed.get(0).endsWith("/сек ~"), speed.get(0));
        // Expects the first time-left report to be at least 1000 ms.
        assertTrue(time.get(0) >= 1000, time.toString());
    }

}
