/*
 * Parses an ID3v2 tag from the front of a stream into six text fields. read checks the 10-byte
 * header and reads the whole tag body, whose length is a syncsafe number. It then walks frames,
 * each a 10-byte header plus a payload, and hands known frames to text(), which strips the
 * encoding byte, the comment prefix and trailing nulls. Both reads go through readFully, so short
 * reads from a network stream still fill the buffers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The tags of a track, read from the ID3v2 tag at the start of its file; "" for each tag it lacks.
 */
public class TrackTags {
    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String comment = "";
    public String genre = "";

    /**
     * Reads the ID3v2 tag at the start of in, which must support mark; a stream without one is left
     * where it was.
     */
    static TrackTags read(InputStream in) throws IOException {
        TrackTags tags = new TrackTags();
        byte[] header = new byte[10];
        in.mark(header.length);
        if (readFully(in, header) < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            in.reset();
            return tags;
        }
        int version = header[3];
        // Bytes 6 to 9 give the body size, e.g. 00 00 02 01 gives 2*128+1 = 257. A short read
        // leaves the rest of body zero, and the frame loop stops there.
        byte[] body = new byte[syncsafe(header, 6)];
        readFully(in, body);
        // Stops at padding (a zero byte where a frame ID would start) or when fewer than 10 bytes
        // remain for a frame header.
        for (int pos = 0; pos + 10 <= body.length && body[pos] != 0; ) {
            String id = new String(body, pos, 4, "ISO-8859-1");
            // Version 4 frame sizes are syncsafe; earlier versions use a plain big-endian 32-bit
            // size, which turns negative when its top bit is set.
            int size = version >= 4 ? syncsafe(body, pos + 4)
                    : (body[pos + 4] & 0xff) << 24 | (body[pos + 5] & 0xff) << 16 | (body[pos + 6] & 0xff) << 8 | body[pos + 7] & 0xff;
            pos += 10;
            // A zero, negative or overrunning size ends parsing and keeps the tags found so far.
            if (size <= 0 || pos + size > body.length) {
                break;
            }
            String text = text(body, pos, size, id.equals("COMM"));
            // When a frame ID appears twice, the later frame wins.
            if (id.equals("TIT2")) {
                tags.title = text;
            } else if (id.equals("TALB")) {
                tags.album = text;
            } else if (id.equals("TPE1")) {
                tags.artist = text;
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                tags.year = text;
            } else if (id.equals("COMM")) {
                tags.comment = text;
            } else if (id.equals("TCON")) {
                tags.genre = text;
            }
            pos += size;
        }
        return tags;
    }

    /**
     * A text frame: an encoding byte and the text; a comment has a language and a short
     * description before its text.
     */
    private static String text(byte[] frame, int start, int size, boolean comment) {
        int encoding = frame[start];
        Charset charset = Charset.forName(encoding == 0 ? "ISO-8859-1" : encoding == 1 ? "UTF-16"
                : encoding == 2 ? "UTF-16BE" : "UTF-8");
        // UTF-16 text uses two-byte terminators, so scanning and trimming step two bytes at a
        // time.
        int wide = encoding == 1 || encoding == 2 ? 2 : 1;
        int pos = start + 1;
        int end = start + size;
        if (comment) {
            // Skips the three-byte language code, then the description up to and past its
            // terminator.
            pos += 3;
            while (pos + wide <= end && !(frame[pos] == 0 && frame[pos + wide - 1] == 0)) {
                pos += wide;
            }
            pos += wide;
        }
        // Trims trailing terminators; a Latin-1 payload ending 'A', 0, 0 comes back as "A".
        while (end - wide >= pos && frame[end - 1] == 0 && frame[end - wide] == 0) {
            end -= wide;
        }
        return pos < end ? new String(frame, pos, end - pos, charset) : "";
    }

    /**
     * Seven bits per byte: 00 00 01 7F gives 128+127 = 255.
     */
    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | bytes[offset + 3] & 0x7f;
    }

    static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        // read may return fewer bytes than asked, so this loops until the buffer is full or the
        // stream ends; the -1 at the end is never added to total.
        for (int n = 0; total < buffer.length && n != -1; total += Math.max(n, 0)) {
            n = in.read(buffer, total, buffer.length - total);
        }
        return total;
    }
}
