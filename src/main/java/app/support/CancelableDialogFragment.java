/*
 * Shows a caller-supplied Dialog inside a framework DialogFragment and forwards cancellation to an
 * optional listener. newInstance rejects a null dialog and strips the dialog's own cancel and
 * dismiss listeners, since DialogFragment registers its own. When the fragment holds no dialog, as
 * after the system recreates it through the no-argument constructor, onCreateDialog turns off
 * dialog display and returns a blank placeholder so nothing appears.
 */
package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class CancelableDialogFragment extends DialogFragment {
    // Instance fields
    private Dialog dialog;

    private DialogInterface.OnCancelListener cancelListener;

    private Dialog defaultDialog;

    // Factory method
    public static CancelableDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        CancelableDialogFragment dialogFragment = new CancelableDialogFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dialogFragment.dialog = checkedDialog;
        if (listener != null) {
            dialogFragment.cancelListener = listener;
        }
        return dialogFragment;
    }

    // DialogInterface.OnCancelListener interface implementation
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }

    // Overridden method of the DialogFragment class
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            setShowsDialog(false);
            if (defaultDialog == null) {
                // The placeholder is cached so repeated calls return the same instance.
                defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity())).create();
            }
            return defaultDialog;
        }
        return dialog;
    }

    // Overridden method of the DialogFragment class
    @Override
    public void show(FragmentManager fragmentManager, String typeId) {
        super.show(fragmentManager, typeId);
    }
}
