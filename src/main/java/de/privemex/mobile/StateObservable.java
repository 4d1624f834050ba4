/*
 * Tracks the latest FormsResponse seen by a TelegramClient and tells observers when it changes.
 * create builds the object and subscribes it to the client. Events of kind 107 carry a new state,
 * and kind 105 clears the state unless it directly follows a 107. Kinds 2 and 3 only update
 * lastState. Observers are called with id 107, from setState.
 */
package de.privemex.mobile;

import de.privemex.mobile.service.PriveMexService;

import dto.FormsResponse;

import app.support2.ArrayUtils;

public class StateObservable {
	public static final String	TAG = StatusTracker.class.getSimpleName();
	private TelegramClient client;
	/**
	 * Kind of the last handled event, or -1 before any event. Only the kind 105 rule reads it.
	 */
	private int lastState = -1;
	private StateObserver[] observers = new StateObserver[0];
	private FormsResponse state;

	public static StateObservable create(PriveMexService service, TelegramClient client)
	{
		StateObservable stateObservable = new StateObservable(service, client);
		stateObservable.subscribe();
		return stateObservable;
	}

	public void addObserver(StateObserver o)
	{
		observers = ArrayUtils.append(observers, o);
	}

	public void onStart(){}

	public void shutdown(){}

    public FormsResponse getState()
    {
        return state;
    }

	protected void notifyObservers(int state)
	{
		for (StateObserver observer: observers)
			observer.onStateChanged(this, state);
	}

	protected void subscribe()
	{
		client.addListener(new ClientListener() {
			@Override
			public void onEvent(AlarmEvent event)
			{
				switch(event.getKind()) {
					case 2:
						lastState = 2;
						break;

					case 3:
						lastState = 3;
						break;

					case 107:
						setState((FormsResponse)event.getAlarm());
						lastState = 107;
						break;

					case 105:
						// A 105 right after a 107 keeps the state that was just set.
						if (lastState != 107)
                            setState(null);
						lastState = 105;
                        break;
				}
			}
		});
	}


    public void setState(final FormsResponse fr)
    {
        // Notifies only on a real change by equals: null to a value, a value to null, or a value
        // to an unequal value. Setting the same or an equal response, or null twice, stays silent.
        if ((this.state == null && fr != null) || (this.state != null && !this.state.equals(fr))) {
            this.state = fr;
            notifyObservers(107);
        }
    }

	/**
	 * service is checked but not stored. Only create also calls subscribe, so an instance built
	 * here without subscribe receives no events.
	 */
	protected StateObservable(PriveMexService service, TelegramClient client) {
		if (service == null || client == null)
			throw new IllegalArgumentException("arguments may not be null");

		this.client = client;
	}

    public interface StateObserver {

        void onStateChanged(StateObservable source, int id);
    }
}
