/*
 * Stand-in for the internet radio stations' servers, used by the tests and the start command:
 * the real stations can't be reached here, so the app's track lists point at this server on
 * http://localhost:18765/. It serves endless silent MP3 and AAC (ADTS) streams with ICY
 * headers and metadata, a few short MP3 files, a .pls and an .m3u playlist, and 404 otherwise.
 * Plain Java, loopback only.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StandInRadioServer {

    public static final int PORT = 18765;
    public static final String BASE_URL = "http://localhost:" + PORT;
    public static final int META_INT = 8192;
    private static final int SAMPLE_RATE = 44100;
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** One station: path name, icy-name, icy-genre, bitrate in kbps, stream title, AAC or MP3. */
    static final class Station {
        final String name, icyName, genre, title;
        final int kbps;
        final boolean aac;

        Station(String name, String icyName, String genre, int kbps, String title, boolean aac) {
            this.name = name; this.icyName = icyName; this.genre = genre;
            this.kbps = kbps; this.title = title; this.aac = aac;
        }

        String url() {
            return BASE_URL + "/stream/" + name;
        }
    }

    static final Map<String, Station> STATIONS = new LinkedHashMap<String, Station>();
    static final Map<String, Integer> FILE_SECONDS = new LinkedHashMap<String, Integer>();

    static {
        add(new Station("pop", "Stand-in Pop Radio", "Pop", 128, "Stand-in Artist - Pop Song", false));
        add(new Station("jazz", "Stand-in Jazz Radio", "Jazz", 192, "Stand-in Quartet - Jazz Tune", false));
        add(new Station("news", "Stand-in News Radio", "News", 64, "Stand-in News - Hourly Bulletin", false));
        add(new Station("aac", "Stand-in AAC Radio", "Various", 64, "Stand-in Artist - AAC Song", true));
        FILE_SECONDS.put("morning.mp3", 3);
        FILE_SECONDS.put("evening.mp3", 5);
    }

    private static void add(Station s) {
        STATIONS.put(s.name, s);
    }

    private static StandInRadioServer running;

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

    private StandInRadioServer() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "StandInRadioServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts the server if it is not already running in this JVM; returns the running instance. */
    public static synchronized StandInRadioServer start() {
        if (running == null) {
            try {
                running = new StandInRadioServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (StandInRadioServer.class) {
            if (running == this) {
                running = null;
            }
        }
        closeQuietly(serverSocket);
        // The socket closes for good once the accepting thread has left accept().
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (clients) {
            for (Socket s : clients) {
                closeQuietly(s);
            }
            clients.clear();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in radio server on " + BASE_URL + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket s = serverSocket.accept();
                clients.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            handle(s);
                        } catch (IOException | InterruptedException e) {
                            // client went away or server stopped
                        } finally {
                            clients.remove(s);
                            closeQuietly(s);
                        }
                    }
                }, "StandInRadioServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    private void handle(Socket s) throws IOException, InterruptedException {
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        String[] request = readLine(in).split(" ");
        boolean icyMeta = false;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.replace(" ", "").equalsIgnoreCase("icy-metadata:1")) {
                icyMeta = true;
            }
        }
        String method = request[0];
        String path = request.length > 1 ? request[1] : "/";
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        boolean head = method.equals("HEAD");
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        Station station = path.startsWith("/stream/") ? STATIONS.get(path.substring(8)) : null;
        Integer seconds = path.startsWith("/files/") ? FILE_SECONDS.get(path.substring(7)) : null;
        if (!head && !method.equals("GET")) {
            notFound(out, false);
        } else if (station != null) {
            stream(out, station, icyMeta, head);
        } else if (seconds != null) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            Framer framer = new Framer(false, 128);
            int frames = (seconds * SAMPLE_RATE + 1151) / 1152;
            for (int i = 0; i < frames; i++) {
                file.write(framer.next());
            }
            send(out, "200 OK", "audio/mpeg", file.toByteArray(), head);
        } else if (path.equals("/playlist.pls")) {
            String pls = "[playlist]\n" + plsEntry(1, STATIONS.get("pop")) + plsEntry(2, STATIONS.get("jazz"))
                    + "NumberOfEntries=2\nVersion=2\n";
            send(out, "200 OK", "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8), head);
        } else if (path.equals("/playlist.m3u")) {
            String m3u = "#EXTM3U\n" + m3uEntry(STATIONS.get("news"), "?station=7") + m3uEntry(STATIONS.get("aac"), "");
            send(out, "200 OK", "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8), head);
        } else {
            notFound(out, head);
        }
    }

    private static String plsEntry(int i, Station s) {
        return "File" + i + "=" + s.url() + "\nTitle" + i + "=" + s.title + "\nLength" + i + "=-1\n";
    }

    private static String m3uEntry(Station s, String query) {
        return "#EXTINF:-1," + s.title + "\n" + s.url() + query + "\n";
    }

    private static void notFound(OutputStream out, boolean head) throws IOException {
        String html = "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1></body></html>\n";
        send(out, "404 Not Found", "text/html", html.getBytes(StandardCharsets.UTF_8), head);
    }

    private static void send(OutputStream out, String status, String type, byte[] body, boolean head)
            throws IOException {
        String headers = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /** Writes an endless paced stream until the client disconnects (the write then fails). */
    private static void stream(OutputStream out, Station st, boolean icyMeta, boolean head)
            throws IOException, InterruptedException {
        String headers = "HTTP/1.0 200 OK\r\nContent-Type: " + (st.aac ? "audio/aacp" : "audio/mpeg")
                + "\r\nicy-name: " + st.icyName + "\r\nicy-genre: " + st.genre + "\r\nicy-br: " + st.kbps
                + (icyMeta ? "\r\nicy-metaint: " + META_INT : "")
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        if (head) {
            return;
        }
        byte[] meta = metadataBlock(st.title);
        Framer framer = new Framer(st.aac, st.kbps);
        long bytesPerSecond = st.kbps * 1000L / 8;
        long burst = bytesPerSecond * 2; // first two seconds go out at once so players can buffer
        long startTime = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = META_INT;
        while (true) {
            byte[] frame = framer.next();
            int off = 0;
            while (off < frame.length) {
                // The full title block is written again at every META_INT bytes even though the
                // title never changes, whereas ICY servers normally send a single zero length byte
                // when the title is unchanged.
                if (icyMeta && untilMeta == 0) {
                    out.write(meta);
                    untilMeta = META_INT;
                }
                int n = icyMeta ? Math.min(untilMeta, frame.length - off) : frame.length - off;
                out.write(frame, off, n);
                off += n;
                untilMeta -= n;
            }
            out.flush();
            sent += frame.length;
            long due = startTime + (sent - burst) * 1000 / bytesPerSecond;
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    /** ICY metadata block: length byte (len / 16), then StreamTitle='...'; padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int len = (text.length + 15) / 16 * 16;
        byte[] block = new byte[1 + len];
        block[0] = (byte) (len / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** Silent frames of constant bitrate; every frame is base or base + 1 bytes long (padding). */
    static final class Framer {
        private final byte[] plain, padded;
        private final int remainder;
        private int acc;

        Framer(boolean aac, int kbps) {
            // bytes per frame = samples per frame / 8 * bitrate / sample rate
            long slot = (aac ? 1024 : 1152) / 8 * kbps * 1000L;
            int base = (int) (slot / SAMPLE_RATE);
            remainder = (int) (slot % SAMPLE_RATE);
            plain = aac ? adtsFrame(base) : mp3Frame(kbps, base, false);
            padded = aac ? adtsFrame(base + 1) : mp3Frame(kbps, base + 1, true);
        }

        byte[] next() {
            acc += remainder;
            if (acc >= SAMPLE_RATE) {
                acc -= SAMPLE_RATE;
                return padded;
            }
            return plain;
        }
    }

    /** MPEG-1 Layer III, no CRC, 44100 Hz, joint stereo; side info and main data zero (silence). */
    static byte[] mp3Frame(int kbps, int length, boolean padding) {
        int index = 0;
        for (int i = 1; i < MP3_KBPS.length; i++) {
            if (MP3_KBPS[i] == kbps) {
                index = i;
            }
        }
        if (index == 0) {
            throw new IllegalArgumentException("no MPEG-1 Layer III bitrate " + kbps);
        }
        byte[] f = new byte[length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFB; // sync, MPEG-1, Layer III, protection bit 1 = no CRC
        f[2] = (byte) ((index << 4) | (padding ? 2 : 0)); // sampling index 0 = 44100 Hz
        f[3] = (byte) 0x40; // joint stereo
        return f;
    }

    /** ADTS frame: MPEG-4, layer 0, no CRC, AAC LC, 44100 Hz, 2 channels; zero payload. */
    static byte[] adtsFrame(int length) {
        int profile = 1; // AAC LC (object type 2) minus one
        int freqIndex = 4; // 44100 Hz
        int channels = 2;
        byte[] f = new byte[length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1;
        f[2] = (byte) ((profile << 6) | (freqIndex << 2) | (channels >> 2));
        f[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        f[4] = (byte) ((length >> 3) & 0xFF);
        f[5] = (byte) (((length & 7) << 5) | 0x1F); // buffer fullness 0x7FF (variable)
        f[6] = (byte) 0xFC; // rest of buffer fullness, one raw data block
        return f;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                if (sb.length() == 0) {
                    throw new IOException("connection closed");
                }
                break;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
