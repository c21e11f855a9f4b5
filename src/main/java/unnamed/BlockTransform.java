package unnamed;

/** One pass of a block transform from an input buffer to an output buffer. */
interface BlockTransform {
    void transform(byte[] input, byte[] output);
}
