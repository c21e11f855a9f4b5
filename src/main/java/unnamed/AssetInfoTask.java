/*
 * Reads the first asset descriptor's stream on a background thread through StreamInfo.read. The
 * metadata interval passed is 0, so the stream is treated as a file that starts with an ID3 tag.
 * The result goes to the listener on the main thread.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header information of an asset track: its ID3 tag and first audio frame.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, StreamInfo> {
    private final StreamInfoTask.Listener listener;

    public AssetInfoTask(StreamInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = new BufferedInputStream(files[0].createInputStream());
            try {
                return StreamInfo.read(in, 0);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure hands the listener the shared empty instance instead of null.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onLoadFinished(info);
    }
}
