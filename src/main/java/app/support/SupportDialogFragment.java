/*
 * Shows a caller-supplied Dialog inside an AndroidX DialogFragment and forwards cancellation to an
 * optional listener. newInstance rejects a null dialog and strips the dialog's own cancel and
 * dismiss listeners, since DialogFragment registers its own. When the fragment holds no dialog, as
 * after the system recreates it through the no-argument constructor, onCreateDialog turns off
 * dialog display and returns a blank placeholder so nothing appears.
 */
package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class SupportDialogFragment extends DialogFragment {
    private Dialog dialog;

    private DialogInterface.OnCancelListener cancelListener;

    private Dialog defaultDialog;

    // Factory method
    public static SupportDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        SupportDialogFragment dialogFragment = new SupportDialogFragment();
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dialogFragment.dialog = checkedDialog;
        if (listener != null) {
            dialogFragment.cancelListener = listener;
        }
        return dialogFragment;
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

    // DialogInterface.OnCancelListener interface implementation
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) cancelListener.onCancel(dialog);
    }

    // Overridden method of the DialogFragment class
    @Override
    public void show(FragmentManager fragmentManager, String typeId) {
        super.show(fragmentManager, typeId);
    }
}
