/*
 * Builds the Context a view should inflate with. wrapWithThemeOverlay looks up a
 * materialThemeOverlay from the view's attributes or default style and wraps the context in a
 * ContextThemeWrapper using it. It then layers the view's own theme attribute on top. If no
 * overlay is found, or the context already carries it, the context is returned unchanged.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import de.privemex.mobile.R;

public abstract class ThemeOverlayHelper {

    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /**
     * Returns the android:theme attribute if set, otherwise the app:theme attribute; 0 when neither
     * is present.
     */
    private static int getThemeOverlayId(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int themeId = typedArray.getResourceId(0, 0);
        int materialThemeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme takes priority over app:theme.
        return themeId == 0 ? materialThemeId : themeId;
    }

    /**
     * Returns 0 when neither the attributes nor the default style from defStyleAttr or defStyleRes
     * set an overlay.
     */
    private static int getDefaultOverlayId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray =  context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
        int materialOverlayId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return materialOverlayId;
    }

    public static Context wrapWithThemeOverlay(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int materialOverlayId = ThemeOverlayHelper.getDefaultOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
        // This check skips wrapping when the context is already a wrapper on this same overlay, so
        // nested calls do not stack identical wrappers.
        boolean overlayGiven = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == materialOverlayId;
        if(materialOverlayId != 0 && !overlayGiven) {
            Context wrapper = new ContextThemeWrapper(context, materialOverlayId);
            int themeOverlayId = getThemeOverlayId(context, attributeSet);
            if(themeOverlayId != 0) {
                // Passing force as true lets the view's android:theme or app:theme override the
                // overlay's values. The id is read from the unwrapped context.
                wrapper.getTheme().applyStyle(themeOverlayId, true);
            }

            return wrapper;
        } else {
            return context;
        }
    }

}
