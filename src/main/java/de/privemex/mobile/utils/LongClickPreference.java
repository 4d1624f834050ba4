package de.privemex.mobile.utils;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Preference row that opens a context menu on a long press; the listener fills the menu and
 * learns which row was pressed.
 */
public class LongClickPreference extends Preference {

    /**
     * May stay null; the row then opens no context menu.
     */
    private LongClickListener longClickListener;

    public LongClickPreference(Context context) {
        super(context);
    }

    public void setLongClickListener(LongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Rows are recycled, so the menu listener is set again on every bind.
        holder.itemView.setOnCreateContextMenuListener(longClickListener == null ? null : new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Only reached when a listener was set at bind time; a null listener clears the
                // view's menu listener instead, so a recycled row keeps no menu from an earlier
                // row.
                longClickListener.onCreateContextMenu(menu, v, menuInfo, LongClickPreference.this);
            }
        });
    }

    public interface LongClickListener {
        void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, LongClickPreference source);
    }
}
