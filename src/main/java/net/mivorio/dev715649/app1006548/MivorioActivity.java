package net.mivorio.dev715649.app1006548;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. It sets the subclass's content view, sets up the toolbar with its
 * title, and shows Up to the dashboard when the screen is one of the dashboard's sections.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** The toolbar of the content view, or null when there is none or it is not enabled. */
    protected Toolbar toolbar;

    /** Sets the content view; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the sections the parent dashboard lists. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    protected void setToolbarTitle(int res) {
        // The action bar, when set, shows the activity title.
        setTitle(res);
    }

    /**
     * Called when the toolbar's image colors are known.
     *
     * @param vibrantColor Vibrant color, or -1 for none.
     * @param swatchColor Color for text and icons on it, or -1 to take it from the theme.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
    }

    /** Called when a deferred ad may load; subclasses load their ads again. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that a subclass has inflated.
     *
     * @param addShare Whether a share action is to be added; the screens that share add their own
     *                 and pass false.
     * @return true, so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity can go up to the dashboard.
     */
    public static class ReachabilityChecker {
        /**
         * @param activity A MivorioActivity.
         * @param flavor The dashboard's style; the app has only the "material" dashboard.
         * @return true when the dashboard lists the activity among its sections.
         */
        public boolean isReachable(Activity activity, String flavor) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            return names != null && Arrays.asList(names).contains(activity.getClass().getName());
        }
    }
}
