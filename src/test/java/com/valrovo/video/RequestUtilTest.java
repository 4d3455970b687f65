/*
 * Checks RequestUtil's TCP exchange against OneShot, a one-connection server on a loopback port.
 * Each test builds a reply frame with reply() and lets the client send a request. It then reads
 * the JSON string that send() returns and, where needed, the raw request frame OneShot kept.
 * Request frames carry a 13-byte head and reply frames a 15-byte head, and both start with a
 * big-endian total length. The result carries res_code: 1 when no complete reply arrives,
 * otherwise the body's own value or, failing that, the frame's result code.
 */
package com.valrovo.video;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valrovo.video.tcp.RequestUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/** The request frame RequestUtil builds and how RequestUtil and SendRequest read a reply. */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    @Test
    public void requestFrameCountsWholeFrameAndCarriesVersionCmdAndBody() throws Exception {
        // Each of the two Chinese characters takes three UTF-8 bytes, so this body is 20 bytes
        // long though it has 16 characters. The frame must therefore be 13 + 20 = 33 bytes, which
        // shows that lengths count bytes.
        String content = "{\"comment\":\"好看\"}";
        byte[] body = content.getBytes(UTF_8);
        OneShot server = new OneShot(reply(0, "{}"));
        assertEquals(0, send(server, 5, content, false, 2).getInt("res_code"));
        ByteBuffer frame = ByteBuffer.wrap(server.request);
        assertEquals(13 + body.length, server.request.length);
        assertEquals("length counts the whole frame", server.request.length, frame.getInt());
        assertEquals(2, frame.get());
        assertEquals(5, frame.getShort());
        // Skips the 4-byte request id; the test does not fix its value.
        frame.getInt();
        assertEquals(body.length, frame.getShort());
        assertArrayEquals(body, Arrays.copyOfRange(server.request, 13, server.request.length));
    }

    @Test
    public void frameResultCodeFillsResCodeOnlyWhenBodyLacksIt() throws Exception {
        JSONObject plain = send(new OneShot(reply(7, "{\"v\":1}")), 1, "{}", false, 1);
        assertEquals(7, plain.getInt("res_code"));
        assertEquals(1, plain.getInt("v"));
        assertEquals(0, send(new OneShot(reply(7, "{\"res_code\":0}")), 1, "{}", false, 1).getInt("res_code"));
        assertEquals(3, send(new OneShot(reply(3, "")), 1, "{}", false, 1).getInt("res_code"));
        // Byte 14 is the low byte of the 2-byte body length at offsets 13 and 14, which follow 4
        // length, 1 version, 2 cmd, 4 id and 2 result-code bytes.
        byte[] overrun = reply(4, "{\"v\":1}");
        overrun[14] = 9; // the body claims 9 bytes where the frame holds 7: it is not taken
        JSONObject ignored = send(new OneShot(overrun), 1, "{}", false, 1);
        assertEquals(4, ignored.getInt("res_code"));
        // Only res_code remains, because the overrunning body adds no keys.
        assertEquals(1, ignored.length());
    }

    @Test
    public void gzipBodyIsDecompressedOnlyWhenAsked() throws Exception {
        // The gzip stream is not JSON, so reading it as plain text in the false case below leaves
        // only the frame code 5.
        byte[] zipped = reply(5, gzip("{\"res_code\":0,\"videos\":[1,2]}"));
        JSONObject asked = send(new OneShot(zipped), 1, "{}", true, 2);
        assertEquals(0, asked.getInt("res_code"));
        assertEquals(2, asked.getJSONArray("videos").length());
        assertEquals(5, send(new OneShot(zipped), 1, "{}", false, 2).getInt("res_code"));
        // Plain JSON sent while gzip is asked for fails to decompress and is dropped, so res_code
        // comes from the frame and not from the body's 0.
        assertEquals("bad gzip counts as no body", 5,
                send(new OneShot(reply(5, "{\"res_code\":0}")), 1, "{}", true, 2).getInt("res_code"));
    }

    @Test
    public void absentOrShortReplyGivesResCode1() throws Exception {
        // Binding a port and then closing it leaves one with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String refused = new RequestUtil("127.0.0.1", closed.getLocalPort(), 1).send("{}");
        assertEquals(1, new JSONObject(refused).getInt("res_code"));
        // OneShot with no pieces reads the request and closes the socket without writing anything.
        assertEquals("closed without a reply", 1, send(new OneShot(), 1, "{}", false, 1).getInt("res_code"));
        byte[] full = reply(0, "{\"res_code\":0}");
        byte[] twelve = Arrays.copyOf(full, 12);
        // Setting the declared length to 12 makes these bytes agree with their own header, so the
        // only failure is being under 13 bytes.
        twelve[3] = 12;
        assertEquals("under 13 bytes", 1, send(new OneShot(twelve), 1, "{}", false, 1).getInt("res_code"));
        // The full frame is 15 + 14 = 29 bytes and declares that length, but only 20 bytes arrive
        // before the socket closes.
        assertEquals("cut short of its declared length", 1,
                send(new OneShot(Arrays.copyOf(full, 20)), 1, "{}", false, 1).getInt("res_code"));
    }

    @Test
    public void replyInPiecesIsReadUpToItsDeclaredLength() throws Exception {
        char[] text = new char[3000];
        Arrays.fill(text, 'x');
        byte[] whole = reply(0, "{\"res_code\":0,\"text\":\"" + new String(text) + "\"}");
        // The 3039-byte frame (15-byte head, 3024-byte body) is split at bytes 15 and 1000, and
        // OneShot pauses 100 ms between pieces. The reply is therefore written in three separate
        // chunks, and the client must keep reading up to the declared length.
        OneShot server = new OneShot(Arrays.copyOf(whole, 15),
                Arrays.copyOfRange(whole, 15, 1000), Arrays.copyOfRange(whole, 1000, whole.length));
        assertEquals(3000, send(server, 2, "{}", false, 1).getString("text").length());
    }

    private static JSONObject send(OneShot server, int cmd, String content, boolean gzipped, int version)
            throws Exception {
        String result = new RequestUtil("127.0.0.1", server.socket.getLocalPort(), cmd)
                .send(content, false, gzipped, version);
        // Joining the server thread makes its write of request visible before callers read it, and
        // the 5 s limit keeps a stuck server from hanging the test.
        server.thread.join(5000);
        return new JSONObject(result);
    }

    /** A reply frame: len(4) version(1) cmd(2) id(4) resultCode(2) bodyLen(2) body. */
    private static byte[] reply(int code, Object body) throws IOException {
        // Accepts either text, which is encoded as UTF-8, or ready bytes such as a gzip stream.
        byte[] bytes = body instanceof String ? ((String) body).getBytes(UTF_8) : (byte[]) body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The length counts the 15-byte head as well as the body, for example 22 for the 7-byte
        // body {"v":1}.
        data.writeInt(15 + bytes.length);
        data.writeByte(1);
        data.writeShort(1);
        // Version, cmd and id are fixed; the tests vary only the result code and the body.
        data.writeInt(42);
        data.writeShort(code);
        data.writeShort(bytes.length);
        data.write(bytes);
        return out.toByteArray();
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream z = new GZIPOutputStream(out)) {
            z.write(text.getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    /** A throwaway server on a free port: keeps one request frame, answers with the pieces given. */
    private static final class OneShot {
        /**
         * Port 0 takes any free port, and a backlog of 1 serves the single client. The field is
         * set before the constructor runs, so send() can read the port at once.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final Thread thread;
        /**
         * Volatile because the server thread writes it and the test thread reads it.
         */
        volatile byte[] request;

        OneShot(byte[]... pieces) throws IOException {
            thread = new Thread(() -> {
                // Closing both sockets after the last piece gives the client end of stream, which
                // the short-reply tests depend on.
                try (ServerSocket s = socket; Socket c = s.accept()) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    byte[] head = new byte[13];
                    in.readFully(head);
                    // Bytes 11 and 12 of the request head hold the body length, so the kept frame
                    // is 13 bytes plus that length.
                    byte[] frame = Arrays.copyOf(head, 13 + ByteBuffer.wrap(head, 11, 2).getShort());
                    in.readFully(frame, 13, frame.length - 13);
                    request = frame;
                    for (byte[] piece : pieces) {
                        c.getOutputStream().write(piece);
                        c.getOutputStream().flush();
                        // The pause lets each piece go out on its own.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // Failures are only printed; the test then sees the client's error result or a
                    // join that timed out.
                    e.printStackTrace();
                }
            });
            thread.start();
        }
    }
}
