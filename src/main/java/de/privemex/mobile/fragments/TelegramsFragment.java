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
import de.privemex.mobile.activity.PriveMexTelegramDetailsActivity;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;

import data.AlarmInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows received telegrams newest first and caps the list at the number of visible telegrams set
 * in the settings.
 */
public class  TelegramsFragment extends PriveMexServiceFragment implements ClientListener {
    private AppSettings settings= null;
    protected ArrayList items= null;
    protected MessageAdapter adapter= null;
    private int position= 0;
    private RecyclerView recyclerView= null;
    private LinearLayoutManager layoutManager= null;
    private View emptyView= null;
    private EmptyViewController emptyViewController= null;

    // handler for sending UI update messages
    private Handler handler= new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // The scroll position is read when the message is handled, so the list follows
                    // a new telegram only if it was already at the top.
                    addTelegram((AlarmInfo)message.obj, isAtTop());
                    break;
                default:
                    super.handleMessage(message);
            }
        }

    };

    /**
     * Inserts at the top and then trims from the bottom. For example, a limit of 50 and 51 items
     * removes index 50.
     */
    private void addTelegram(AlarmInfo telegram, boolean toTop) {
        items.add(0, telegram);
        this.adapter.n(0);
        // If the limit is zero or less, the loop removes the telegram that was just added.
        int max= this.settings.getNumVisibleTelegrams();
        while (items.size() > max) {
            int id= items.size() -1;
            items.remove(id);
            adapter.s(id);
        }
        if (toTop) {
            recyclerView.j1(0);
        }
    }

    /**
     * Appends the whole batch and reports it as inserted at position 0; the items beyond max are
     * then dropped from the end.
     */
    private void addTelegrams(AlarmInfo[] telegrams, boolean toTop) {
        if (telegrams == null) return;

        items.addAll(Arrays.asList(telegrams));
        this.adapter.q(0, telegrams.length);
        int max= this.settings.getNumVisibleTelegrams();
        // For example, 70 items with a limit of 50 gives a diff of 20, so index 50 is removed
        // twenty times.
        int diff = items.size() - max;
        if (diff > 0) {
            for (int i= 0; i < diff; i++) {
                items.remove(max);
            }
            adapter.r(max, diff);
        }
        if (toTop) {
            recyclerView.j1(0);
        }
    }

    private void registerListener(PriveMexService service) {
        if (service != null) {
            service.getClient().addListener(this);
        }
    }

    private void setupItemClickListener() {
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageAdapter.MessageViewHolder vh= (MessageAdapter.MessageViewHolder)view.getTag();
                // Uses the holder's current position, so the click opens the telegram now shown in
                // that row.
                AlarmInfo telegram= (AlarmInfo)items.get(vh.j());
                Intent intent = new Intent(TelegramsFragment.this.x(), PriveMexTelegramDetailsActivity.class);
                intent.putExtra("de.privemex.mobile.EXTRA_TELEGRAM", (Parcelable) telegram);
                Z1(intent);
            }
        });
    }

    private boolean isAtTop() {
        return (layoutManager.Y1() == 0);
    }

    /**
     * Loads stored telegrams without scrolling, so the view keeps the user's position when the
     * service binds.
     */
    private void loadTelegrams(PriveMexService service) {
        if (service != null) {
            AlarmInfo[] telegrams= service.getTelegramStore().getTelegrams();
            addTelegrams(telegrams, false);
        }
    }

    private AlarmInfo removeItemAt(int position) {
        AlarmInfo item = (AlarmInfo) items.remove(position);
        adapter.s(position);
        return item;
    }

    private void unregisterListener(PriveMexService service) {
        if (service != null) {
            service.getClient().removeListener(this);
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
    public boolean C0(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.remove_current: {
                PriveMexService service= getService();
                // Removes the item from the list first and then uses the returned item to delete
                // it from the store.
                AlarmInfo telegram= removeItemAt(adapter.getContextMenuPosition());
                deleteTelegram(service, telegram);
                break;
            }
            case R.id.remove_all: {
                // The on-screen list is cleared even when there is no bound service to clear the
                // store.
                clearItems();
                PriveMexService service= this.getService();
                clearTelegramStore(service);
                break;
            }
        }
        return true;
    }

    @Override
    public void D0(Bundle savedInstanceState) {
        super.D0(savedInstanceState);
        W1(true);
    }

    @Override
    public View H0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_telegrams, container, false);

        // Set the adapter
        recyclerView= (RecyclerView)view.findViewById(R.id.recycler_view);
        layoutManager= new LinearLayoutManager(this.x());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = view.findViewById(R.id.emptyImageView);

        items= new ArrayList<AlarmInfo>();
        adapter= new MessageAdapter(this.x(), R.layout.telegram_item_container_shape);
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        emptyViewController= new EmptyViewController(x());
        emptyViewController.attach(recyclerView, emptyView);

        C1(recyclerView);
        return view;
    }

    @Override
    public void a1() {
        super.a1();
        bindToService(this.x());
    }

    @Override
    public void b1() {
        super.b1();
        // Unregisters before clearing so that no late event adds items after the list was emptied.
        unregisterListener(this.getService());
        clearItems();
        unbindFromService(this.x());
    }

    @Override
    protected void onServiceBound() {
        loadTelegrams(this.getService());
        // Loads the stored telegrams before registering, so a telegram arriving afterwards lands
        // on top of the loaded ones.
        registerListener(getService());
    }

    @Override
    protected void onServiceUnbound() {
        unregisterListener(this.getService());
        this.clearItems();
    }

    @Override
    public void onEvent(AlarmEvent event) {
        switch (event.getKind()) {
            // Both event kinds post the alarm to the main thread with message code 0.
            case 100: // fall through
            case 106:
            {
                this.position= 0;
                if (event.getAlarm() == null) {
                    // Rejects a null alarm here, on the calling thread, before anything is posted
                    // to the handler.
                    throw new IllegalArgumentException("telegram argument is null");
                }
                Message message= handler.obtainMessage(0, event.getAlarm());
                message.sendToTarget();
                break;
            }
        }
    }

    public void clearItems() {
        this.items.clear();
        this.adapter.l();
    }

    @Override
    public void x0(Bundle savedInstanceState) {
        super.x0(savedInstanceState);
        this.settings= AppSettings.getInstance(this.x());
        setupItemClickListener();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu is offered only when the first configured channel is of type
        // MOBILEEVENT, and this assumes at least one channel exists.
        if (settings.getChannels()[0].getType() == PriveMexChannel.ChannelType.MOBILEEVENT) {
            if (v.getId() == recyclerView.getId()) {
                MenuInflater inflater = x().getMenuInflater();
                inflater.inflate(R.menu.privemex_telegrams_context_menu, menu);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
