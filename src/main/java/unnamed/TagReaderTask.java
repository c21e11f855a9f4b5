/*
 * Reads tags in the background: the subclass's open() supplies the stream for the first parameter,
 * TrackTags.read parses it, and onPostExecute reports the tags or the failure to the listener.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a track's tags from the start of its file.
 */
public abstract class TagReaderTask<Params> extends TrackInfoTask<Params, TrackTags> {
    private final Listener listener;

    TagReaderTask(Listener listener) {
        this.listener = listener;
    }

    abstract InputStream open(Params track) throws IOException;

    @Override
    protected TrackTags doInBackground(Params... tracks) {
        try {
            // Buffering gives TrackTags.read the mark and reset it relies on.
            InputStream in = new BufferedInputStream(open(tracks[0]));
            try {
                return TrackTags.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // null is the failure signal that onPostExecute turns into onTagsFailed.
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
