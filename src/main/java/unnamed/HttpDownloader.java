package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP downloads: open a connection, look at its content type, copy its body to a file.
 */
public final class HttpDownloader {
    /**
     * Told the length of the body, asked for the size of the read buffer, and told the bytes
     * written after each read. updateProgress returning true aborts the download.
     */
    public interface Callback {
        void setTotalBytes(long totalBytes);

        int bufferSize();

        boolean updateProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * accept and userAgent are sent as headers when not null. Redirects are followed as
     * HttpURLConnection does by default.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Compares the media type of the response, without its parameters ("text/html; charset=utf-8"
     * counts as "text/html"), with each listed type, ignoring case. No content type is acceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Progress is reported after each read, so a cancel stops the transfer at once; an unknown
     * length is given as 0. An HTTP error status throws (as getInputStream does). The file is
     * deleted when the download fails or is aborted, so no partial file is left behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, Callback callback) throws IOException {
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            try {
                callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[callback.bufferSize()];
                    long written = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        if (callback.updateProgress(written)) {
                            return;
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
