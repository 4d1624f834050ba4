/*
 * Binds a list of alarm items, telegrams and weather warnings, to RecyclerView rows through
 * ListAdapter, which diffs each submitted list on a background thread using DiffCallback. Each
 * row's holder picks text, time and icon by the item's runtime type, and for telegrams also by the
 * display mode bits in the shared AppSettings. Clicks go to one listener set by the owner, and the
 * position of the row that last opened a context menu is kept for later lookup.
 */
package de.privemex.mobile.fragments;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import model.AlarmInfo;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.PriveMexWeatherWarning;

import java.text.SimpleDateFormat;

public class MessageAdapter extends ListAdapter {
    /**
     * Day and month without a year, then 24-hour time; e.g. 5 March at 14:07 becomes "05.03.
     * 14:07". Shared by all holders.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM. HH:mm");

    /**
     * Items match only when they are the same object, and a matched item is redrawn only when its
     * timestamp changed.
     */
    public static class DiffCallback extends DiffUtil.ItemCallback {

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return sameTimestamp((AlarmInfo) oldItem, (AlarmInfo) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return isSameReference((AlarmInfo) oldItem, (AlarmInfo) newItem);
        }

        /**
         * Compares timestamps of two items of the same kind; a telegram paired with a warning, or
         * any other pair, counts as changed and is rebound.
         */
        public boolean sameTimestamp(AlarmInfo oldItem, AlarmInfo newItem) {
            if (oldItem instanceof PriveMexTelegram && newItem instanceof PriveMexTelegram) {
                PriveMexTelegram oldTelegram = (PriveMexTelegram) oldItem;
                PriveMexTelegram newTelegram = (PriveMexTelegram) newItem;
                return oldTelegram.getTimestamp() == newTelegram.getTimestamp();
            } else if (oldItem instanceof PriveMexWeatherWarning && newItem instanceof PriveMexWeatherWarning) {
                PriveMexWeatherWarning oldWarning = (PriveMexWeatherWarning) oldItem;
                PriveMexWeatherWarning newWarning = (PriveMexWeatherWarning) newItem;
                return oldWarning.getUtcTimestamp() == newWarning.getUtcTimestamp();
            }
            return false;
        }

        /**
         * Identity, not equality: an equal copy of an item is treated as a removal plus an
         * insertion.
         */
        public boolean isSameReference(AlarmInfo oldItem, AlarmInfo newItem) {
            return oldItem == newItem;
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        TextView firstLine;
        TextView secondLine;
        TextView timeLine;
        ImageView icon;
        View leftBar;

        /**
         * The click listener is read from the adapter when the holder is created, so
         * setOnItemClickListener must come before the first rows are built; holders that already
         * exist keep the old listener.
         */
        public MessageViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.left_icon);
            firstLine = view.findViewById(R.id.firstLineTextView);
            timeLine = view.findViewById(R.id.timeTextView);
            secondLine = view.findViewById(R.id.secondLineTextView);
            leftBar = view.findViewById(R.id.left_bar_view);

            // The tag lets the shared click listener find this holder from the clicked view.
            view.setTag(this);
            view.setOnClickListener(itemClickListener);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
            // Recorded before forwarding, so a menu selection handler can read it through
            // getContextMenuPosition; it keeps its value until another menu opens.
            contextMenuPosition = getAdapterPosition();

            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(contextMenu, view, contextMenuInfo);
            }
        }

        public void bindTelegram(PriveMexTelegram telegram) {
            if (telegram == null) {
                return;
            }

            // Bit 1 selects the short text, bit 2 the long text
            int mode = settings.getShowMode();
            // Bit 1 wins when both are set, so mode 3 shows the short texts. With neither bit set,
            // the texts left from the holder's previous item stay.
            if ((mode & 1) > 0) {
                this.firstLine.setText(PriveMexTelegram.resolveShortDescription(telegram));
                this.secondLine.setText(PriveMexTelegram.formatShortDetail(telegram));
            } else if ((mode & 2) > 0) {
                this.firstLine.setText(PriveMexTelegram.resolveLongDescription(telegram));
                this.secondLine.setText(PriveMexTelegram.formatDetail(telegram));
            }

            this.firstLine.setVisibility(View.VISIBLE);

            this.timeLine.setText(dateFormat.format(telegram.getDate()));
            this.timeLine.setVisibility(View.VISIBLE);

            // Resetting to 0 clears any bar background left from a recycled row.
            this.leftBar.setBackgroundResource(0);

            // Types 1 and 5 share one icon pair chosen by isSiren; types 2 and 3 each have their
            // own icon.
            switch (telegram.getType()) {
                case 1:
                case 5:
                    if (telegram.isSiren()) {
                        this.icon.setImageResource(R.drawable.s);
                    } else {
                        this.icon.setImageResource(R.drawable.fuenf);
                    }
                    break;
                case 2:
                    this.icon.setImageResource(R.drawable.f);
                    break;
                case 3:
                    this.icon.setImageResource(R.drawable.d);
                    break;
                // Unknown types get no icon and return before the second line is made visible, so
                // it keeps its earlier visibility.
                default:
                    this.icon.setImageDrawable(null);
                    return;
            }

            this.secondLine.setVisibility(View.VISIBLE);
        }

        /**
         * Warnings always get the cloud icon and leave the visibility of the first and second
         * lines as it was.
         */
        public void bindWarning(PriveMexWeatherWarning warning) {
            if (warning == null) {
                return;
            }

            this.firstLine.setText(warning.getTitle());
            this.secondLine.setText(warning.getDescription());

            this.timeLine.setText(dateFormat.format(warning.getUtcTimestamp()));
            this.timeLine.setVisibility(View.VISIBLE);

            this.icon.setImageResource(R.drawable.cloud);
            this.leftBar.setBackgroundResource(0);
        }
    }

    /**
     * Static and reassigned by every new adapter, so all holders read the settings of the most
     * recently passed context.
     */
    private static AppSettings settings;

    private LayoutInflater inflater;
    private int itemLayout;

    private View.OnClickListener itemClickListener;
    private View.OnCreateContextMenuListener contextMenuListener;
    /**
     * -1 until a row opens a context menu.
     */
    private int contextMenuPosition = -1;

    protected MessageAdapter(Context context, int itemLayout) {
        super(new DiffCallback());

        this.inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;

        settings = AppSettings.getInstance(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MessageViewHolder) holder, position);
    }

    /**
     * Dispatches on the item's runtime type; an item of any other type leaves the recycled holder
     * showing its previous content.
     */
    public void bindItem(MessageViewHolder holder, int index) {
        AlarmInfo item = (AlarmInfo) getItem(index);
        if (item instanceof PriveMexTelegram) {
            holder.bindTelegram((PriveMexTelegram) item);
        } else if (item instanceof PriveMexWeatherWarning) {
            holder.bindWarning((PriveMexWeatherWarning) item);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated from the layout id passed to the constructor, so that layout must contain every
        // view id the holder looks up.
        View view = inflater.inflate(this.itemLayout, viewGroup, false);
        return new MessageViewHolder(view);
    }

    /**
     * Shows the given list; the owner changes it in place and reports each change to the adapter.
     */
    public void setItems(java.util.List items) {
        submitList(items);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public int getContextMenuPosition() {
        return contextMenuPosition;
    }
}
