package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store and dialog helpers for the app's store, publisher and e-mail actions.
 */
public final class StoreHelper {
    private static final String DETAILS_PREFIX = "details?id=";

    private StoreHelper() {
    }

    public static void showDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon appstore knows apps only: "details?id=pkg" gives "android?p=pkg", anything else "".
     */
    public static String extractAmazonId(String storeId) {
        if (!storeId.startsWith(DETAILS_PREFIX) || storeId.length() == DETAILS_PREFIX.length()) {
            return "";
        }
        return "android?p=" + storeId.substring(DETAILS_PREFIX.length());
    }

    /**
     * The Samsung store page of an app ("details?id=pkg"), or null for anything else.
     */
    public static String resolveStoreUrl(Context context, String storeId) {
        if (!storeId.startsWith(DETAILS_PREFIX)) {
            return null;
        }
        return "samsungapps://ProductDetail/" + storeId.substring(DETAILS_PREFIX.length());
    }

    /**
     * Opens url, or fallbackUrl when no activity handles url.
     */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        context.startActivity(intent);
    }
}
