/*
 * Stand-in for the app's backend (the server behind R.string.baseurl and open_surprised_url),
 * which is not to be had. An HTTP server on 127.0.0.1:18080: POST /api (form field requestjson,
 * urlencoded or multipart with file parts), POST /surprise (surprise ads), GET /files/<name>
 * (uploaded files), GET /img/<RRGGBB>.png (plain placeholder pictures the seed names) and
 * GET /pass/<id> (a shared visitor pass). The operations and their state are in Backend.
 */
package server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONObject;

public class StandInServer {
    static final int PORT = 18080;
    static final String BASE = "http://127.0.0.1:" + PORT;
    /** The names of the file parts the app sends. */
    static final String[] FILE_PARTS = {"album_img", "enjoy_img", "head_img", "pic"};

    /** Robolectric loads this class once per sandbox, so the running server's stop is kept JVM-wide. */
    private static final String STOP_PROPERTY = "standin.server.stop";
    private static Runnable stopServer;
    private static Backend backend;
    private static Path store;

    /** Starts the server unless it runs already, in this JVM or (holding the port) in another. */
    public static synchronized void start() {
        if (stopServer != null && stopServer == System.getProperties().get(STOP_PROPERTY)) return;
        try {
            Backend b = new Backend(seed());
            store = Files.createTempDirectory("standin-files");
            NanoHTTPD h = new NanoHTTPD("127.0.0.1", PORT) {
                @Override
                public Response serve(IHTTPSession s) {
                    return handle(s);
                }
            };
            try {
                h.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException taken) {
                System.out.println("stand-in server: port " + PORT + " is taken, using the server there");
                return;
            }
            backend = b;
            stopServer = h::stop;
            System.getProperties().put(STOP_PROPERTY, stopServer);
            System.out.println("stand-in server: listening at " + BASE);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: cannot start", e);
        }
    }

    /** The data the server starts from: the file -Dstandin.seed names, stubs/server/seed.json by default. */
    public static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed",
                "stubs/server/seed.json"))), StandardCharsets.UTF_8));
    }

    public static synchronized void stop() {
        Object stop = System.getProperties().remove(STOP_PROPERTY);
        if (stop != null) ((Runnable) stop).run();
        stopServer = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    static Response handle(IHTTPSession s) {
        String uri = s.getUri();
        if (s.getMethod() == NanoHTTPD.Method.GET) {
            try {
                if (uri.startsWith("/files/")) {
                    Path f = store.resolve(uri.substring(7)).normalize();
                    if (f.getParent().equals(store) && Files.isRegularFile(f)) {
                        String type = URLConnection.guessContentTypeFromName(f.toString());
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK,
                                type == null ? "application/octet-stream" : type,
                                new FileInputStream(f.toFile()), Files.size(f));
                    }
                } else if (uri.matches("/img/[0-9A-Fa-f]{6}\\.png")) {
                    BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
                    int rgb = Integer.parseInt(uri.substring(5, 11), 16);
                    for (int y = 0; y < 160; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(img, "png", png);
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png",
                            new java.io.ByteArrayInputStream(png.toByteArray()), png.size());
                } else if (uri.startsWith("/pass/")) {
                    String text = backend.pass(uri.substring(6));
                    if (text != null) return text(Response.Status.OK, text);
                }
            } catch (IOException e) {
                return text(Response.Status.INTERNAL_ERROR, e.toString());
            }
            return text(Response.Status.NOT_FOUND, "not found");
        }
        JSONObject reply;
        try {
            Map<String, String> files = new HashMap<>();
            s.parseBody(files);
            Map<String, List<String>> p = s.getParameters();
            if (uri.equals("/surprise")) {
                reply = backend.surprise(first(p, "community"));
            } else if (uri.equals("/api")) {
                String json = files.containsKey("requestjson") // a part with a Content-Type
                        ? new String(Files.readAllBytes(Paths.get(files.get("requestjson"))), StandardCharsets.UTF_8)
                        : first(p, "requestjson");
                Map<String, List<String>> uploads = new HashMap<>();
                for (String name : FILE_PARTS) uploads.put(name, keep(files, p, name));
                reply = json == null ? Backend.fail("1", "no requestjson") : backend.api(new JSONObject(json), uploads);
            } else {
                return text(Response.Status.NOT_FOUND, "not found");
            }
        } catch (Exception e) {
            reply = Backend.fail("1", "bad request: " + e);
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8",
                reply.toString());
    }

    /** Copies the file parts called name, name1, name2... (NanoHTTPD's keys) to the store; their URLs. */
    static List<String> keep(Map<String, String> files, Map<String, List<String>> p, String name)
            throws IOException {
        List<String> urls = new ArrayList<>();
        for (int i = 0; files.containsKey(i == 0 ? name : name + i); i++) {
            String part = i == 0 ? name : name + i;
            String kept = UUID.randomUUID().toString().substring(0, 8) + "_"
                    + String.valueOf(first(p, part)).replaceAll("[^A-Za-z0-9._-]", "_");
            Files.copy(Paths.get(files.get(part)), store.resolve(kept), StandardCopyOption.REPLACE_EXISTING);
            urls.add(BASE + "/files/" + kept);
        }
        return urls;
    }

    static String first(Map<String, List<String>> p, String name) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static Response text(Response.Status status, String text) {
        return NanoHTTPD.newFixedLengthResponse(status, "text/plain; charset=UTF-8", text);
    }
}
