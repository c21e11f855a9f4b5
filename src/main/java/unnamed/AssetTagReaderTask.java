/*
 * Opens each asset descriptor as a plain input stream for TagReaderTask; the listener is passed
 * straight to the superclass.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track.
 */
public class AssetTagReaderTask extends TagReaderTask<AssetFileDescriptor> {
    public AssetTagReaderTask(Listener listener) {
        super(listener);
    }

    @Override
    InputStream open(AssetFileDescriptor file) throws IOException {
        return file.createInputStream();
    }
}
