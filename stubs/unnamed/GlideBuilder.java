/* Stand-in for an image-loading library's builder; the app loads no images. */
package unnamed;

public class GlideBuilder {
    public DecodeFormat decodeFormat;
}
