/*
 * Gives every screen of the app a shared frame: a toolbar and a navigation drawer around the
 * screen's own layout. onCreate calls the subclass's setContentView(), which must call
 * setContentView(int); that call builds the base layout, so the toolbar and drawer views can be
 * found right after it. Detail screens get a locked drawer and an up arrow. The other screens get
 * a drawer toggle, and one click listener is shared by the six section entries. onPostCreate syncs
 * the toggle and passes the theme colours to the subclass. onStart schedules onDelayedAdLoad once
 * per activity instance.
 */
package com.mivorio.dev665279.app798772;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the app's screens: a toolbar over the screen's own layout and, on screens that are
 * not details, a navigation drawer with the app's sections.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds between the first onStart and onDelayedAdLoad; 1000 is one second.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;
    /**
     * Set in onCreate on every screen. Detail screens keep it too, with the drawer locked closed.
     */
    private DrawerLayout drawerLayout;
    /**
     * Stays null on detail screens. onPostCreate and onOptionsItemSelected check for null before
     * using it.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Belongs to this instance, so a recreated activity schedules again. Returning to a running
     * screen does not.
     */
    private boolean adLoadPosted;

    /**
     * Finds whether a screen's parent, named in its parent class names, is an activity of the app.
     */
    public static class ParentNavigationHelper {
        /**
         * Returns true at the first class name the package manager can resolve as an activity.
         * ComponentName(activity, className) pins the lookup to this app's package. An empty array
         * gives false.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's own layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar is up, with the theme's primary and accent colours; -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Decides whether detail screens show the up arrow and whether tapping it finishes the screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * When false, setSupportActionBar is never called. The null checks on getSupportActionBar
     * cover this case.
     */
    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once, a moment after the screen first starts.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById. The toolbar, drawer and content_frame exist only once
        // the subclass has called setContentView(int), which inflates mivorio_base.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            // The toolbar is only hidden, not made the action bar. It is still passed to the
            // drawer toggle below.
            toolbar.setVisibility(View.GONE);
        }
        if (isDetailActivity()) {
            // Stops the drawer from being swiped open; back and up still behave as usual.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        } else {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_open, R.string.nav_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // The base layout must contain all six ids, since findViewById's result is used
            // without a check. The listener tells the entries apart by view id.
            for (int id : new int[]{R.id.nav_radio_265269, R.id.nav_radio_265270, R.id.nav_radio_265271,
                    R.id.nav_store, R.id.nav_publisher, R.id.nav_email}) {
                findViewById(id).setOnClickListener(sectionListener);
            }
        }
    }

    /**
     * Places the screen's layout below the toolbar, beside the navigation drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.mivorio_base);
        // The screen's layout is inflated straight into content_frame and attached there. The
        // toolbar and drawer stay outside it.
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.content_frame));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Runs after state restore, so the toggle icon matches a drawer that was open before
            // recreation.
            drawerToggle.syncState();
        }
        onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), getThemeColor(R.attr.colorAccent));
    }

    private int getThemeColor(int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references, so value.data holds the final
        // colour. An attribute the theme lacks yields -1.
        return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set before posting, so later onStart calls, for example after coming back
        // from another screen, do not post again.
        if (!adLoadPosted) {
            adLoadPosted = true;
            // The Handler is created in onStart on the main thread, so onDelayedAdLoad also runs
            // there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            }, AD_LOAD_DELAY_MS);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        }
    }

    /**
     * Ends a screen's menu set-up; the base adds no items of its own, whatever addCommonItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On drawer screens the toggle takes the home tap first, opening or closing the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Up finishes this screen rather than starting the parent, so the user returns to whatever
        // screen lies below it in the back stack.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open drawer; a second one leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens a section of the navigation: a radio screen, the store page, the publisher's page or
     * e-mail.
     */
    private final View.OnClickListener sectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawer closes first, so it is already shut when the user comes back to this
            // screen.
            drawerLayout.closeDrawer(GravityCompat.START);
            int id = v.getId();
            if (id == R.id.nav_radio_265269) {
                openSection(Radio265269.class);
            } else if (id == R.id.nav_radio_265270) {
                openSection(Radio265270.class);
            } else if (id == R.id.nav_radio_265271) {
                openSection(Radio265271.class);
            } else if (id == R.id.nav_store) {
                // The store, publisher and e-mail entries each hand this activity to a helper's
                // runIntent instead of starting a screen here.
                new Market332673().runIntent(MivorioActivity.this);
            } else if (id == R.id.nav_publisher) {
                new Market332674().runIntent(MivorioActivity.this);
            } else if (id == R.id.nav_email) {
                new Email31952().runIntent(MivorioActivity.this);
            }
        }
    };

    private void openSection(Class<? extends MivorioActivity> screen) {
        // Tapping the entry of the screen already shown only closes the drawer. The comparison
        // uses the exact runtime class.
        if (screen != getClass()) {
            startActivity(new Intent(this, screen));
        }
    }
}
