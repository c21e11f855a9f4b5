package unnamed;

import android.view.MenuItem;

import com.mivorio.dev665279.app798772.R;

/**
 * Shows a spinner in place of a menu item's icon while its action runs.
 */
public final class ActionProgressHelper {
    private ActionProgressHelper() {
    }

    public static void showProgress(MenuItem item) {
        item.setActionView(R.layout.action_progress);
    }

    public static void hideProgress(MenuItem item) {
        item.setActionView(null);
    }
}
