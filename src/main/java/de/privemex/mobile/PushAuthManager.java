/*
 * Logs this device in to the push server and later removes its push assignment. login posts the
 * serial, password and device serial as a form, adding a signed token when a device token is
 * stored. On success it gives the server's password to the channel and keeps a digest of the token
 * as the register token. deassignPush sends the device token, register token and serial as JSON to
 * the push URL.
 */
package de.privemex.mobile;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.privemex.mobile.activity.PriveMexTelegramsActivity;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import dto.DeassignRequest;
import dto.LoginResponse;
import dto.LoginResult;

import util.HashUtils;
import app.support2.JsonHttpClient;
import app.support2.StringUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class PushAuthManager {

	public static final String		TAG = PriveMexTelegramsActivity.class.getSimpleName();
	private PriveMexChannel channel;
	private AppSettings settings;
	private KeyStore keyStore;
	private static final SecureRandom nonceRandom = new SecureRandom();

	/**
	 * Builds "1-<seconds>-<nonce>-<signature>", where the signature is HashUtils.digest over the
	 * same prefix plus the serial and device token. Those two values are signed but not sent. For
	 * example, seconds 1000 and nonce 00A3 sign "1-1000-00A3-<serial>-<token>".
	 */
	private String createAuthToken() throws NoSuchAlgorithmException {

		// <version>-<timestamp>-<random>
		// <version>-<timestamp>-<random>-<serial>-<device-token>
		String timestamp = Long.toString((System.currentTimeMillis()/1000));
		String random = generateNonce();

		String serial = settings.getSerial();
		String deviceToken =settings.getDeviceToken();

		// Both values must be set. login calls this only when the device token is non-empty, so in
		// that path only an empty serial can throw.
		if (StringUtils.isEmpty(serial))
			throw new IllegalArgumentException("serial empty");
		if (StringUtils.isEmpty(deviceToken))
			throw new IllegalArgumentException("device token empty");

		String unsigned = "1" + "-" + timestamp + "-" + random;
		String signThis = "1" + "-" + timestamp + "-" + random + "-" + serial + "-" + deviceToken;

		String signed = HashUtils.digest(signThis);

		return unsigned + "-" + signed;
	}

	private String generateNonce()
	{
		// nextInt(0xFFFF) gives 0 to 65534, and %04X pads it to four upper-case hex digits, so 163
		// becomes "00A3".
		return String.format("%04X", nonceRandom.nextInt(0xFFFF));
	}

	public void login(String url, String password) throws  IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
	{
		// Without a device token the login goes out unsigned, and the register token later becomes
		// empty.
		String authtoken = StringUtils.isEmpty(settings.getDeviceToken()) ? null : createAuthToken();

		// phone_number carries AppInfo.deviceSerial, which AppInfo.init sets to an empty string.
		FormBody.Builder bodyBuilder = new FormBody.Builder()
				.add("serial", settings.getSerial())
				.add("password", password)
				.add("phone_number", AppInfo.deviceSerial);
		if (authtoken != null)
			bodyBuilder.add("token", authtoken);
		FormBody body = bodyBuilder.build();


		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();

		// Uses the verifying client built from keyStore. execute is synchronous, and Android
		// forbids network calls on the main thread, so this must run on a background thread.
		Response r = JsonHttpClient.createVerifyingClient(keyStore).newCall(request).execute();


        switch (r.code()){
            // 403 means the server rejected these credentials; any code other than 403 or 200 is
            // reported as an invalid answer.
            case 403:
                throw new IOException("Anmeldung mit diesen Daten unzul\u00e4ssig.");

            case 200:
                ObjectMapper om = new ObjectMapper();
                String body_str = r.body().string();

                LoginResponse res = om.readValue(body_str, LoginResponse.class);
                LoginResult result = res.getData();
                // A missing data block, or any result other than "ok", fails the login before the
                // password is stored.
                if (result == null)
                    throw new IOException("Keine/ung\u00fcltige Antwort");
                if (!result.getResult().equals("ok"))
                    throw new IOException("Fehler: " + result.getResult());

                channel.setPassword(result.getPassword());

				// deassignPush later sends this value back as the register token.
				settings.setRegisterToken(authtoken == null ? "" : HashUtils.digest(authtoken));
            break;
            default:
                throw new IOException("Keine/ung\u00fcltige Antwort");
		}
    }

    public void deassignPush () throws IOException {
        DeassignRequest request = new DeassignRequest().setDeviceToken(settings.getDeviceToken()).setRegisterToken(settings.getRegisterToken()).setSerial(settings.getSerial());

        JsonHttpClient
				.createClient(keyStore)
                .postJson(System.getProperty("privemex.pushUrl", AppInfo.pushUrl) + "/v1/push/deassign", request);
	}

	public PushAuthManager(PriveMexChannel channel, AppSettings settings, KeyStore keyStore) {
		// All three collaborators are required.
		if (channel == null || settings == null || keyStore == null)
			throw new IllegalArgumentException();

		this.channel = channel;
		this.settings = settings;
		this.keyStore = keyStore;
	}
}
