package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream's header information: its first MPEG audio or AAC (ADTS) frame, and the ICY headers and
 * metadata of a radio server or the ID3 tag of a file.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    private static final int[][] MPEG1_BIT_RATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
    private static final int[][] MPEG2_BIT_RATES = {
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * 1 for MPEG audio, 0 for AAC.
     */
    public int mpeg;
    /**
     * The sample rate in kHz: 44.1 kHz is 44 and 1.
     */
    public int sampleRateKhz;
    public int sampleRateFraction;
    /**
     * kbit/s
     */
    public int bitRate;
    public int channels;
    public String genre = "";
    private String streamTitle = "";

    /**
     * The shared instance that stands for no information; compared by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the start of a stream. metaInterval is the ICY metadata interval, 0 for a file, whose
     * ID3 tag gives the title and genre. Returns empty() when no frame header comes first.
     */
    static StreamInfo read(InputStream in, int metaInterval) throws IOException {
        TrackTags tags = metaInterval > 0 ? new TrackTags() : TrackTags.read(in);
        byte[] audio = new byte[metaInterval > 0 ? metaInterval : 16384];
        int length = TrackTags.readFully(in, audio);
        StreamInfo info = new StreamInfo();
        if (!info.parseFrame(audio, length)) {
            return EMPTY;
        }
        info.genre = tags.genre;
        info.streamTitle = tags.title;
        if (metaInterval > 0) {
            byte[] metadata = new byte[Math.max(in.read(), 0) * 16];
            String text = new String(metadata, 0, TrackTags.readFully(in, metadata), "UTF-8");
            int start = text.indexOf("StreamTitle='");
            int end = text.indexOf("';", start);
            if (start >= 0 && end > start) {
                info.streamTitle = text.substring(start + 13, end);
            }
        }
        return info;
    }

    /**
     * Finds the first frame header: 11 sync bits, then MPEG audio of layer I to III, or ADTS
     * (layer bits 00).
     */
    private boolean parseFrame(byte[] data, int length) {
        for (int i = 0; i + 6 < length; i++) {
            int b1 = data[i + 1] & 0xff;
            int b2 = data[i + 2] & 0xff;
            int b3 = data[i + 3] & 0xff;
            if ((data[i] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
                continue;
            }
            int layer = (b1 >> 1) & 3;
            if (layer == 0 && (b1 & 0xf6) == 0xf0) {
                int rateIndex = (b2 >> 2) & 0xf;
                int frameLength = (b3 & 3) << 11 | (data[i + 4] & 0xff) << 3 | (data[i + 5] & 0xff) >> 5;
                if (rateIndex < AAC_SAMPLE_RATES.length && frameLength > 7) {
                    mpeg = 0;
                    setSampleRate(AAC_SAMPLE_RATES[rateIndex]);
                    channels = (b2 & 1) << 2 | b3 >> 6;
                    bitRate = frameLength * 8 * AAC_SAMPLE_RATES[rateIndex] / 1024 / 1000;
                    return true;
                }
            }
            int version = (b1 >> 3) & 3;
            int bitRateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if (layer != 0 && version != 1 && bitRateIndex != 0 && bitRateIndex != 15 && rateIndex != 3) {
                mpeg = 1;
                // Version 3 is MPEG-1, 2 MPEG-2 at half and 0 MPEG-2.5 at a quarter of its rates.
                setSampleRate(MPEG1_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2));
                bitRate = version == 3 ? MPEG1_BIT_RATES[3 - layer][bitRateIndex - 1]
                        : MPEG2_BIT_RATES[layer == 3 ? 0 : 1][bitRateIndex - 1];
                channels = b3 >> 6 == 3 ? 1 : 2;
                return true;
            }
        }
        return false;
    }

    private void setSampleRate(int hz) {
        sampleRateKhz = hz / 1000;
        sampleRateFraction = hz % 1000 / 100;
    }
}
