/*
 * Exposes a group's children alpha as an animatable Property. The value is stored as a view tag on
 * the group and copied to every direct child, so an animator can drive it through get and set.
 */
package app.anim;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import de.privemex.mobile.R;

/**
 * A Property wrapper around the <code>childrenAlpha</code> functionality handled by the
 * {@link ViewGroup#setTag(int, Object)} and {@link ViewGroup#getTag(int)} methods.
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
            new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @SuppressWarnings("WeakerAccess")
    public Float getChildrenAlpha(ViewGroup viewGroup) {
        Float tag = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
        // A group that has never been set reads as fully opaque, 1.
        if (tag != null) {
            return tag;
        }
        return 1f;
    }

    @SuppressWarnings("WeakerAccess")
    public void setChildrenAlpha(ViewGroup viewGroup, Float value) {
        // Unboxing means a null value throws here, before any tag is written.
        float alpha = value;
        viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            // Only direct children are set; the group's own alpha is not touched, and nested
            // descendants are not set one by one.
            view.setAlpha(alpha);
        }
    }

    @Override
    public Float get(ViewGroup object) {
        return getChildrenAlpha(object);
    }

    @Override
    public void set(ViewGroup object, Float value) {
        setChildrenAlpha(object, value);
    }
}
