/*
 * An ImageView that tints its drawable from a color state list read from its layout attributes. It
 * applies the list as a SRC_IN color filter, which keeps the drawable's shape and replaces its
 * colours with the tint. The tint is chosen again whenever the drawable state changes.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (context == null) {
			return;
		}

		try {
			TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableAttributes.TintableImageView, defStyle, 0);
			// Index 0 is the first attribute in StyleableAttributes.TintableImageView. A resource
			// id is resolved through AppCompatResources, and anything else, such as a plain
			// colour, is read directly.
			int tint_res = array.getResourceId(0, 0);
			if (tint_res != 0) {
				tintList = AppCompatResources.getColorStateList(context, tint_res);
			}
			else {
				tintList = array.getColorStateList(0);
			}
			array.recycle();
		}
		catch (Resources.NotFoundException ex) {
			// A missing resource leaves the view untinted, because applyTint is skipped.
			return;
		}
		applyTint();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can give a different colour for the new state, so other lists are
		// not applied again.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}

	private void applyTint() {
		if (tintList != null) {
			// The fallback is transparent, and with SRC_IN that hides the drawable for unmatched
			// states.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}
}
