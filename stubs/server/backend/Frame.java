// Stand-in backend: one frame of the app's socket protocol (socket/WatchNetMakePackageUtil and
// WatchNetParsePackageUtil): a 16-byte head ("ZPTT", length after the first 8 bytes, trade code,
// "1.00"), then the body; ints little-endian, strings UTF-8 in zero-padded slots or length-prefixed.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class Frame {

    static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public final int code;
    private final ByteBuffer body;

    private Frame(int code, byte[] body) {
        this.code = code;
        this.body = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The next frame of the stream, or null when the peer closed it. */
    public static Frame read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[16];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (!"ZPTT".equals(new String(head, 0, 4, StandardCharsets.US_ASCII)) || h.getInt(4) < 8) {
            throw new IOException("not a frame of the protocol");
        }
        byte[] body = new byte[h.getInt(4) - 8];
        in.readFully(body);
        return new Frame(h.getInt(8), body);
    }

    public int i() {
        return body.getInt();
    }

    /** A fixed slot of n bytes, up to its first NUL. */
    public String s(int n) {
        byte[] b = new byte[n];
        body.get(b);
        int end = 0;
        while (end < n && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.UTF_8);
    }

    /** The next n bytes as they are. */
    public byte[] b(int n) {
        byte[] b = new byte[n];
        body.get(b);
        return b;
    }

    /** A string after its int32 byte length. */
    public String var() {
        return s(i());
    }

    public boolean more() {
        return body.hasRemaining();
    }

    /** Builds a frame; each frame goes out in one write, as the app's decoder needs. */
    public static final class Out {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        public Out i(int n) {
            body.write(n);
            body.write(n >> 8);
            body.write(n >> 16);
            body.write(n >> 24);
            return this;
        }

        /** s in a slot of n bytes: zero-padded, cut at a character boundary when too long. */
        public Out s(String s, int n) {
            byte[] b = utf8(s);
            int len = Math.min(b.length, n);
            while (len < b.length && len > 0 && (b[len] & 0xc0) == 0x80) {
                len--;
            }
            body.write(b, 0, len);
            body.write(new byte[n - len], 0, n - len);
            return this;
        }

        public Out var(String s) {
            byte[] b = utf8(s);
            i(b.length);
            body.write(b, 0, b.length);
            return this;
        }

        public Out bytes(byte[] b) {
            body.write(b, 0, b.length);
            return this;
        }

        public byte[] frame(int code) {
            byte[] b = body.toByteArray();
            ByteBuffer f = ByteBuffer.allocate(16 + b.length).order(ByteOrder.LITTLE_ENDIAN);
            f.put("ZPTT".getBytes(StandardCharsets.US_ASCII)).putInt(8 + b.length).putInt(code);
            f.put("1.00".getBytes(StandardCharsets.US_ASCII)).put(b);
            return f.array();
        }
    }
}
