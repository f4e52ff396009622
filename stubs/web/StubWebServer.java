package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web that the shipped playlist names, on localhost:8765. It serves the files of
 * a folder under /audio/, an M3U list of that folder's WAV files at /playlist.m3u, a live stream
 * at /stream that plays the first WAV file over and over, and a Shoutcast v1 statistics page at
 * /7.html whose figures come from its own stream connections. Anything else is 404.
 */
public class StubWebServer {
    public static final int PORT = 8765;
    private static final int MAX_LISTENERS = 32;

    private final File mFolder;
    private final AtomicInteger mListeners = new AtomicInteger();
    private final AtomicInteger mPeakListeners = new AtomicInteger();
    private final Set<String> mListenerAddresses = new HashSet<String>();

    private StubWebServer(File folder) {
        this.mFolder = folder;
    }

    public static HttpServer start(File folder) throws IOException {
        final StubWebServer stub = new StubWebServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/web"));
        System.out.println("Serving on http://localhost:" + PORT + "/");
    }

    private File[] waveFiles() {
        File[] files = this.mFolder.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(files);
        return files;
    }

    /**
     * "web_one.wav" gives "Web One".
     */
    private static String titleOf(File file) {
        StringBuilder title = new StringBuilder();
        for (String word : file.getName().replaceFirst("\\.[^.]*$", "").split("_")) {
            if (word.length() > 0) {
                title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return title.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/audio/")) {
            File file = new File(this.mFolder, path.substring("/audio/".length()));
            if (file.isFile() && file.getParentFile().equals(this.mFolder)) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                this.send(exchange, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
        } else if (path.equals("/playlist.m3u")) {
            StringBuilder list = new StringBuilder("#EXTM3U\n");
            for (File file : this.waveFiles()) {
                list.append("#EXTINF:-1,").append(titleOf(file)).append('\n')
                        .append("http://localhost:").append(PORT).append("/audio/").append(file.getName()).append('\n');
            }
            this.send(exchange, "audio/x-mpegurl", list.toString().getBytes("UTF-8"));
            return;
        } else if (path.equals("/7.html")) {
            File song = this.waveFiles()[0];
            // The stream status is always 1 and the maximum always 32 here, whereas a Shoutcast v1
            // server reports 0 or 1 from the state of its source and its configured maximum.
            String body = "<html><body>" + this.mListeners.get() + ",1," + this.mPeakListeners.get() + "," + MAX_LISTENERS + ","
                    + this.uniqueListeners() + "," + byteRate(Files.readAllBytes(song.toPath())) * 8 / 1000 + "," + titleOf(song) + "</body></html>";
            this.send(exchange, "text/html", body.getBytes("UTF-8"));
            return;
        } else if (path.equals("/stream")) {
            this.stream(exchange);
            return;
        }
        exchange.sendResponseHeaders(404, -1);
    }

    private int uniqueListeners() {
        synchronized (this.mListenerAddresses) {
            return this.mListenerAddresses.size();
        }
    }

    private static int byteRate(byte[] wave) {
        return (wave[28] & 0xFF) | (wave[29] & 0xFF) << 8 | (wave[30] & 0xFF) << 16 | (wave[31] & 0xFF) << 24;
    }

    private void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Sends the WAV header with its sizes set to the largest, then the samples at their own pace,
     * until the listener goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] wave = Files.readAllBytes(this.waveFiles()[0].toPath());
        int rate = byteRate(wave);
        int peak;
        synchronized (this.mListenerAddresses) {
            this.mListenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        int now = this.mListeners.incrementAndGet();
        do {
            peak = this.mPeakListeners.get();
        } while (now > peak && !this.mPeakListeners.compareAndSet(peak, now));
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] header = Arrays.copyOf(wave, 44);
            Arrays.fill(header, 4, 8, (byte) 0xFF);
            Arrays.fill(header, 40, 44, (byte) 0xFF);
            out.write(header);
            int end = 44 + ((wave[40] & 0xFF) | (wave[41] & 0xFF) << 8 | (wave[42] & 0xFF) << 16 | (wave[43] & 0xFF) << 24);
            for (int pos = 44; ; pos = pos + rate / 10 >= end ? 44 : pos + rate / 10) {
                out.write(wave, pos, Math.min(rate / 10, end - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            this.mListeners.decrementAndGet();
        }
    }
}
