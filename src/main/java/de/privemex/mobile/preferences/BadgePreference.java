package de.privemex.mobile.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import de.privemex.mobile.R;

import resources.DrawableLoader;

/**
 * Preference that shows an optional drawable at the right end of its summary text.
 */
public class BadgePreference extends Preference {

    private Drawable icon = null;
    private TextView summaryView = null;

    public BadgePreference(Context context) {
        super(context);
    }

    public BadgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BadgePreference,
                0, 0);
        try {
            // Index 0 is the first attribute of the styleable array; -1 is returned when the
            // attribute is absent.
            int iconId = a.getResourceId(0, -1);
            icon = DrawableLoader.getDrawable(context, iconId);
        } finally {
            // The TypedArray must be recycled even when loading the drawable throws.
            a.recycle();
        }
    }

    public BadgePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only valid after the view has been bound: summaryView stays null until onBindViewHolder
     * runs, so an earlier call throws.
     */
    public void setBadgeDrawable(Drawable drawable) {
        this.icon = drawable;

        summaryView.setCompoundDrawablePadding(20);
        summaryView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Views are recycled, so the summary view is looked up again on every bind and the stored
        // badge is reapplied.
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (icon != null)
            setBadgeDrawable(icon);
    }
}
