/*
 * Turns Firebase push data messages into events for registered ClientListener objects. A "token"
 * action is passed on as a kind-120 event. An "encr1" action is decrypted with the first channel's
 * key and handed to MessageParser, which calls back onAlarmEvent() so that parsed alarms are
 * dispatched as kind 100 or 106. The class also fetches the current FCM token and stores any
 * change in AppSettings, resetting registration data so the license is registered again.
 */
package de.privemex.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.support2.ArrayUtils;
import app.support2.ByteReader;
import app.support2.AesCrypto;
import app.support2.StringUtils;
import crashreport.Log2;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import model.AlarmInfo;

public class PushMessageHandler implements AlarmListener {

	public static final String TAG = "o";

	private ClientListener[] listeners = new ClientListener[] { };
	private Context context;

	private MessageParser contentHandler = new MessageParser();

	private ConnectionStats stats = null;

	public static PushMessageHandler create(Context context, ConnectionStats stats) {
		return new PushMessageHandler(context, stats);
	}

	protected PushMessageHandler(Context context, ConnectionStats stats) {

		if (context == null || stats == null) {
			throw new IllegalArgumentException("arguments may not be null");
		}

		this.context = context;
		this.stats = stats;

		// Routes parser results back into onAlarmEvent().
		contentHandler.setListener(this);
	}	

	private String decryptPayload (String format, String hexData, char[] password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Only format "1" is handled. Any other format throws, and the caller's catch drops the
		// message.
		if (!format.equals("1")) throw new UnsupportedEncodingException();

		byte[] bytes = AesCrypto.hexToBytes(hexData);
		ByteReader stream = new ByteReader(bytes);

		// read and ignore 2-byte header
		stream.readByte();
		stream.readByte();

		// After the 2-byte header come a 16-byte salt, a 16-byte IV and then the ciphertext, so
		// the ciphertext starts at byte 34, which is after 68 hex characters.
		byte[] salt = stream.readBytes(16);
		byte[] initializationVector = stream.readBytes(16);
		byte[] encrypted = stream.readRemaining();

		IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// PBKDF2 with HMAC-SHA1, 1000 iterations and a 128-bit output gives the AES key; the
		// sender must derive it with the same parameters.
		SecretKey key = new SecretKeySpec(factory.generateSecret(new PBEKeySpec(password,salt,1000,128)).getEncoded(), "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

		// A wrong key or damaged data typically fails here with BadPaddingException.
		byte[] decrypted = cipher.doFinal(encrypted);

		return new String(decrypted, StandardCharsets.UTF_8);
	}

	/**
	 * Returns null when there are no settings or no channel, in which case handleRemoteMessage()
	 * drops the encrypted message without logging it.
	 */
	private String getChannelKey(AppSettings settings) {
		if (settings != null) {
			PriveMexChannel channel = settings.getFirstChannel();
			if (channel != null) {
				return channel.getEncryptionKey();
			}
		}
		return null;
	}

	public void handleRemoteMessage(RemoteMessage message) {
		Map<String,String> data = message.getData();

		if (data.size() > 0) {
			for (Map.Entry<String,String> entry : data.entrySet()) {
				// Every key and value is written to the push log, including the raw hex payload.
				Log2.log(Log2.PUSH, "! "+entry.getKey()+": "+entry.getValue());
			}
		} else {
			Log2.log(Log2.PUSH, "! (data empty)");
		}

		// {ction=encr1, bmt=1, bmd= HEX }
		if (data.containsKey("ction")) {
			String action = data.get("ction").toString();

			// Any other action value is ignored.
			switch (action) {
				case "token": {
					// #token = {ction=token, token=..}
					if (data.containsKey("token")) {
						// Kind 120 is the event LicenseManager's TokenWaiter waits for.
						dispatch(new AlarmEvent(this, 120, data.get("token").toString()));
					}
					break;
				}

				case "encr1": {
					if (data.containsKey("bmt") && data.containsKey("bmd")) {
						AppSettings settings = AppSettings.getInstance(context);
						String key = getChannelKey(settings);
						if (key != null) {
							try {
								String cleartext = decryptPayload(
										data.get("bmt").toString(),
										data.get("bmd").toString(),
										key.toCharArray());

								// Only the length is logged: the cleartext of the message stays out of the log.
								Log2.log(Log2.PUSH, "!! "+cleartext.length()+" Zeichen entschl\u00fcsselt");

								// Parsed alarms reach the listeners through onAlarmEvent().
								contentHandler.parse(cleartext);

							} catch (Exception e) {
								// Any failure in decryption or parsing is logged, and the message
								// is dropped.
								Log.e(TAG, "Error decoding message: " + e.getMessage());
							}
						}
					}
					break;
				}
			}
		}
	}


	public void addListener(ClientListener listener) {
		listeners = ArrayUtils.append(listeners, listener);
	}


	@Override
	public void onAlarmEvent(int kind, AlarmInfo info) {
		AlarmEvent event = null;
		// Maps parser kinds to event kinds, 0 to 100 and 4 to 106; any other kind produces no
		// event.
		switch (kind) {

			case 0: {
				event = new AlarmEvent(this, 100, info);
				break;
			}

			case 4: {
				event = new AlarmEvent(this, 106, info);
				break;
			}
		}

		if (event != null) {
			dispatch(event);
		}
	}

	@Override
	public void onScheduled(int type, long timestamp) {
	}

	protected void dispatch(AlarmEvent event) {
		// Reads the field once, so any assignment that addListener() or removeListener() makes
		// during the loop does not change the array being iterated.
		ClientListener[] dest = listeners;
		for (ClientListener listener : dest) {
			listener.onEvent(event);
		}
	}

	public void removeListener(ClientListener listener) {
		listeners = ArrayUtils.remove(listeners, listener);
	}

	private void handleNewToken(String token) {
		if (!TextUtils.isEmpty(token)) {
			saveFcmToken(token);
		}
	}

	public void subscribeToTokens() {
		// The success callback passes the token to handleNewToken(), which ignores null or empty
		// tokens.
		FirebaseMessaging.getInstance()
				.getToken()
				.addOnSuccessListener(this::handleNewToken);
	}

	public void saveFcmToken(String token) {
		AppSettings settings = AppSettings.getInstance(context);
		// Nothing is changed or saved when the token is the same as the stored one.
		if (!StringUtils.areEqual(settings.getFcmToken(), token)) {

			// The serial is kept only when the old token was empty and the serial already has 10
			// characters. For example, a first token with a 10-character serial keeps the serial,
			// while any change from a previous token clears it.
			if (settings.getFcmToken().length() != 0 || settings.getSerial().length() != 10) {
				// if token changed, we clear the serial number
				settings.setSerial("");
			}

			// Clearing the device token makes LicenseManager.isRegistered() false, so registration
			// runs again with the new token.
			settings.setDeviceToken("");
			settings.setFcmToken(token);
			settings.saveSettings();
		}
	}
}
