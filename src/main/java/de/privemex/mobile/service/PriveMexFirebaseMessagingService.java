/*
 * Hands push messages and FCM token updates to the PushMessageHandler of the running
 * PriveMexService. When a message arrives and no service instance is registered, it starts the
 * service. It then blocks, polling every 500 ms, until PriveMexService.onCreate has called
 * setInstance. Token updates never start the service.
 */
package de.privemex.mobile.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.privemex.mobile.AlarmMarker;
import de.privemex.mobile.MessageParser;
import de.privemex.mobile.PushMessageHandler;

/**
 * Receives push messages and token updates and forwards them to the running PriveMexService.
 */
public class PriveMexFirebaseMessagingService extends FirebaseMessagingService {

    private MessageParser helper = new MessageParser();

    private AlarmMarker[] listeners = new AlarmMarker[0];

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PriveMexService service = PriveMexService.getInstance();
        if (service == null) {
            // start sends the "startForeground" action, so the service runs onCreate and then
            // onStartCommand.
            PriveMexService.start(this);

            // wait until the started service has registered its instance
            while (true) {
                service = PriveMexService.getInstance();
                if (service != null)
                    break;
                try {
                    // An interruption is ignored, and polling continues until an instance is
                    // registered.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
            }
        }

        PushMessageHandler handler = service.getMessageHandler();
        // A service that has no handler drops the message.
        if (handler != null) {
            handler.handleRemoteMessage(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Unlike onMessageReceived, this does not start the service, so a token that arrives while
        // no instance exists is not passed on here.
        PriveMexService service = PriveMexService.getInstance();
        if (service != null) {
            PushMessageHandler handler = service.getMessageHandler();
            if (handler != null)
                handler.saveFcmToken(token);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
