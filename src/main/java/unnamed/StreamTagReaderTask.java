package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a remote file from the start of its download.
 */
public class StreamTagReaderTask extends TagReaderTask<String> {
    public StreamTagReaderTask(Listener listener) {
        super(listener);
    }

    @Override
    InputStream open(String url) throws IOException {
        return HttpDownloader.openConnection(url, "audio/*", null, 15000, 15000).getInputStream();
    }
}
