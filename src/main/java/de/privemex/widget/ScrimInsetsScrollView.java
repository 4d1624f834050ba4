/*
 * A plain ScrollView subclass with the three standard view constructors, so layouts can inflate it
 * with or without a style; it adds no behaviour.
 */
package de.privemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The navigation drawer's scrolling container.
 */
public class ScrimInsetsScrollView extends ScrollView {

    public ScrimInsetsScrollView(Context context) {
        super(context);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
