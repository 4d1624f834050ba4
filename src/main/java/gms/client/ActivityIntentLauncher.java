package gms.client;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.internal.DialogRedirect;

/**
 * Runs startActivityForResult on the stored activity; a null intent makes redirect a no-op instead
 * of starting anything.
 */
final class ActivityIntentLauncher extends DialogRedirect {

    final Activity activity;
    final int requestCode;
    final Intent intent;

    ActivityIntentLauncher(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void redirect() {
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
