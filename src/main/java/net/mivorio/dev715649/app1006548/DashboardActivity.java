package net.mivorio.dev715649.app1006548;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Screen that shows one tile per section in a grid, laid out from the subclass's layout hooks.
 * The subclass's setContentView() sets material_dashboard_vertical_main.
 */
public abstract class DashboardActivity extends MivorioActivity {

    /** Whether tapping a tile animates; from DashboardSettings.useAnimation, on API 21 and later. */
    protected boolean animated;

    protected abstract boolean isRootDashboard();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isShareActionEnabled();

    /** 1 puts a space of getDecorationSize() dp around each tile; 0 none. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    /** Columns, unless getLayoutMatchNaturalSpanSize() fits them to the screen width. */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** Widest tile in dp, or 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /** Narrowest tile in dp. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract DashboardAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DashboardSettings.useAnimation;
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        grid.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() == 1) {
            final int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics());
            grid.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        grid.setAdapter(createAdapter());
    }

    /**
     * With getLayoutMatchNaturalSpanSize(), as many tiles of the narrowest size as fit the screen
     * width, and at least enough for tiles no wider than the widest size; otherwise
     * getLayoutColumns(). Either is kept between the minimum and the orientation's maximum.
     */
    private int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                spans = Math.max(spans, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
            }
        }
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (isShareActionEnabled()) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // The dashboard adds its own share action.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            // The app's default share text, as the audio screens send it when no track plays.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, AppInfo.getName(this, AppInfo.getNameId(this))));
            startActivity(shareIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
