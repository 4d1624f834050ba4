package gms.client;

import android.app.Activity;
import android.content.Intent;

/**
 * Runs startActivityForResult on the stored activity; a null intent makes launch a no-op instead
 * of starting anything.
 */
final class ActivityIntentLauncher extends PendingAction {

    final Activity activity;
    final int requestCode;
    final Intent intent;

    ActivityIntentLauncher(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void launch() {
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
