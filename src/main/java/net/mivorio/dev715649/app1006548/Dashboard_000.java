/*
 * Sets up one dashboard screen on top of DashboardActivity by supplying the layout, adapter,
 * title, item binding types and the fixed grid and display values that the base class reads. The
 * clickable entries come from the activity_000 string arrays, and a click on position N launches
 * the class named at index N of activity_000_classes. When the inherited animated flag is set, the
 * clicked item's title, the status bar, the navigation bar and the toolbar become shared
 * transition views. The title's transition name depends on the target's app bar layout. After
 * either launch path, the shared DashboardSettings flags are reset.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.mivorio.dev715649.app1006548.databinding.ItemBinding;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, DashboardCallbacks {

    /**
     * Compile-time true, so isRootDashboard reports this screen as the root of the dashboard
     * chain.
     */
    private static final boolean rootDashboard = true;
    private boolean showTitle = true;
    private boolean useAnimation = true;
    /**
     * Static, so every instance shares one checker; isParentReachable only asks it when this
     * screen is not the root.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    /**
     * Reads the same array as getParentClassNamesArray, but through the caller's context instead
     * of this activity's resources.
     */
    @Override
    public String[] getClassNamesArray(Context context) { return context.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        // Because isRootDashboard returns the constant true here, the && short-circuits to false
        // and the reachability checker is never called.
        return !isRootDashboard() && reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    private static ItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtilsBase getItemBindingUtils() {
        // shared by all instances of this activity
        if (itemBindingUtils == null) {
            // Built on the first request only, and later calls from any instance return this same
            // object.
            itemBindingUtils = new ItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    public ItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
        // Class.cast throws ClassCastException for a binding of any other type, and passes null
        // through as null.
        return ItemBinding.class.cast(binding);
    }

    /**
     * Creates an Intent that brings this Activity to the top of the task.
     *
     * @param context
     * @return Intent
     */
    public static Intent createIntent(Context context) {
        // Starting this intent from a non-Activity context also needs FLAG_ACTIVITY_NEW_TASK,
        // which callers must add themselves.
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, ViewHolder holder) {
        // The adapter position can be negative while a holder is being removed, and the overload's
        // range check drops such clicks.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @SuppressWarnings({"UnusedParameters", "unused"})
    public void onItemClick(View view, int position, long id, ViewDataBinding dataBinding) {
        /* get titles and targets */
        Resources res = getResources();
        final String[] titles = res.getStringArray(R.array.activity_000_titles);
        // Only targets bounds the index: the class name at the clicked position is the activity
        // launched, e.g. position 2 launches targets[2].
        final String[] targets = getResources().getStringArray(R.array.activity_000_classes);

        /* ensure valid index */
        if (position < 0 || position >= targets.length) return;

        // animated is inherited; when it is false the target is launched with no shared views.
        if (animated) {
            String target = targets[position];
            // Reads the app_bar_layout attribute from the target activity's own theme, giving the
            // layout resource that screen will use for its app bar.
            int appBarLayout = ThemeUtils.resolveAttribute(
                    ThemeUtils.getThemeForActivity(this, target), R.attr.app_bar_layout);
            boolean hasCollapsingAppBar;
            // Only the two collapsing layouts count as collapsing; any other value, including an
            // unresolved attribute, falls to false.
            switch (appBarLayout) {
                case R.layout.collapsing_app_bar_no_image:
                case R.layout.collapsing_app_bar_with_image:
                    hasCollapsingAppBar = true;
                    break;
                default:
                    hasCollapsingAppBar = false;
                    break;
            }

            /* transition name ensures each view is bound to the id of the selected item during transition */
            ItemBinding itemBinding = ItemBinding.class.cast(dataBinding);
            // The cast above throws for a binding of another type, and views absent from a layout
            // variant come back null and are skipped.
            ConstraintLayout itemRoot = itemBinding.itemRoot;
            if (itemRoot != null) {
                ViewCompat.setTransitionName(itemRoot, "item_root_" + id);
            }

            /* Status and Navigation bar background */
            View statusBar = findViewById(android.R.id.statusBarBackground);
            View navigationBar = findViewById(android.R.id.navigationBarBackground);

            /* Pairs of shared view and transition name */
            List<Pair<View, String>> backgroundAnimationPairList = new ArrayList<>(8);
            TextView itemTitle = itemBinding.itemTitle;
            if (itemTitle != null) {
                ViewCompat.setTransitionName(itemTitle, "item_title_" + id);
                // The title morphs into the target's title bar, e.g. a target themed with
                // collapsing_app_bar_with_image pairs it with "collapsing_toolbar", and any other
                // target pairs it with "toolbar".
                if (hasCollapsingAppBar) {
                    backgroundAnimationPairList.add(Pair.<View, String>create(itemTitle, "collapsing_toolbar"));
                } else {
                    backgroundAnimationPairList.add(Pair.<View, String>create(itemTitle, "toolbar"));
                }
            }
            backgroundAnimationPairList.add(Pair.<View, String>create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            backgroundAnimationPairList.add(Pair.<View, String>create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            backgroundAnimationPairList.add(Pair.<View, String>create(toolbar, "toolbar"));

            // The list is turned into a raw Pair array sized to its count, which is four with a
            // title view and three without one.
            ActivityLauncher.launch(
                    this,
                    targets[position],
                    backgroundAnimationPairList.toArray(new Pair[backgroundAnimationPairList.size()]));

        } else {
            ActivityLauncher.launch(
                    this,
                    targets[position]);
        }

        // These static settings are written after either launch path; an out-of-range click
        // returns before reaching them.
        DashboardSettings.useAnimation = false;
        DashboardSettings.titleVisibility = View.VISIBLE;
    }

    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        // 0 is never a valid resource id, so no background drawable is named, in line with
        // getBackgroundImageEnabled returning false.
        return 0;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }
}
