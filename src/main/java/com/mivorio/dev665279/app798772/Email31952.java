/*
 * Shows a dialog through StoreHelper whose title, message and close-button text all come from the
 * application's string resources; it starts no intent of its own.
 */
package com.mivorio.dev665279.app798772;

import android.content.Context;
import android.content.res.Resources;

import unnamed.StoreHelper;

public class Email31952 {
    public void runIntent(Context context) {
        // Resources are read from the application context, not the caller's context, so the text
        // does not depend on the calling screen's configuration.
        Resources appResources = context.getApplicationContext().getResources();
        String message = appResources.getString(R.string.intnt_unsupported_message_content);
        StoreHelper.showDialog(
                context,
                appResources.getString(R.string.intnt_unsupported_message_title),
                message,
                appResources.getString(R.string.intnt_close)
        );
    }
}
