/*
 * Holds connection counters (received and sent bytes, connections, timeouts) and two timestamps in
 * memory, and mirrors them to a private SharedPreferences file named by prefsName, using the
 * service as the Context. load copies the stored values into the fields, and save writes all six
 * back in one commit. Each setter and add method calls saveIfEnabled, so a change reaches storage
 * at once only when autoSave is true; otherwise it stays in memory until save is called.
 */
package de.privemex.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import de.privemex.mobile.service.PriveMexService;

public class ConnectionStats {
	@SuppressWarnings("unused")
	public ConnectionStats(PriveMexService service) {
		prefsName = "stats";
		this.service = service;
	}

	public ConnectionStats(PriveMexService service, String alternateFileName) {
		this.service = service;
		this.prefsName = alternateFileName;
	}
	
	/**
	 * Default file name, which the two-argument constructor replaces; readPrefs and writePrefs
	 * both open the file by this field rather than by their fileName argument.
	 */
	private String prefsName = "stats";
	
	private long rxBytes;
	private long txBytes;
	private int numConnections;
	private int numTimeouts;
	private PriveMexService service;
	private SharedPreferences prefs;
	private Boolean autoSave = false;
	private long resetTimestamp = 0;
	private long telegramTimestamp;
	
	
	private void saveIfEnabled() {
		if (autoSave) {
			save();
		}
	}
	
	/**
	 * Opens the preferences once and keeps them in prefs. Keys that were never written read as 0,
	 * so a fresh install starts every counter and timestamp at zero.
	 */
	private synchronized void readPrefs(String fileName, Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		telegramTimestamp = prefs.getLong("telegramTimestamp", 0);
		txBytes = prefs.getLong("txBytes", 0);
		rxBytes = prefs.getLong("rxBytes", 0);
		numConnections = prefs.getInt("numConnections", 0);
		resetTimestamp = prefs.getLong("resetTimestamp", 0);
		numTimeouts = prefs.getInt("numTimeouts", 0);
		
	}
	
    // Write the statistics to the configured shared preferences
    private synchronized void writePrefs(String fileName, Context context){
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putLong("telegramTimestamp", telegramTimestamp);
    	editor.putLong("txBytes", txBytes);
    	editor.putLong("rxBytes", rxBytes);
    	editor.putLong("resetTimestamp", resetTimestamp);
    	editor.putInt("numConnections", numConnections);
    	editor.putInt("numTimeouts", numTimeouts);
    	// commit writes synchronously and returns only after the store is updated, so save blocks
    	// its caller until the write finishes.
    	editor.commit();
    	
    	
    }
	
	public void addRxBytes(long bytes) {
		rxBytes += bytes;
		saveIfEnabled();
	}
	
	public void addTxBytes(long bytes) {
		txBytes += bytes;
		saveIfEnabled();
	}

	public long getTelegramTimestamp() {
		return telegramTimestamp;
	}
	
	public int getNumConnections() {
		return numConnections;
	}
	
	public int getNumTimeouts() {
		return numTimeouts;
	}

	public long getResetTimestamp() {
		return resetTimestamp;
	}

	public long getRxBytes() {
		return rxBytes;
	}

	public long getTxBytes() {
		return txBytes;
	}
	
	public void load() {
		readPrefs(prefsName,service);
	}

	public void save() {
		writePrefs(prefsName,service);
	}

	public void setTelegramTimestamp(long timestamp) {
		this.telegramTimestamp = timestamp;
		saveIfEnabled();
	}
	
	public void setNumConnections(int num) {
		this.numConnections = num;
		saveIfEnabled();
	}

	public void setNumTimeouts(int numTimeouts) {
		this.numTimeouts = numTimeouts;
		saveIfEnabled();
	}

	public void setResetTimestamp(long resetTimestamp) {
		this.resetTimestamp = resetTimestamp;
		saveIfEnabled();
	}

	public void setRxBytes(long rxBytes) {
		this.rxBytes = rxBytes;
		saveIfEnabled();
	}

	public void setTxBytes(long txBytes) {
		this.txBytes = txBytes;
		saveIfEnabled();
	}
}
