/*
 * Checks where Market332673, Market332674 and Email31952 send the user when runIntent is called.
 * Robolectric records started activities instead of launching them, and openedUrl takes the next
 * recorded one, checks that it is a VIEW intent and returns its URL. Each test sets up a different
 * case: a package manager that resolves the market intent, nothing installed, Build.MANUFACTURER
 * set to Amazon or samsung, or an Activity that should show the unsupported dialog.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call removes one intent from the recorded queue, so calls must follow the order of the
     * runIntent calls; if nothing was started the intent is null and the test fails here.
     */
    private String openedUrl() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void storePagesOpenTheMarketWhenAStoreHandlesIt() {
        // The resolve info is registered for this exact intent, so a handler is found only when
        // the class builds the same action and URI.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivorio.dev665279.app798772"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        // Without this registration no handler resolves, and the class takes the web-page
        // fallback, as the next test shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        new Market332673().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev665279.app798772", openedUrl());
    }

    @Test
    public void storePagesFallBackToTheWebPage() {
        new Market332673().runIntent(app);
        // With nothing registered, Market332673 is expected to open the Play web page for the app
        // and Market332674 the developer page.
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev665279.app798772", openedUrl());
        new Market332674().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", openedUrl());
    }

    @Test
    public void amazonDevicesUseTheAppstoreOrToastWithoutAnAppId() {
        // Build.MANUFACTURER is a final static field, so it is changed by reflection; the store
        // classes are expected to read it when choosing a URL.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new Market332673().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev665279.app798772", openedUrl());
        new Market332674().runIntent(app);
        // On Amazon the developer page has no app id to open, so instead of starting an activity
        // the class is expected to show the intnt_unknown_application toast.
        assertEquals(app.getString(R.string.intnt_unknown_application), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDevicesOpenTheirStore() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        new Market332673().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.mivorio.dev665279.app798772", openedUrl());
        new Market332674().runIntent(app);
        // On samsung, Market332674 is expected to start nothing at all, so the recorded queue is
        // empty.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emailShowsTheUnsupportedDialog() {
        // A set-up Activity is passed rather than the Application, because an AlertDialog needs an
        // activity window to be shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Email31952().runIntent(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The text is read from the dialog's standard message view, so the dialog must set it as
        // its message and not as a custom view.
        assertEquals(app.getString(R.string.intnt_unsupported_message_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
