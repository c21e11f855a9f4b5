/* Stand-in for an ad service's banner: no ad service is rebuilt, so the banner container stays empty. */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void setupBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
