/*
 * Dialog fragment set up by its nested Builder; show() gives the builder to a new instance before
 * adding it to the fragment manager. onCreate starts a RingtoneLoader for the chosen types. When
 * the loader reports its title-to-Uri map, showSounds rebuilds the parallel titles and uris lists
 * and refreshes the adapter that onCreateDialog made. selected indexes both lists: a row tap plays
 * that sound and sets selected, and the positive button passes the selected row to the listener.
 * The player lives from onCreate until onDestroy.
 */
package ringtone;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dialog listing the sounds of the chosen types; a tap plays the sound, the positive button hands
 * its title and Uri to the listener.
 */
public class RingtonePicker extends DialogFragment {

    /**
     * Type code of the custom sounds; RingtoneLoader reads the same value.
     */
    static final int TYPE_CUSTOM = 3746;

    /**
     * Set directly by Builder.show before the fragment is shown, and never written to saved state.
     */
    private Builder builder;
    /**
     * titles and uris run in parallel: index i of one belongs to index i of the other, and both
     * match the adapter's rows.
     */
    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<Uri> uris = new ArrayList<Uri>();
    private ArrayAdapter<String> adapter;
    private RingtonePlayer player;
    /**
     * -1 means no row is chosen; the positive button then hands nothing on.
     */
    private int selected = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder is not kept across a re-creation; the picker then closes.
        if (builder == null) {
            dismissAllowingStateLoss();
            return;
        }
        player = new RingtonePlayer(getContext());
        // The callback hands the loaded map straight to showSounds; the builder's type list is
        // passed as the single argument.
        new RingtoneLoader(getContext(), new RingtoneLoader.Callback() {
            @Override
            public void onRingtonesLoaded(HashMap hashMap) {
                showSounds(hashMap);
            }
        }).execute(new ArrayList[] { builder.types });
    }

    private void showSounds(Map sounds) {
        titles.clear();
        uris.clear();
        // The default entry comes first, so when it is shown every loaded sound moves down one
        // position.
        if (builder.showDefault) {
            titles.add("Standard");
            uris.add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // TreeMap orders the rows by title in String's natural order, which is case-sensitive and
        // puts upper-case letters before lower-case ones.
        TreeMap sorted = new TreeMap(sounds);
        for (Object entry : sorted.entrySet()) {
            titles.add((String) ((Map.Entry) entry).getKey());
            uris.add((Uri) ((Map.Entry) entry).getValue());
        }
        // Finds the current sound by Uri equality. With no current Uri, or one not in the list, no
        // row is checked. Example: showDefault on and a current Uri equal to the default
        // notification Uri gives 0.
        selected = builder.currentUri == null ? -1 : uris.indexOf(builder.currentUri);
        // The map may arrive before onCreateDialog has built the adapter; onCreateDialog then
        // takes the already filled lists and selection itself.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(titles);
            adapter.notifyDataSetChanged();
            AlertDialog dialog = (AlertDialog) getDialog();
            // setSingleChoiceItems only used the selection known when the dialog was built, so
            // after a late load the row is checked here.
            if (dialog != null && selected >= 0) {
                dialog.getListView().setItemChecked(selected, true);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter gets a copy of titles, because adapter.clear would otherwise empty titles
        // itself just before addAll(titles) reads it.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>(titles));
        // builder can be null here after a re-creation, which is why it is checked; onCreate has
        // already asked for dismissal.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(builder == null ? null : builder.title)
                .setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row stays selected even if playing fails; failures are only logged.
                        selected = which;
                        try {
                            player.play(uris.get(which));
                        } catch (IOException | RuntimeException e) {
                            Log.w(RingtonePicker.class.getName(), "play: " + e.getMessage());
                        }
                    }
                });
        if (builder != null && builder.positiveVisible) {
            dialogBuilder.setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both lists are read at the same index, so the listener gets a title with its
                    // matching Uri.
                    if (selected >= 0 && builder.listener != null) {
                        builder.listener.onRingtoneChanged(titles.get(selected), uris.get(selected));
                    }
                }
            });
        }
        if (builder != null && builder.negativeVisible) {
            // With a null click listener, the negative button just closes the dialog.
            dialogBuilder.setNegativeButton(builder.cancelText, null);
        }
        return dialogBuilder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player is null when onCreate dismissed early.
        if (player != null) {
            player.close();
        }
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private String title;
        private Uri currentUri;
        private boolean showDefault;
        /**
         * Both buttons are shown unless turned off, with the texts OK and Abbrechen by default.
         */
        private boolean positiveVisible = true;
        private boolean negativeVisible = true;
        private String positiveText = "OK";
        private String cancelText = "Abbrechen";
        /**
         * Type codes to load; addRingtoneType keeps the list free of duplicates.
         */
        private final ArrayList<Integer> types = new ArrayList<Integer>();
        private RingtoneChangeListener listener;

        /**
         * The context is not kept.
         */
        public Builder(Context context, FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCurrentRingtoneUri(Uri uri) {
            this.currentUri = uri;
            return this;
        }

        /**
         * Adds a "Standard" entry for the system's default sound at the top of the list.
         */
        public Builder setShowDefaultButton(boolean show) {
            this.showDefault = show;
            return this;
        }

        public Builder setDefaultButtonPositiveVisibility(boolean visible) {
            this.positiveVisible = visible;
            return this;
        }

        public Builder setDefaultButtonNegativeVisibility(boolean visible) {
            this.negativeVisible = visible;
            return this;
        }

        public Builder setPositiveButtonText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setCancelButtonText(String text) {
            this.cancelText = text;
            return this;
        }

        /**
         * Sounds of the app, title to Uri, listed beside the system's sounds.
         */
        public void addCustomSounds(Map sounds) {
            // The map goes into the static state of RingtoneUtils, shared by every picker, and
            // replaces any custom sounds set earlier.
            RingtoneUtils.setCustomSounds(sounds);
            addRingtoneType(TYPE_CUSTOM);
        }

        /**
         * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
         */
        public void addRingtoneType(int type) {
            if (!types.contains(type)) {
                types.add(type);
            }
        }

        public void setListener(RingtoneChangeListener listener) {
            this.listener = listener;
        }

        public void show() {
            RingtonePicker picker = new RingtonePicker();
            // The new fragment holds a reference to this builder, so changes made to the builder
            // afterwards also reach a picker that is already shown.
            picker.builder = this;
            picker.show(fragmentManager, RingtonePicker.class.getSimpleName());
        }
    }
}
