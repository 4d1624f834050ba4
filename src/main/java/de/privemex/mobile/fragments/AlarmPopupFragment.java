/*
 * Shows pending popup telegrams in a list above a grid of response-status buttons, using the
 * service bound through the base fragment. setupListView runs in onActivityCreated, before onStart
 * binds, so the adapter and list view exist by the time onServiceBound builds the buttons from the
 * tracker's status report and copies the service's popup queue into the list. The fragment then
 * subscribes to that queue, and later additions are routed onto the main thread and inserted at
 * the top. A status button or list row broadcasts a telegram to be shown and finishes the
 * activity. onStop removes the buttons, list, queue listener and binding in turn.
 */
package de.privemex.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.privemex.mobile.PriveMexPopupTelegram;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.BroadcastIntents;
import de.privemex.mobile.R;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.Response;
import de.privemex.mobile.StatusTracker;
import de.privemex.mobile.service.PriveMexService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import data.StatusList;
import model.ResponseStatus;

import crashreport.Log2;

import app.support2.ChangeListener;
import app.support2.ObservableList;

public class AlarmPopupFragment extends PriveMexServiceFragment implements ChangeListener {
    /**
     * Zero-length template handed to toArray, shared so that no new empty array is built on each
     * call.
     */
    private static final PriveMexPopupTelegram[] EMPTY_TELEGRAMS= new PriveMexPopupTelegram[0];
    AlarmPopupAdapter adapter= null;
    /**
     * Two-digit day, month and year, then 24-hour time. It is only used from createListItem, which
     * runs only in the main-thread branches of addTelegram and addTelegrams.
     */
    SimpleDateFormat timeFormat= new SimpleDateFormat("dd.MM.yy HH:mm");
    ListView listView= null;
    private ObservableList telegramList;
    private AppSettings settings;
    /**
     * Set by dismissPopup just before the activity is finished, and read through isFinished.
     */
    private boolean finished= false;

    /**
     * The items field is the same list handed to ArrayAdapter, so code that edits items directly
     * must call notifyDataSetChanged itself, as addTelegrams does.
     */
    private class AlarmPopupAdapter extends ArrayAdapter {
        private final ArrayList items;
        private final LayoutInflater inflater;
        private final int layoutRes;

        public AlarmPopupAdapter(Context context, int layoutResourceId) {
            this(context, layoutResourceId, new ArrayList<AlarmPopupFragmentListItem>());
        }

        /**
         * Returns the backing list itself, so callers see and change exactly what the adapter
         * displays.
         */
        public ArrayList getItems() {
            return this.items;
        }

        public AlarmPopupAdapter(Context context, int layoutResourceId, ArrayList list) {
            super(context, layoutResourceId, list);
            this.items= list;
            this.inflater = LayoutInflater.from(context);
            this.layoutRes = layoutResourceId;
        }

        /**
         * Cached on the row's tag, so each inflated row looks up its three text views only once.
         */
        class ViewHolder {
            TextView timeText;
            TextView line1Text;
            TextView line2Text;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(layoutRes, null);
            }

            // A recycled row already carries its holder; a freshly inflated one has no tag yet and
            // gets a holder below.
            holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.timeText = view.findViewById(R.id.text1);
                holder.line1Text = view.findViewById(R.id.text2);
                holder.line2Text = view.findViewById(R.id.text3);
                view.setTag(holder);
            }

            AlarmPopupFragmentListItem item = (AlarmPopupFragmentListItem)items.get(position);
            if (item != null) {
                holder.timeText.setText(item.dateText);
                holder.line1Text.setText(item.line1);
                holder.line2Text.setText(item.line2);
            } else {
                // A null entry only hides the time text; the two detail lines keep whatever the
                // view showed before.
                holder.timeText.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Four statuses make a 2x2 grid; any other count uses three per row, e.g. five statuses give a
     * row of three and a row of two.
     */
    private int getColumnCount(int statusCount) {
        if (statusCount == 4) return 2;
        return 3;
    }

    private AlarmPopupFragmentListItem createListItem(PriveMexPopupTelegram telegram) {
        // Bit 1 of the show mode is tested first, so a mode of 3 takes the short form. If neither
        // bit 1 nor bit 2 is set, line1 and line2 are left unassigned.
        int showMode= settings.getShowMode();

        // receive accompanying telegram data
        PriveMexTelegram data= telegram.getTelegram();

        AlarmPopupFragmentListItem item= new AlarmPopupFragmentListItem();

        item.timestamp= data.getTimestamp();
        item.dateText= timeFormat.format(data.getDate());
        if ((showMode & 1) > 0) {
            // display location plus description
            item.line1 = PriveMexTelegram.resolveShortDescription(data);
            item.line2= PriveMexTelegram.formatShortDetail(data);
        }
        else if ((showMode & 2) > 0) {
            // display capcode plus description
            item.line1 = PriveMexTelegram.resolveLongDescription(data);
            item.line2= PriveMexTelegram.formatDetail(data);
        }
        // Kept so that a click on the row, or on a status button, can broadcast the original
        // telegram.
        item.popupTelegram= telegram;
        return item;
    }

    /**
     * Each guard returns early and leaves the table empty when the service, tracker, report or
     * status array is missing.
     */
    private void addStatusButtons(PriveMexService service, TableLayout layout) {
        if (service == null || layout == null) return;

        final StatusTracker tracker= service.getStatusTracker();
        if (tracker == null) return;

        StatusList statusList= tracker.getStatusReport();
        if (statusList == null) return;

        ResponseStatus[] statuses= statusList.getStatuses();
        if (statuses == null) return;

        TableRow row= null;
        int cols= getColumnCount(statuses.length);
        for (int i= 0; i < statuses.length; i++) {
            // create row
            if (i % cols == 0) {
                // A new row starts at every multiple of cols, so row is always set before the
                // first button is added: with five statuses and three columns, i = 0 and i = 3
                // open rows.
                row = new TableRow(layout.getContext());
                layout.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // add button to row
            TableRow.LayoutParams params= new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            params.setMargins(1, 1, 1, 1);
            // The weight of 1 in the params above makes the buttons share each row's width
            // equally.
            Button button = new Button(row.getContext());
            button.setText(statuses[i].getDescription());
            button.setTag(statuses[i]);
            button.setBackgroundColor(statuses[i].getColor());
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The response gets the current time in whole seconds and an empty text.
                    ResponseStatus status= (ResponseStatus)v.getTag();
                    Response response= new Response(System.currentTimeMillis() / 1000, "",  status);
                    tracker.updateResponse(response);

                    // activate current telegram
                    ArrayList adapterItems = adapter.getItems();
                    // Index 0 is the newest item, because every insert goes to the top. With an
                    // empty list only the response is recorded before the popup closes.
                    if (adapterItems.size() > 0) {
                        AlarmPopupFragmentListItem item = (AlarmPopupFragmentListItem) adapterItems.get(0);
                        openTelegram(item.popupTelegram);
                    }
                    dismissPopup();
                }
            });
            row.addView(button);
        }
    }

    /**
     * onStop clears the table, so the next onServiceBound rebuilds the buttons without leaving old
     * rows behind.
     */
    private void clearStatusButtons(TableLayout layout) {
        if (layout == null) return;

        layout.removeAllViews();
    }

    private void setupListView() {
        // getView() must already be non-null here, which is why this runs from onActivityCreated
        // rather than onCreateView.
        View root = this.getView();
        adapter= new AlarmPopupAdapter(this.getActivity(), R.layout.popup_window_item);
        listView= root.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                ArrayList adapterItems = adapter.getItems();
                // Guards against a position beyond the list, for example after clearList; the
                // popup is dismissed either way.
                if (adapterItems.size() > position) {
                    AlarmPopupFragmentListItem item = (AlarmPopupFragmentListItem) adapterItems.get(position);
                    openTelegram(item.popupTelegram);
                }
                dismissPopup();
            }
        });
    }

    private void dismissPopup() {
        this.finished= true;
        this.getActivity().finish();
    }

    /**
     * Each telegram in the snapshot is inserted at index 0, so the order is reversed on screen: a
     * queue [a, b, c] is shown as c, b, a.
     */
    private void addPendingTelegrams(PriveMexService service) {
        if (service != null) {
            this.telegramList = service.getAlarmPlayer().getPopupQueue();
            if (this.telegramList != null) {
                this.telegramList.lockList();
                try {
                    Log2.log(Log2.POPUP, " # onStart() addTelegrams");
                    PriveMexPopupTelegram[] currentList = (PriveMexPopupTelegram[]) this.telegramList.toArray(EMPTY_TELEGRAMS);
                    // add current list of telegrams
                    addTelegrams(currentList);

                    // listen to changes in the stack list
                    this.telegramList.addListener(this);
                } finally {
                    // The lock spans both the snapshot and the listener registration, and
                    // releasing it in finally keeps it from staying held if either step throws.
                    this.telegramList.unlockList();
                }
            }
        }
    }

    private void openTelegram(PriveMexPopupTelegram popupTelegram) {
        // The telegram is broadcast to be shown on its own.
        BroadcastIntents.sendShowTelegram(this.getContext(), popupTelegram.getTelegram(),0);
    }

    private void unregisterTelegramListener() {
        if (this.telegramList != null) {
            this.telegramList.removeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Settings are read here because createListItem needs the show mode whenever telegrams
        // arrive.
        this.settings = AppSettings.getInstance(this.getContext());
        return inflater.inflate(R.layout.fragment_alarm_popup, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding completes asynchronously; the buttons and telegrams are only added later in
        // onServiceBound.
        bindToService(this.getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Teardown mirrors onServiceBound: buttons and list entries are dropped and the queue
        // listener is removed before unbinding, so a restart rebuilds everything from the service.
        TableLayout table = this.getView().findViewById(R.id.status_layout);
        clearStatusButtons(table);
        this.clearList();
        this.unregisterTelegramListener();
        unbindFromService(this.getActivity());
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // add buttons
        TableLayout table= this.getView().findViewById(R.id.status_layout);
        // Status buttons are built before the queue is read. Both steps use getService(), which
        // the connection has just set.
        addStatusButtons(this.getService(), table);
        addPendingTelegrams(this.getService());
    }

    /**
     * Off the main thread, the telegram is wrapped in a task posted with runOnUiThread. That task
     * calls this method again on the main thread, which then takes the first branch.
     */
    public void addTelegram(PriveMexPopupTelegram telegram) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log2.log(Log2.POPUP, " # Alarmpopup adding " + telegram.getTelegram().getAddress());
            // adapter.insert refreshes the list by itself, unlike the direct list edits in
            // addTelegrams.
            adapter.insert(createListItem(telegram), 0);
            listView.setSelection(0);
        } else {
            AddTelegramTask task = new AddTelegramTask(telegram);
            this.getActivity().runOnUiThread(task);
        }
    }

    /**
     * The same thread hand-off as addTelegram, but for a whole array, followed by a single
     * notifyDataSetChanged.
     */
    public void addTelegrams(PriveMexPopupTelegram[] telegrams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // add elements to beginning of list
            ArrayList list = adapter.getItems();
            for (PriveMexPopupTelegram t : telegrams) {
                Log2.log(Log2.POPUP, " # Alarmpopup adding " + t.getTelegram().getAddress());
                list.add(0, createListItem(t));
            }
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        } else {
            AddTelegramsTask task = new AddTelegramsTask(telegrams);
            this.getActivity().runOnUiThread(task);
        }
    }

    public void clearList() {
        // Goes through the adapter, so the list view is refreshed as well.
        adapter.clear();
    }

    /**
     * The argument is cast to PriveMexPopupTelegram before the event type is checked.
     */
    @Override
    public void onChanged(ObservableList list, int type, Object argument) {
        handleListEvent(list, type, (PriveMexPopupTelegram) argument);
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Runs on the UI thread, where addTelegram takes its direct branch, so the same telegram is
     * logged both here and there.
     */
    private class AddTelegramTask implements Runnable {
        private final PriveMexPopupTelegram telegram;

        public AddTelegramTask(PriveMexPopupTelegram telegram) {
            this.telegram= telegram;
        }

        @Override
        public void run() {
            Log2.log(Log2.POPUP, " # Alarmpopup adding " + telegram.getTelegram().getAddress());
            addTelegram(telegram);
        }
    }

    private class AddTelegramsTask implements Runnable {
        private final PriveMexPopupTelegram[] telegrams;

        public AddTelegramsTask(PriveMexPopupTelegram[] telegrams) {
            this.telegrams= telegrams;
        }

        @Override
        public void run() {
            Log2.log(Log2.POPUP, " # Alarmpopup adding " + telegrams.length + " telegrams.");
            addTelegrams(telegrams);
        }
    }

    public void handleListEvent(ObservableList list, int type, PriveMexPopupTelegram telegram) {
        // Only event type 1 adds a telegram; every other type is ignored.
        switch (type) {
            case 1: {
                Log2.log(Log2.POPUP, " # handleListEvent() addTelegrams");
                addTelegram(telegram);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before onStart, so the adapter and list view exist before any service callback
        // tries to add telegrams.
        setupListView();
    }
}
