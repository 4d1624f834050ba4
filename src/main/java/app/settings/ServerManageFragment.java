/*
 * Lets the user register or unregister one stored channel and open its advanced settings screen.
 * The register click runs a serial-number step when no license registration is known, then a
 * channel picker, then a login task. Only a login result of 1 writes the working channel back to
 * the store. The service is bound in onStart and released in onStop, and licenseManager is filled
 * only once that binding reports success. The host activity must implement
 * ServerRegisterDialogListener, because the advanced screen is opened through it.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.PriveMexChannel.AuthType;
import de.privemex.mobile.LicenseManager;
import de.privemex.mobile.R;

import device.registration.LoginTask;
import device.registration.LogoutTask;
import device.registration.SerialNumberTask;

public class ServerManageFragment extends UnlockablePreferenceFragment {
    /**
     * Working channel built from the stored entry; edits made here reach the store only through
     * applyChannel.
     */
    private PriveMexChannel channel;
    private String channelUuid = null;
    private AppSettings channelStore;
    private Preference registerPref;
    private Preference unregisterPref;
    private Preference advancedPref;
    private LicenseManager licenseManager;
    /**
     * Set in onAttach from the host context; used to show the advanced settings fragment.
     */
    private ServerRegisterDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast makes a missing interface fail at attach time, with the host's name in the
            // message, rather than later on a click.
            this.listener = (ServerRegisterDialogListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ServerRegisterDialogListener");
        }
    }

    @Override
    protected void onPriveMexServiceConnected() {
        super.onPriveMexServiceConnected();

        licenseManager = getService().getLicenseManager();
    }

    @Override
    public void onStart() {
        super.onStart();

        connectService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        disconnectService(getActivity());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_server_settings, rootKey);

        registerPref = findPreference("server_register");
        unregisterPref = findPreference("server_unregister");
        advancedPref = findPreference("server_advanced");
        channelStore = AppSettings.getInstance(getContext());
        // The caller must pass the channel UUID under "channel"; the same key and UUID are
        // forwarded to the advanced settings fragment.
        channelUuid = getArguments().getString("channel");
        this.channel = new PriveMexChannel(channelStore.findChannelByUuid(channelUuid));

        bindActions();
    }

    /**
     * Looks up the stored channel again by UUID and copies the working values into it. It then
     * writes that object into the store before saveSettings runs, so both calls are needed for the
     * change to be kept.
     */
    private void applyChannel() {
        PriveMexChannel oldChannel = channelStore.findChannelByUuid(channelUuid);
        oldChannel.copyFrom(channel);
        oldChannel.saveTo(channelStore);
        channelStore.saveSettings();
    }

    private void bindActions() {
        registerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Until the service connects, licenseManager stays null. The device is then
                // treated as unregistered and goes through the serial-number step first.
                if(licenseManager == null || !licenseManager.isRegistered()) {
                    showConnectChoice();
                } else {
                    showChannelPicker();
                }
                return true;
            }
        });
        unregisterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showResetDialog();
                return true;
            }
        });
        advancedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Fragment fragment = new ServerSettingsFragment();
                Bundle args = new Bundle();

                args.putString("channel", channelUuid);
                fragment.setArguments(args);
                listener.showFragment(fragment);
                return true;
            }
        });
        // Sets the initial enabled state from the channel loaded just above.
        updateButtons();
    }

    private void showConnectChoice() {
        SerialNumberTask task = new SerialNumberTask(this, getService());
        task.setListener(new SerialNumberTask.ResultListener() {
            @Override
            public void onResult(int result) {
                // Only result 1 leads on to the channel picker; any other result ends the flow
                // with nothing changed.
                if(result == 1) {
                    showChannelPicker();
                }
            }
        });
        task.start();
    }

    private void showReconnectDialog() {
        LoginTask task = new LoginTask(this, getService(), channel);
        task.setListener(new LoginTask.ResultListener() {
            @Override
            public void onResult(int result) {
                if(result == 1) {
                    applyChannel();
                    updateButtons();
                    unlock();
                } else if(result == 2) {
                    showChannelPicker();
                }
            }
        });
        task.start();
    }

    private void showChannelPicker() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Removes any dialog already shown under the "dialog" tag, so that only one picker is
        // shown at a time.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        // Putting the transaction on the back stack lets Back dismiss the picker.
        transaction.addToBackStack(null);
        ServerRegisterDialog newFragment = new ServerRegisterDialog();
        newFragment.setListener(new ServerRegisterDialog.ServerRegisterListener() {
            @Override
            public void onCancelled(ServerRegisterDialog dialog) { }

            @Override
            public void onChannelSelected(ServerRegisterDialog dialog) {
                channel = dialog.getChannel();
                showReconnectDialog();
            }
        });
        Bundle args = new Bundle();

        // The picker starts from the current working channel passed as a parcelable.
        args.putParcelable("channel", channel);
        newFragment.setArguments(args);
        newFragment.show(transaction, "dialog");
    }

    private void showResetDialog() {
        LogoutTask task = new LogoutTask(this, getService());
        task.setListener(new LogoutTask.ResultListener() {
            @Override
            public void onResult(int result) {
                channel.resetRegistration();
                applyChannel();
                updateButtons();
                unlock();
            }
        });
        task.start();
    }

    private void updateButtons() {
        // Unregister is offered only for a serial channel that no longer needs registration.
        // Example: serial and registered disables register and enables unregister. A username
        // channel always gets register enabled and unregister disabled.
        boolean isSerialChannel = channel.getAuthType() == AuthType.SERIAL;

        if(!channel.needsRegistration() && isSerialChannel) {
            registerPref.setEnabled(false);
            unregisterPref.setEnabled(true);
        } else {
            registerPref.setEnabled(true);
            unregisterPref.setEnabled(false);
        }
    }

    public interface ServerRegisterDialogListener {
        void showFragment(Fragment fragment);
    }
}
