/*
 * Lists stored telegrams in a RecyclerView, newest first, capped at the number of visible
 * telegrams set in settings. When the service is bound, the store's contents are loaded and the
 * fragment subscribes to transport events. Events of kind 100 or 106 are posted as message 0 to a
 * main-looper handler, which inserts the alarm at the top and trims the tail. Tapping an entry
 * opens the details activity, and the context menu removes one or all entries from both the list
 * and the store. onStop unsubscribes, clears the list and unbinds, and the next bind reloads it
 * from the store.
 */
package de.privemex.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.EmptyViewController;

import de.privemex.mobile.AlarmEvent;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.ClientListener;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;
import de.privemex.mobile.activity.PriveMexTelegramDetails;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;

import model.AlarmInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class  TelegramsFragment extends PriveMexServiceFragment implements ClientListener {
    /**
     * Assigned in onActivityCreated, which runs before onStart binds the service, so the trimming
     * code can read it.
     */
    private AppSettings settings= null;
    /**
     * The same list given to the adapter, so every change here is paired with a matching notify
     * call.
     */
    protected ArrayList items= null;
    protected MessageAdapter adapter= null;
    private int position= 0;
    private RecyclerView recyclerView= null;
    private LinearLayoutManager layoutManager= null;
    private View emptyView= null;
    private EmptyViewController emptyViewController= null;

    // handler for sending UI update messages
    private Handler handler= new Handler(Looper.getMainLooper()) {
        // The handler is tied to the main looper, so whatever thread onEvent runs on, the list is
        // changed on the UI thread.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // isAtTop is evaluated before the insert, so the list only jumps to the new
                    // item if the user was already looking at the top.
                    addTelegram((AlarmInfo)message.obj, isAtTop());
                    break;
                default:
                    super.handleMessage(message);
            }
        }

    };

    /**
     * Insert first, then trim from the end: with a maximum of 50 and 50 items, the insert makes 51
     * and index 50 is removed.
     */
    private void addTelegram(AlarmInfo telegram, boolean toTop) {
        items.add(0, telegram);
        this.adapter.notifyItemInserted(0);
        int max= this.settings.getNumVisibleTelegrams();
        while (items.size() > max) {
            int last= items.size() -1;
            items.remove(last);
            adapter.notifyItemRemoved(last);
        }
        if (toTop) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Appends, but reports the range at position 0, which matches the appended positions only when
     * items was empty beforehand. onCreateView, onStop and onServiceUnbound each leave it empty
     * before a bind loads it. Trimming removes index max repeatedly: 60 items with a maximum of 50
     * gives ten removals at index 50, then one range notification.
     */
    private void addTelegrams(AlarmInfo[] telegrams, boolean toTop) {
        if (telegrams == null) return;

        items.addAll(Arrays.asList(telegrams));
        this.adapter.notifyItemRangeInserted(0, telegrams.length);
        int max= this.settings.getNumVisibleTelegrams();
        int diff = items.size() - max;
        if (diff > 0) {
            for (int i= 0; i < diff; i++) {
                items.remove(max);
            }
            adapter.notifyItemRangeRemoved(max, diff);
        }
        if (toTop) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void registerListener(PriveMexService service) {
        if (service != null) {
            service.getTransport().addListener(this);
        }
    }

    private void setupItemClickListener() {
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's tag holds its holder, and getAdapterPosition maps it to the
                // item's current index in items.
                MessageAdapter.MessageViewHolder vh= (MessageAdapter.MessageViewHolder)view.getTag();
                AlarmInfo telegram= (AlarmInfo)items.get(vh.getAdapterPosition());
                Intent intent = new Intent(TelegramsFragment.this.getActivity(), PriveMexTelegramDetails.class);
                // The details activity receives the telegram under this extra key, which requires
                // the AlarmInfo to be Parcelable.
                intent.putExtra("de.privemex.mobile.EXTRA_TELEGRAM", (Parcelable) telegram);
                startActivity(intent);
            }
        });
    }

    private boolean isAtTop() {
        // True only while position 0 is the first visible row.
        return (layoutManager.findFirstVisibleItemPosition() == 0);
    }

    /**
     * Loads without scrolling, since toTop is false.
     */
    private void loadTelegrams(PriveMexService service) {
        if (service != null) {
            AlarmInfo[] telegrams= service.getTelegramStore().toArray();
            addTelegrams(telegrams, false);
        }
    }

    private AlarmInfo removeItemAt(int position) {
        AlarmInfo item = (AlarmInfo) items.remove(position);
        adapter.notifyItemRemoved(position);
        return item;
    }

    private void unregisterListener(PriveMexService service) {
        if (service != null) {
            service.getTransport().removeListener(this);
        }
    }

    private void clearTelegramStore(PriveMexService service) {
        if (service != null) {
            service.getTelegramStore().clear();
        }
    }

    private void deleteTelegram(PriveMexService service, AlarmInfo telegram) {
        // Only PriveMexTelegram entries can be removed from the store; other AlarmInfo items are
        // only dropped from the list.
        if (service != null && telegram != null && telegram instanceof PriveMexTelegram) {
            service.getTelegramStore().remove((PriveMexTelegram) telegram);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both branches update the visible list before the store. true is returned for every item
        // id, including ones not handled here.
        AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.remove_current: {
                PriveMexService service= getService();
                // The position comes from the adapter, not from info, and is removed from the list
                // even when the store cannot remove it.
                AlarmInfo telegram= removeItemAt(adapter.getContextMenuPosition());
                deleteTelegram(service, telegram);
                break;
            }
            case R.id.remove_all: {
                clearItems();
                PriveMexService service= this.getService();
                clearTelegramStore(service);
                break;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered to take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_telegrams, container, false);

        // Set the adapter
        recyclerView= view.findViewById(R.id.recycler_view);
        // The layout manager is kept in a field because isAtTop queries it.
        layoutManager= new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = view.findViewById(R.id.emptyImageView);

        items= new ArrayList<AlarmInfo>();
        adapter= new MessageAdapter(this.getActivity(), R.layout.telegram_item_container_shape);
        // The adapter shares items, so later edits and notify calls act on what it displays.
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        emptyViewController= new EmptyViewController(getActivity());
        emptyViewController.attach(recyclerView, emptyView);

        // Long-pressing the recycler view then calls onCreateContextMenu.
        registerForContextMenu(recyclerView);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        bindToService(this.getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops listening before clearing items and unbinding; the next onStart reloads everything
        // from the store.
        unregisterListener(this.getService());
        clearItems();
        unbindFromService(this.getActivity());
    }

    @Override
    protected void onServiceBound() {
        // Loads existing telegrams before subscribing to new events.
        loadTelegrams(this.getService());
        registerListener(getService());
    }

    @Override
    protected void onServiceUnbound() {
        unregisterListener(this.getService());
        this.clearItems();
    }

    @Override
    public void onEvent(AlarmEvent event) {
        // Only kinds 100 and 106 are handled; any other kind is ignored.
        switch (event.getKind()) {
            case 100: // fall through
            case 106:
            {
                this.position= 0;
                // A null alarm throws on the calling thread before anything is posted to the
                // handler.
                if (event.getAlarm() == null) {
                    throw new IllegalArgumentException("telegram argument is null");
                }
                // Message 0 carries the alarm to handleMessage, which adds it on the main thread.
                Message message= handler.obtainMessage(0, event.getAlarm());
                message.sendToTarget();
                break;
            }
        }
    }

    public void clearItems() {
        this.items.clear();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.settings= AppSettings.getInstance(this.getActivity());
        setupItemClickListener();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is offered only when the first configured channel is of type MOBILEEVENT. This
        // reads index 0, so at least one channel must exist.
        if (settings.getChannels()[0].getType() == PriveMexChannel.ChannelType.MOBILEEVENT) {
            if (v.getId() == recyclerView.getId()) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.privemex_telegrams_context_menu, menu);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
