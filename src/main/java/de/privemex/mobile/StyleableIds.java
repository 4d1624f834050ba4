package de.privemex.mobile;

/**
 * The styleable attribute arrays of the custom views, as aapt generates them in R.styleable.
 */
public final class StyleableIds {
    public static final int[] FloatingResponseStatusView = R.styleable.FloatingResponseStatusView;
    public static final int[] BadgePreference = R.styleable.BadgePreference;

    private StyleableIds() {
    }
}
