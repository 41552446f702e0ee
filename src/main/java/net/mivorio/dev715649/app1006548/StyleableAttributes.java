package net.mivorio.dev715649.app1006548;

/**
 * Attribute sets of the app's custom views, in the index order the views read them.
 */
public final class StyleableAttributes {

    /** 0 match flags, 1 height ratio, 2 parent id, 3 width ratio. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    /** 0 tint colour or colour state list. */
    public static final int[] TintableImageView = R.styleable.TintableImageView;

    private StyleableAttributes() {
    }
}
