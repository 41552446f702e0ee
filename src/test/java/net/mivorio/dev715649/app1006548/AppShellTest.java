/*
 * Robolectric tests of app-wide pieces: the AppVisibility foreground flag across an activity's
 * lifecycle, the decode format of the Glide instance the app configures, how AspectRatioImageView
 * sizes itself from its drawable and an optional ancestor cap, and how TintableImageView swaps its
 * color filter on pressed state. The aspect tests build every view through aspectView with a
 * 200x100 drawable, so each expected size follows from that 2:1 ratio and the specs passed to
 * measure.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * The cast throws ClassCastException unless the runner creates the app's own application
     * class, which the Glide test hands to Glide.get.
     */
    private final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();

    @Test
    public void backgroundAndForegroundReachAppVisibility() {
        // setup drives the activity to resumed, and the flag is checked straight after each
        // lifecycle step with no looper idling in between.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(AppVisibility.foreground);
        controller.pause().stop();
        assertFalse(AppVisibility.foreground);
        controller.start();
        assertTrue(AppVisibility.foreground);
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        // tearDown is private and static, so it is reached by reflection and invoked with a null
        // receiver; dropping the singleton makes Glide.get build a fresh instance from the app's
        // configuration.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // getDecodeFormat is not public either, so it too is made accessible first.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
        // Drops the configured instance again so later tests start without it.
        tearDown.invoke(null);
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableRatio() {
        // The drawable is 200x100, so an exact 300 px width gives 300 * 100 / 200 = 150 px of
        // height, inside the AT_MOST 1000 bound.
        AspectRatioImageView view = aspectView("width", null, null);
        measure(view, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioMeasuringCases() {
        // height flag: the width follows a 50 px height
        AspectRatioImageView view = aspectView("height", null, null);
        // 50 * 200 / 100 = 100 px wide, inside the AT_MOST 1000 bound.
        measure(view, View.MeasureSpec.AT_MOST, 1000, View.MeasureSpec.EXACTLY, 50);
        assertEquals(100, view.getMeasuredWidth());
        // both flags: one scale fits inside 300x300
        view = aspectView("width|height", null, null);
        // The scales are 300 / 200 = 1.5 and 300 / 100 = 3; the smaller, 1.5, gives 300x150.
        measure(view, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.EXACTLY, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // no intrinsic size: the plain ImageView measure
        view = aspectView("width", null, null);
        // A ColorDrawable reports -1 for its intrinsic size, so the exact 40 px height stands
        // unchanged.
        view.setImageDrawable(new ColorDrawable(0xFF00FF00));
        measure(view, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.EXACTLY, 40);
        assertEquals(40, view.getMeasuredHeight());
        // a 400 px ancestor at ratio 0.5 caps the width the height is taken from
        view = aspectView("width", "@id/item_root", "0.5");
        // The parent is never measured or laid out, so its 400 px exists only in its layout
        // params; 400 * 0.5 caps the width at 200, and 200 * 100 / 200 gives the asserted 100.
        FrameLayout parent = new FrameLayout(app);
        parent.setId(R.id.item_root);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        measure(view, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000);
        assertEquals(100, view.getMeasuredHeight());
        // ratios of 1 skip the cap
        view = aspectView("width", "@id/item_root", "1");
        parent.removeAllViews();
        // With a cap this 100 px parent would allow only 50 px of height; the asserted 150 shows
        // the 300 px width went uncapped.
        parent.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        parent.addView(view);
        measure(view, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000);
        assertEquals(150, view.getMeasuredHeight());
        // no ancestor up to the window's root has the id: no cap
        view = aspectView("width", "@id/item_title", "0.5");
        parent.removeAllViews();
        parent.addView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        measure(view, View.MeasureSpec.EXACTLY, 300, View.MeasureSpec.AT_MOST, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsAndFollowsPressedState() {
        Context context = app;
        // The tint attribute points at an AppCompat color state list; the test reads the same list
        // to know which colors to expect.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_search_url_text").build();
        TintableImageView view = new TintableImageView(context, attrs);
        ColorStateList tint = AppCompatResources.getColorStateList(context, R.color.abc_search_url_text);
        int pressed = tint.getColorForState(new int[] {android.R.attr.state_pressed}, 0);
        // Without distinct colors the pressed assertion below would pass even if the filter never
        // changed.
        assertNotEquals(pressed, tint.getDefaultColor());
        // Until pressed, the filter is expected to be SRC_IN with the list's default color.
        assertEquals(new PorterDuffColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Pressing changes the drawable state, and the filter is expected to follow with the
        // pressed color.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(pressed, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * aspectMatch takes flag names such as width or width|height; parentId and widthRatio are only
     * added together, and every view starts with the 200x100 drawable.
     */
    private AspectRatioImageView aspectView(String match, String parentId, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, builder.build());
        view.setImageDrawable(sized(200, 100));
        return view;
    }

    /**
     * A ShapeDrawable with set intrinsic dimensions gives the views a known drawable size without
     * any bitmap.
     */
    private static Drawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * makeMeasureSpec takes size first and mode second, while this helper takes each mode before
     * its size.
     */
    private static void measure(View view, int widthMode, int width, int heightMode, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
    }
}
