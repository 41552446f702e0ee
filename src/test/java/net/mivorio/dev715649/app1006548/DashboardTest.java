/*
 * Robolectric tests of the Dashboard_000 screen: its grid of section tiles, the share action, the
 * grid letting go of its adapter when detached, the bounds on tile clicks and which screens show
 * an up arrow. Before each test the static DashboardSettings are reset to animation on and titles
 * visible, then a dashboard is built and idled. Tiles are matched by position against the
 * activity_000_titles and activity_000_classes resource arrays.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 dashboard;
    private RecyclerView grid;
    private String[] classes;

    @Before
    public void startDashboard() {
        // These settings are static and a tile tap turns animation off for later dashboards, so
        // resetting them here keeps one test from changing the next.
        DashboardSettings.useAnimation = true;
        DashboardSettings.titleVisibility = View.VISIBLE;
        dashboard = startNewDashboard();
        grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Idling after setup lets the grid lay out its tiles; findViewHolderForAdapterPosition gives
     * null for rows that are not laid out.
     */
    private static Dashboard_000 startNewDashboard() {
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void tilesAreTitledAndOpenTheirSections() {
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < classes.length; i++) {
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView title = (TextView) tile.findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
            // The title must be shown and laid out with a real height, which holds only while
            // titleVisibility is VISIBLE.
            assertTrue(title.isShown() && title.getHeight() > 0);
            tile.performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            // resolveActivity returning a match means the opened class is declared in the
            // manifest.
            assertNotNull(dashboard.getPackageManager().resolveActivity(started, 0));
        }
    }

    @Test
    public void shareActionSendsAppShareText() {
        // The share item must be handled and send ACTION_SEND with listening_to formatted with the
        // app name.
        assertTrue(dashboard.toolbar.getMenu().performIdentifierAction(R.id.share, 0));
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(dashboard.getString(R.string.listening_to, dashboard.getString(R.string.app_name)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gridDropsItsAdapterWhenDetached() {
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }

    @Test
    public void tileClickBounds() {
        // a position past the sections opens nothing
        dashboard.onItemClick(grid, classes.length, classes.length, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // a tile with no adapter position opens nothing
        ViewHolder unbound = (ViewHolder) grid.getAdapter().onCreateViewHolder(grid, 0);
        unbound.itemView.performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // after the first tap, dashboards open sections without the animation
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dashboard_000 next = startNewDashboard();
        assertFalse(next.animated);
        ((RecyclerView) next.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(classes[2], shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyListedSectionsGoUpToTheRootDashboard() {
        // The root dashboard has no reachable parent and no up arrow, while the Website760350
        // section has both.
        MivorioActivity.ReachabilityChecker checker = new MivorioActivity.ReachabilityChecker();
        assertFalse(dashboard.isParentReachable());
        assertFalse(checker.isReachable(dashboard, "material"));
        assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Website760350 section = Robolectric.buildActivity(Website760350.class).setup().get();
        assertTrue(checker.isReachable(section, "material"));
        assertTrue((section.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
