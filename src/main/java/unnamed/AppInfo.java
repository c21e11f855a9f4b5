/*
 * Reads the application's label: its string resource id from ApplicationInfo, and the string for a
 * given id.
 */
package unnamed;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The resource id of the application's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
