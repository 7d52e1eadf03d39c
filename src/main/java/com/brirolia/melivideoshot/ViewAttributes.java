package com.brirolia.melivideoshot;

/**
 * The attribute arrays of this app's custom views, as obtainStyledAttributes takes them.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    /** The declare-styleable arrays, one per view. */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * AspectRatioImageView's attributes: index 0 the scalability flags (bit 1 width, bit 2
         * height), 1 the height ratio, 2 the ratio parent's id, 3 the width ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
