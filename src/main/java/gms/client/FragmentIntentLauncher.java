/*
 * A dialog redirect that starts the stored intent for a result through the lifecycle fragment
 * host. A null intent does nothing.
 */
package gms.client;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.DialogRedirect;

final class FragmentIntentLauncher extends DialogRedirect {

    final LifecycleFragment fragmentHost;
    final Intent intent;

    // the request code passed in is not used, the launch always uses 2
    FragmentIntentLauncher(Intent intent, LifecycleFragment fragmentHost, int requestCode) {
        this.intent = intent;
        this.fragmentHost = fragmentHost;
    }

    @Override
    public final void redirect() {
        // A null intent leaves redirect with nothing to start.
        if (intent != null) {
            fragmentHost.startActivityForResult(intent, 2);
        }
    }
}
