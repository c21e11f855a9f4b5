/* Stand-in for an image-loading library's module interface; the app loads no images. */
package unnamed;

public interface GlideModule {
    void applyOptions(GlideBuilder builder);
}
