package unnamed;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlaybackMode {
    STREAM
}
