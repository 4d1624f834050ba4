/*
 * Adds FMS-specific criteria to the shared checks of TelegramFilter: case-insensitive message and
 * status regexes, and an exact direction of 0 or 1. Each criterion is active only while its flag
 * is set, and the setters set that flag from a non-null value or an in-range direction. matches
 * runs the base checks first and then requires every active criterion. Values persist under the
 * filter key with .message, .status and .direction suffixes; a null string written by saveSettings
 * removes its entry, so it loads back as null and stays inactive.
 */
package app.filter;

import android.content.SharedPreferences;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.models.PriveMexTelegram;

public class FmsFilter extends TelegramFilter {

	private int direction;
	private boolean hasDirection;
	private boolean hasMessage;
	private boolean hasStatus;
	private String message;
	private String status;

	/**
	 * Any other value, such as the -1 stored for a disabled check, only clears the flag and keeps
	 * the old direction.
	 */
	public void setDirection(int direction) {
		if ((direction < 0) || (direction > 1)) {
			hasDirection = false;
		}
		else {
			hasDirection = true;
			this.direction = direction;
		}
	}

	public void setDirectionEnabled(boolean enabled) {
		hasDirection = enabled;
	}

	public void setMessage(String message) {
		hasMessage = message != null;
		this.message = message;
	}

	public void setStatus(String status) {
		hasStatus = status != null;
		this.status = status;
	}

	@Override
	public synchronized void deletePreferences(AppSettings settings) {
		super.deletePreferences(settings);
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.remove(key + ".message");
		edit.remove(key + ".status");
		edit.remove(key + ".direction");
		edit.commit();
	}

	@Override
	public String toDisplayString() {
		StringBuilder sb = buildDescriptionText();

		if (hasMessage) {
			if (sb.length() > 0) sb.append(", ");

			sb.append("Nachricht: " + message);
		}

		if (hasStatus) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("Status: " + status);
		}

		if (sb.length() > 0) return sb.toString();
		return "alle Telegramme";
	}

	@Override
	public String getTypeName() {
		return "FMS";
	}

	@Override
	public boolean matches(PriveMexTelegram telegram) {
		if (!super.matches(telegram)) return false;

		if (hasMessage && !matchesPattern(telegram.getMessage(), "(?i)" + message)) return false;

		if (hasStatus && !matchesPattern(telegram.getStatus(), "(?i)" + status)) return false;

		return !hasDirection || telegram.getDirection() == direction;
	}

	@Override
	protected void loadSettings(AppSettings settings) {
		SharedPreferences prefs = settings.getPreferences();
		super.loadSettings(settings);
		setMessage(prefs.getString(key + ".message", null));
		setStatus(prefs.getString(key + ".status", null));
		setDirection(prefs.getInt(key + ".direction", -1));
	}

	@Override
	public synchronized void saveSettings(AppSettings settings) {
		super.saveSettings(settings);
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.putString(key + ".message", message);
		edit.putString(key + ".status", status);
		// -1 is stored so that loading passes it through setDirection and the check stays off.
		if (!hasDirection) edit.putInt(key + ".direction", -1);
		else edit.putInt(key + ".direction", direction);
		edit.commit();
	}

	public int getDirection() {
		return direction;
	}

	public boolean isDirectionEnabled() {
		return hasDirection;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Type code 2 is what load maps back to this class.
	 */
	public FmsFilter(AppSettings settings, String key) {
		super(2, settings, key);
	}
}
