/*
 * Fetches a stream's opening bytes on a background thread, asking for ICY metadata, and turns them
 * into a StreamInfo that onPostExecute hands to the listener on the main thread. A non-200 answer,
 * a text/html type or an IOException gives StreamInfo.empty(). Otherwise the icy-genre and icy-br
 * headers override what StreamInfo.read found.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Reads a stream's header information from its URL: the ICY headers and metadata of a radio
 * server, and the first audio frame. An answer that is no audio, such as an HTML page, gives
 * StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    public interface Listener {
        void onLoadFinished(StreamInfo info);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(urls[0], "audio/*", null, 15000, 15000);
            // Asks the server to interleave metadata; the interval it sends back in icy-metaint is
            // passed to StreamInfo.read, or 0 when that header is missing.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || HttpDownloader.hasUnacceptableContentType(connection, Collections.singleton("text/html"))) {
                    return StreamInfo.empty();
                }
                StreamInfo info = StreamInfo.read(new BufferedInputStream(connection.getInputStream()),
                        connection.getHeaderFieldInt("icy-metaint", 0));
                // An identity check, so the header values are never written into the object
                // returned by StreamInfo.empty().
                if (info != StreamInfo.empty()) {
                    String genre = connection.getHeaderField("icy-genre");
                    info.genre = genre != null ? genre : info.genre;
                    info.bitRate = connection.getHeaderFieldInt("icy-br", info.bitRate);
                }
                return info;
            } finally {
                // Runs on every way out of the inner try, the early empty return included.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onLoadFinished(info);
    }
}
