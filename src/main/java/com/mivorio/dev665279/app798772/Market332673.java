package com.mivorio.dev665279.app798772;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import unnamed.StoreHelper;

public class Market332673 {
    public void runIntent(Context context) {
        Resources appResources = context.getApplicationContext().getResources();
        String app = appResources.getString(R.string.intnt_own_app_ID);

        if (StoreHelper.isAmazonDevice()) {
            String amazonId = StoreHelper.extractAmazonId(app);
            // If no Amazon ID can be taken from the resource, a toast is shown and no store is
            // opened.
            if (amazonId.length() > 0) {
                String url = "amzn://apps/" + amazonId;
                StoreHelper.openUrl(context, url, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.intnt_unknown_application, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreHelper.isSamsungDevice()) {
            String storeUrl = StoreHelper.resolveStoreUrl(context, app);
            // If the resolved URL is null or empty, nothing happens; otherwise the same URL serves
            // as both primary and fallback.
            if (storeUrl != null && !storeUrl.equals("")) {
                StoreHelper.openUrl(context, storeUrl, storeUrl);
            }
        } else {
            String url = "market://" + app;
            String fallbackUrl;
            if (app.startsWith("details?") || app.startsWith("developer?")) {
                fallbackUrl = "http://play.google.com/store/apps/" + app;
            } else if (app.startsWith("dev?")) {
                // The "dev?" prefix uses https, while the other two cases use http.
                fallbackUrl = "https://play.google.com/store/apps/" + app;
            } else {
                fallbackUrl = "http://play.google.com/store/" + app;
            }
            StoreHelper.openUrl(context, url, fallbackUrl);
        }
    }
}
