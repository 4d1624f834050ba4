/*
 * Exposes the string resource id of the fallback notification channel label as a constant.
 */
package app.support;

import de.privemex.mobile.R;

public abstract class ResourceIds {
    // Static fields
    public static final int fallbackChannelLabel;

    // Static initializer
    static {
        fallbackChannelLabel = R.string.fcm_fallback_notification_channel_label;
    }
}
