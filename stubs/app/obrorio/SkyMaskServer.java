// Stand-in for the sky-mask server that PhotoUploadTask and MaskTask call (ObroRioServer.url).
// It takes the photo upload, works the mask out of the photo's own pixels (sky-coloured pixels
// joined to the top edge are sky) and serves it as a PNG whose alpha marks the sky. Pure JDK, so
// it also runs alone: java -cp target/classes app.obrorio.SkyMaskServer 8080
package app.obrorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class SkyMaskServer {
    /** Switches for tests: answer the upload with 503, the asking step with 500. */
    public volatile boolean refuseUpload;
    public volatile boolean failResult;
    /** Photos taken. */
    public final AtomicInteger uploads = new AtomicInteger();

    private record Job(Future<byte[]> mask, long estimate) {}

    private final HttpServer http;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicLong lastTaskId = new AtomicLong();

    /** Starts a server on 127.0.0.1 at [port] (0: any free port). */
    public static SkyMaskServer start(int port) throws IOException {
        return new SkyMaskServer(port);
    }

    private SkyMaskServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/q_sky_mask", this::upload);
        http.createContext("/q_sky_mask_result", this::result);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        worker.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Sky-mask server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] photo = null;
        if (!refuseUpload && type != null && type.contains("boundary=") && query(ex, "cid") != null) {
            photo = part(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9), "file");
        }
        BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) {
            send(ex, refuseUpload ? 503 : 400, "text/plain", "photo refused");
            return;
        }
        uploads.incrementAndGet();
        String fileId = UUID.randomUUID().toString();
        long taskId = lastTaskId.incrementAndGet();
        // About 1 ms per 20000 pixels.
        long estimate = 1 + (long) image.getWidth() * image.getHeight() / 20000;
        jobs.put(fileId + "/" + taskId, new Job(worker.submit(() -> mask(image)), estimate));
        json(ex, fileId, taskId, "\"estimated_processing_time_in_milliseconds\":" + estimate);
    }

    private void result(HttpExchange ex) throws IOException {
        String fileId = query(ex, "file_id");
        String taskId = query(ex, "task_id");
        Job job = jobs.get(fileId + "/" + taskId);
        if (failResult || job == null) {
            send(ex, failResult ? 500 : 404, "text/plain", "no mask");
        } else if (!job.mask.isDone()) {
            json(ex, fileId, Long.parseLong(taskId), "\"status\":\"processing\",\"estimated_processing_time_in_milliseconds\":" + job.estimate);
        } else {
            byte[] png;
            try {
                png = job.mask.get();
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (png == null) {
                json(ex, fileId, Long.parseLong(taskId), "\"status\":\"failed\",\"error\":\"sky_not_found\"");
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(png);
                }
            }
        }
    }

    /** The photo's sky as a PNG, opaque white where sky and clear elsewhere; null when it has none. */
    static byte[] mask(BufferedImage photo) throws IOException {
        int w = photo.getWidth();
        int h = photo.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[w * h];
        int tail = 0;
        for (int x = 0; x < w; x++) {
            if (isSky(photo.getRGB(x, 0))) {
                seen[x] = true;
                queue[tail++] = x;
            }
        }
        if (tail == 0) return null;
        // Fill from the top edge through sky-coloured neighbours.
        for (int head = 0; head < tail; head++) {
            int x = queue[head] % w;
            int y = queue[head] / w;
            mask.setRGB(x, y, 0xFFFFFFFF);
            int[] next = {x > 0 ? queue[head] - 1 : -1, x < w - 1 ? queue[head] + 1 : -1, y > 0 ? queue[head] - w : -1, y < h - 1 ? queue[head] + w : -1};
            for (int i : next) {
                if (i >= 0 && !seen[i] && isSky(photo.getRGB(i % w, i / w))) {
                    seen[i] = true;
                    queue[tail++] = i;
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        return out.toByteArray();
    }

    /** Bright and bluish: blue above red. */
    static boolean isSky(int rgb) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        return r + g + b > 300 && b > r;
    }

    /** The content of the form field [name] of a multipart body. */
    private static byte[] part(byte[] body, String boundary, String name) {
        // ISO-8859-1 maps each byte to one char and back.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                // The part ends with the CRLF before the next boundary.
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static String query(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void json(HttpExchange ex, String fileId, long taskId, String fields) throws IOException {
        send(ex, 200, "application/json", "{\"file_id\":\"" + fileId + "\",\"task_id\":" + taskId + "," + fields + "}");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
