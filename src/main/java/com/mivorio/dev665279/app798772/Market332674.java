package com.mivorio.dev665279.app798772;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import unnamed.StoreHelper;

public class Market332674 {
    public void runIntent(Context context) {
        Resources appResources = context.getApplicationContext().getResources();
        String pub = appResources.getString(R.string.intnt_publisher_ID);

        if (StoreHelper.isAmazonDevice()) {
            String amazonId = StoreHelper.extractAmazonId(pub);
            // If no Amazon ID can be taken from the publisher resource, a toast is shown and no
            // store is opened.
            if (amazonId.length() > 0) {
                String url = "amzn://apps/" + amazonId;
                StoreHelper.openUrl(context, url, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.intnt_unknown_application, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreHelper.isSamsungDevice()) {
            String storeUrl = StoreHelper.resolveStoreUrl(context, pub);
            // If the resolved URL is null or empty, nothing happens; otherwise the same URL serves
            // as both primary and fallback.
            if (storeUrl != null && !storeUrl.equals("")) {
                StoreHelper.openUrl(context, storeUrl, storeUrl);
            }
        } else {
            String url = "market://" + pub;
            String fallbackUrl;
            if (pub.startsWith("details?") || pub.startsWith("developer?")) {
                fallbackUrl = "http://play.google.com/store/apps/" + pub;
            } else if (pub.startsWith("dev?")) {
                    // The "dev?" prefix uses https, while the other two cases use http.
                    fallbackUrl = "https://play.google.com/store/apps/" + pub;
            } else {
                fallbackUrl = "http://play.google.com/store/" + pub;
            }
            StoreHelper.openUrl(context, url, fallbackUrl);
        }
    }
}
