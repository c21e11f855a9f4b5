package unnamed;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track.
 */
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final Listener listener;

    public AssetTagReaderTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = new BufferedInputStream(files[0].createInputStream());
            try {
                return TrackTags.read(in);
            } finally {
                in.close();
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
