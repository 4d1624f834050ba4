/*
 * Lets the user register a serial channel on a working copy of the channel passed in the "channel"
 * argument. onCreateDialog builds that copy and fills the form from it. The OK handler writes the
 * trimmed server, token, hashed device token and key into the copy and sets the auth type to
 * SERIAL, then hands the dialog to the listener, which reads the result through getChannel. The
 * Cancel button and a cancel of the dialog both report onCancelled.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.PriveMexChannel.AuthType;
import de.privemex.mobile.R;

import support.ChannelPickerDialog;

/**
 * Asks for the server, the registration token and the push key of a serial channel and fills a
 * copy of the "channel" argument with them; the login then runs on that copy.
 */
public class ServerRegisterDialog extends DialogFragment {
    /**
     * Rebuilt from the argument on every onCreateDialog, so the argument's channel is never
     * modified; the copy holds the entered values only after OK succeeded.
     */
    private PriveMexChannel channel;
    /**
     * Optional; with none set, every button and cancel path only closes the dialog.
     */
    private ServerRegisterListener listener;

    public void setListener(ServerRegisterListener listener) {
        this.listener = listener;
    }

    public PriveMexChannel getChannel() {
        return channel;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The copy constructor keeps the uuid, so a saved result lands on the same stored keys as
        // the original channel.
        channel = new PriveMexChannel(requireArguments().getParcelable("channel"));

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_server_register, null);
        final EditText serverText = view.findViewById(R.id.register_server);
        final EditText tokenText = view.findViewById(R.id.register_token);
        final EditText keyText = view.findViewById(R.id.register_key);
        // The token field always starts empty; only the server and the key are prefilled from the
        // channel.
        serverText.setText(channel.getServerData());
        keyText.setText(channel.getEncryptionKey());

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.register_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String server = serverText.getText().toString().trim();
                        String token = tokenText.getText().toString().trim();
                        // The hash is computed before any field is set, so a failing hash leaves
                        // the copy unchanged and returns before the listener is told. The
                        // AlertDialog still closes on its button, so neither listener method runs
                        // in that case.
                        try {
                            channel.setDeviceToken(ChannelPickerDialog.hashToken(token));
                        } catch (Exception e) {
                            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        channel.setServerData(server);
                        // The trimmed token is kept as typed, next to its hashed form in the
                        // device token.
                        channel.setToken(token);
                        // the key that push telegrams of this channel are encrypted with
                        channel.setEncryptionKey(keyText.getText().toString().trim());
                        // SERIAL replaces whatever auth type the argument carried.
                        channel.setAuthType(AuthType.SERIAL);
                        if (listener != null)
                            listener.onChannelSelected(ServerRegisterDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onCancelled(ServerRegisterDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached on back press or a touch outside the dialog. The Cancel button dismisses without
        // cancelling, so onCancelled runs once on either path.
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancelled(this);
    }

    /**
     * Both callbacks receive the dialog itself; onChannelSelected reads the filled copy through
     * getChannel.
     */
    public interface ServerRegisterListener {
        void onCancelled(ServerRegisterDialog dialog);

        void onChannelSelected(ServerRegisterDialog dialog);
    }
}
