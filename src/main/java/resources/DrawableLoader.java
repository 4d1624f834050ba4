package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads drawables, vector drawables included, by resource id.
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    /**
     * Returns null for an id that names no resource (0 or -1).
     */
    public static Drawable getDrawable(Context context, int id) {
        // Both 0 and -1 mean "no resource", so an unset id gives null instead of a failed lookup,
        // which would throw Resources.NotFoundException.
        if (id == 0 || id == -1) {
            return null;
        }
        return AppCompatResources.getDrawable(context, id);
    }
}
