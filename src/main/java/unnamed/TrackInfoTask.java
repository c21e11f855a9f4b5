package unnamed;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information, delivered on the main thread unless cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Receives a track's tags, or the failure to read them.
     */
    public interface Listener {
        void onTagsFailed();

        void onTagsLoaded(TrackTags tags);
    }
}
