/*
 * Re-exposes R.id.rootView under this class, so callers can reach it without R.
 */
package app.res;

import de.privemex.mobile.R;

public abstract class ViewIds {
    public final static int rootView = R.id.rootView;
}
