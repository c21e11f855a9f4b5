package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the tags of a remote file from the start of its download.
 */
public class StreamTagReaderTask extends TrackInfoTask<String, TrackTags> {
    private final Listener listener;

    public StreamTagReaderTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(urls[0], "audio/*", null, 15000, 15000);
            try {
                return TrackTags.read(new BufferedInputStream(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        if (tags != null) {
            listener.onTagsLoaded(tags);
        } else {
            listener.onTagsFailed();
        }
    }
}
