// Part of the stand-in for the app's server (stubs/server): listens on 7561 (user commands) and
// 7562 (data commands) in the app's frames, and serves the images the data names over HTTP on 7563.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Frame in: len(4) version(1) cmd(2) id(4) bodyLen(2) body, len counting the whole frame.
 * Frame out: len(4) version(1) cmd(2) id(4) resultCode(2) bodyLen(2) body, body a JSON object
 * with res_code (0 ok, -1 refused); data commands 1 and 2 gzip it, and bodyLen and len count the
 * gzipped bytes. One request per connection, as SendRequest uses them.
 */
public class StubServer {
    static final int USER_PORT = 7561, DATA_PORT = 7562, HTTP_PORT = 7563;
    private static StubServer running;
    private static boolean verbose;

    private final StubState state = new StubState();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    private StubServer() {
    }

    /** Binds 7561, 7562 and 7563 on all local addresses with fresh state; a running one is reset. */
    public static synchronized StubServer start() throws IOException {
        if (running != null) {
            running.reset();
            return running;
        }
        StubServer s = new StubServer();
        try {
            s.listen(USER_PORT);
            s.listen(DATA_PORT);
            s.http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            s.http.createContext("/img/", exchange -> {
                String name = exchange.getRequestURI().getPath().substring("/img/".length());
                byte[] png = null;
                if (name.matches("[\\w.-]+\\.png")) {
                    try (InputStream in = StubServer.class.getResourceAsStream("/img/" + name)) {
                        png = in == null ? null : in.readAllBytes();
                    }
                }
                if (png == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, png.length);
                    exchange.getResponseBody().write(png);
                }
                exchange.close();
            });
            s.http.start();
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        running = s;
        return s;
    }

    /** Closes every socket, so the app then sees connection failures. */
    public void stop() {
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
        for (ServerSocket l : listeners) close(l);
        for (Socket c : open) close(c);
        if (http != null) http.stop(0);
    }

    /** Reseeds the state from the data file. */
    public void reset() {
        state.reset();
    }

    public void setAppVersionCode(int v) {
        state.setAppVersionCode(v);
    }

    public JSONObject video(int videoId) {
        try {
            return state.video(videoId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user by uid (or by user_id), with its current follow_num. */
    public JSONObject user(String uid) {
        try {
            return state.user(uid);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int feedbackCount() {
        return state.feedbackCount();
    }

    /** The video's comments, newest first. */
    public List<JSONObject> comments(int videoId) {
        try {
            return state.comments(videoId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server alone until killed. */
    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        System.out.println("stub server: user " + USER_PORT + ", data " + DATA_PORT + ", images http " + HTTP_PORT);
        Thread.currentThread().join();
    }

    private void listen(final int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        listeners.add(server);
        server.bind(new InetSocketAddress(port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket c = server.accept();
                    open.add(c);
                    daemon(() -> serve(c, port), "stub-" + port + "-conn");
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stub-" + port);
    }

    private void serve(Socket c, int port) {
        try {
            c.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            in.readInt();
            int version = in.readUnsignedByte(), cmd = in.readUnsignedShort(), id = in.readInt();
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            String request = new String(body, StandardCharsets.UTF_8);
            JSONObject reply;
            try {
                JSONObject q = new JSONObject(request);
                reply = port == USER_PORT ? state.user(cmd, q) : state.data(cmd, q);
            } catch (Exception e) {
                reply = StubState.fail("bad request: " + e);
            }
            if (verbose) System.out.println(port + " cmd " + cmd + " " + request + " -> res_code " + reply.optInt("res_code"));
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            if (port == DATA_PORT && (cmd == 1 || cmd == 2)) out = gzip(out);
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
            o.writeInt(15 + out.length);
            o.writeByte(version);
            o.writeShort(cmd);
            o.writeInt(id);
            o.writeShort(reply.optInt("res_code"));
            o.writeShort(out.length);
            o.write(out);
            o.flush();
        } catch (Exception e) {
            if (verbose) System.out.println(port + " connection failed: " + e);
        } finally {
            open.remove(c);
            close(c);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream z = new GZIPOutputStream(bytes)) {
            z.write(data);
        }
        return bytes.toByteArray();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
