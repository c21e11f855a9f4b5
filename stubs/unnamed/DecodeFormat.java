/* Stand-in for an image-loading library's bitmap decode format; the app loads no images. */
package unnamed;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
