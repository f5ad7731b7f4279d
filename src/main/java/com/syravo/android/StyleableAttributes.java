package com.syravo.android;

/**
 * The attribute arrays that the custom views hand to obtainStyledAttributes.
 */
public final class StyleableAttributes {

    public static final class Styleable {
        /**
         * Read by position: 0 end angle, 1 initial value, 2 max, 3 thumb colour, 4 thumb outline
         * colour, 5 thumb size, 6 show text, 7 start angle, 8 text colour, 9 text size, 10
         * background colour, 11 stroke width, 12 progress colour. aapt orders R.styleable the same
         * way, since the attribute names in res/values/attrs.xml sort in that order.
         */
        public static final int[] HoloCircleSeekBar = R.styleable.HoloCircleSeekBar;
    }
}
