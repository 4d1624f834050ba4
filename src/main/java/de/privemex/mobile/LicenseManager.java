/*
 * Registers the device with a license server and tracks how recently that succeeded.
 * registerLicense() sends up to two HTTP requests. The first may return a serial directly;
 * otherwise a token comes back in the response or by push, and a second request passes that token
 * back to obtain a serial. A pushed token reaches TokenWaiter as a kind-120 event from
 * PushMessageHandler. Each successful run stores today's epoch day, which needsRenewal() and
 * isLicenseExpired() compare against 7 and 14 days.
 */
package de.privemex.mobile;

import de.privemex.mobile.service.PriveMexService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import support.ChannelPickerDialog;
import app.support2.JsonHttpClient;
import app.support2.StringUtils;
import app.support2.WaitSignal;

import api.LicenseRequest;
import api.LicenseResponse;

public class LicenseManager {

    private final PriveMexService service;
    private final PushMessageHandler pushReceiver;
    private final AppSettings settings;


    public static LicenseManager start(PriveMexService service, PushMessageHandler pushReceiver) {
        LicenseManager licenseManager = new LicenseManager(service, pushReceiver);
        licenseManager.init();
        return licenseManager;
    }

    /**
     * Counts whole UTC days since the Unix epoch by integer division; 1,641,600,000,000 ms gives
     * 19000.
     */
    private int todayEpochDay() {
        Date d = new Date();
        return (int)(d.getTime() / (1000L*60*60*24));
    }

    /**
     * Null arguments leave the matching request field unset. The server base URL can be overridden
     * with the privemex.licenseUrl system property.
     */
    private LicenseResponse requestLicense(String serial, String token, String deviceToken, String registerToken) throws IOException {

        LicenseRequest request = new LicenseRequest();
        request.setPackageVersion(Integer.toString(AppInfo.versionCode));
        request.setPhonemodel(AppInfo.deviceModel);
        request.setOsversion(AppInfo.androidVersion);

        request.setDeviceid(AppInfo.androidId); // android id

        if (serial != null) {
            request.setSerial(serial); // serial, if already registered
        }
        if (token != null) {
            request.setApntoken(token); // FCM token
        }
        if (registerToken != null) {
            request.setToken(registerToken);
        }
        if (deviceToken != null) {
            request.setDevicetoken(deviceToken);
        }

        JsonHttpClient client = JsonHttpClient.createClient(service.getKeyStore());
        return client.postForResult(System.getProperty("privemex.licenseUrl", AppInfo.licenseUrl) + "/v1/license/bmm/android", request, LicenseResponse.class);
    }


    /**
     * Empty stored values become null, so requestLicense() leaves those fields out. Returns 1
     * whenever it does not throw.
     */
    public int registerLicense() throws IOException, NoSuchAlgorithmException {

        String fcmToken = settings.getFcmToken();
        if (fcmToken.length() == 0) {
            fcmToken = null;
        }

        String serial = settings.getSerial();
        if (serial.length() == 0) {
            serial = null;
        }

        String deviceToken = settings.getDeviceToken();
        if (deviceToken.length() == 0) {
            deviceToken = null;
        }

        String message = null;
        String responseSerial = null;

        TokenWaiter tokenWaiter = new TokenWaiter();
        // Registered before the request so that a push token arriving while the request is in
        // flight is not missed; the finally block removes it on every path.
        pushReceiver.addListener(tokenWaiter);
        try {
            LicenseResponse response = requestLicense(serial, fcmToken, deviceToken,null);

            message = response.getToken();
            responseSerial = response.getSerial();

            // When the reply has neither a token nor a serial, the method waits up to 15 seconds
            // for the push. If no token arrives, the whole call fails with an IOException.
            if (message == null && responseSerial == null) {

                message = tokenWaiter.awaitToken(15000);
                if (message == null) {
                    throw new IOException("Konnte Token nicht empfangen.");
                }
            }
        } finally {
            pushReceiver.removeListener(tokenWaiter);
        }

        /*
            first call is to receive a token via FCM channel. if we received a new serial, then we
            already registered on backend. if we did not, we have to pass back the token.
         */
        if (responseSerial == null) {
            // Runs whenever no serial came back. The token is sent as registerToken, and its hash
            // is then stored as the device token next to the new serial.
            LicenseResponse regResponse = requestLicense(serial, fcmToken, deviceToken, message);
            serial = regResponse.getSerial();

            deviceToken = ChannelPickerDialog.hashToken(message);

            settings.setSerial(serial);
            settings.setDeviceToken(deviceToken);
        }

        // remember the day of the successful license contact
        settings.setLicenseContact(todayEpochDay());
        settings.saveSettings();

        int result = 1;
        return result;
    }

    class TokenWaiter implements ClientListener {

        private WaitSignal latch;
        private String token;

        public TokenWaiter() {
            this.latch = new WaitSignal(false);
            token = null;
        }

        /**
         * Returns the token that onEvent() has set by the time the wait ends; this is null if none
         * arrived or if the thread was interrupted.
         */
        public String awaitToken(long timeout) {
            try {
                latch.await(timeout);
                return token;
            } catch (InterruptedException ie) {
                return null;
            }
        }

        @Override
        public void onEvent(AlarmEvent event) {
            // Only kind 120 counts, which PushMessageHandler dispatches for a "token" push
            // message.
            if (event.getKind() == 120) {
                token = event.getMessage();
                latch.signal();
            }
        }
    }

    protected void init() { }

    public void stop() { }


    protected LicenseManager(PriveMexService service, PushMessageHandler pushReceiver) {
        this.service = service;
        this.pushReceiver = pushReceiver;
        this.settings = AppSettings.getInstance(service);
    }

    public boolean hasFcmToken() {
        return !StringUtils.isEmpty(settings.getFcmToken());
    }

    /**
     * True when the last contact is more than 14 days back. With contact day 100, today 115 gives
     * 100 < 101 and counts as expired, while today 114 does not.
     */
    public boolean isLicenseExpired() {
        return settings.getLicenseContact() < (todayEpochDay() - 14);
    }

    /**
     * Same comparison with 7 days, so renewal becomes due a week before expiry.
     */
    public boolean needsRenewal() {
        return settings.getLicenseContact() < (todayEpochDay() - 7);
    }

    /**
     * Requires a serial of exactly 10 characters and a non-empty device token. saveFcmToken()
     * clears the device token, so a token change makes this false.
     */
    public boolean isRegistered() {
        return (settings.getSerial().length() == 10) && (settings.getDeviceToken().length() != 0);
    }
}
