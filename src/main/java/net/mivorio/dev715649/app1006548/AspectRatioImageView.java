/*
 * A custom ImageView that sizes itself from its drawable's intrinsic aspect ratio, configured by
 * styled attributes. The constructor reads match flags, an optional ancestor id and width/height
 * ratios. onMeasure first works out the content box from the incoming measure specs minus padding.
 * It may shrink that box to a fraction of a chosen ancestor's size. It then derives exact specs
 * from the drawable's proportions, or falls back to plain ImageView measuring.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set once in the constructor and only read in onMeasure.
     */
    private final boolean matchWidth, matchHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.AspectRatioImageView, defStyle, 0);
        // styleable indices: 0 match flags, 1 height ratio, 2 parent id, 3 width ratio
        matchWidth = (a.getInt(0, 0) & 1) == 1;
        // The flag value is a bitmask: 1 sets matchWidth, 2 sets matchHeight, and 3 sets both.
        matchHeight = (a.getInt(0, 0) & 2) == 2;
        // No id means no ancestor cap.
        parentId = a.getResourceId(2, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1 the ancestor cap in onMeasure is
        // skipped entirely, even if an id is given.
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int left = getPaddingLeft(), right = getPaddingRight(), top = getPaddingTop(), bottom = getPaddingBottom();
        int xPadding = left + right;
        int yPadding = top + bottom;
        // The content box: the spec size with padding removed. A spec of 300 with 10+10 padding
        // gives 280.
        double adjWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
        double adjHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the hierarchy and stops at the first parent that is not a View, which ends
            // the search when no ancestor has the id.
            for (View parentView = (View)this.getParent(); parentView != null; parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        double parentWidth, parentHeight;
                        // Only a positive lp.width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, lp.width 600, ratio 0.5 and padding 20 give 280.
                        if (lp.width > 0)
                            parentWidth = lp.width * widthRatio - xPadding;
                        else
                            parentWidth = parentView.getMeasuredWidth() * widthRatio - xPadding;
                        if (lp.height > 0)
                            parentHeight = lp.height * heightRatio - yPadding;
                        else
                            parentHeight = parentView.getMeasuredHeight() * heightRatio - yPadding;
                        // The cap only ever shrinks the box, and a non-positive derived size is
                        // ignored.
                        if (parentWidth > 0 && adjWidth > parentWidth)
                            adjWidth = parentWidth;
                        if (parentHeight > 0 && adjHeight > parentHeight)
                            adjHeight = parentHeight;
                    }
                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }
            }
        }
        Drawable d = getDrawable();

        if (null != d) {
            if (matchWidth && matchHeight) {
                double inWidth = d.getIntrinsicWidth();
                double inHeight = d.getIntrinsicHeight();
                if (inWidth > 0 && inHeight > 0) {
                    double scaleX = adjWidth / inWidth;
                    double scaleY = adjHeight / inHeight;
                    // Taking the smaller scale fits the drawable inside the box. With a 300x400
                    // box and a 100x50 drawable, scaleX 3 and scaleY 8 give 3, so the view is
                    // 300x150 plus padding.
                    double scale = Math.min(Math.abs(scaleX), Math.abs(scaleY));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; 150.5 becomes
                    // 150 and 150.6 becomes 151.
                    double width = inWidth * scale + 0.5;
                    double height = inHeight * scale + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + xPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)height + yPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchWidth) {
                double inWidth = d.getIntrinsicWidth();
                // Drawables without an intrinsic size report a non-positive width, which leaves
                // the default ImageView measuring.
                if (inWidth > 0) {
                    double inHeight = d.getIntrinsicHeight();
                    // Width stays as given and height follows the drawable's proportions: a 200 px
                    // box with a 400x300 drawable gives 150.5, stored as 150.
                    double height = adjWidth * inHeight / inWidth + 0.5;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height + yPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchHeight) {
                double inHeight = d.getIntrinsicHeight();
                if (inHeight > 0) {
                    double inWidth = d.getIntrinsicWidth();
                    double width = adjHeight * inWidth / inHeight + 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + xPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // No match flag is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
