/*
 * Adds two optional criteria to the shared telegram checks: a case-insensitive message regex and a
 * function pattern, each active only when non-null. matches applies the base checks first, then
 * the message, then tests the telegram's single function character against the function pattern.
 * Values persist under the filter key with .message and .function suffixes; a null value written
 * by saveSettings removes the entry, so it loads back as null and the criterion stays off.
 */
package app.filter;

import android.content.SharedPreferences;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.models.PriveMexTelegram;

public class PocsagFilter extends TelegramFilter {

	private String function;
	private boolean hasFunction;
	private boolean hasMessage;
	private String message;

	public void setMessage(String message) {
		hasMessage = message != null;
		this.message = message;
	}

	@Override
	public String toDisplayString() {
		StringBuilder sb = buildDescriptionText();

		if (hasMessage) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("Nachricht: " + message);
		}

		if (hasFunction) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("Funktion: " + function);
		}

		if (sb.length() > 0) return sb.toString();

		return "alle Telegramme";
	}

	@Override
	public String getTypeName() {
		return "Pocsag";
	}

	@Override
	public boolean matches(PriveMexTelegram telegram) {
		if (!super.matches(telegram)) return false;

		if (hasMessage && !matchesPattern(telegram.getMessage(), "(?i)" + message)) return false;

		// The function is one character, so the pattern must match that character alone; an
		// invalid pattern counts as no match.
		return !hasFunction || matchesChar(telegram.getFunction(), "(?i)" + function);
	}

	@Override
	protected void loadSettings(AppSettings settings) {
		super.loadSettings(settings);
		SharedPreferences prefs = settings.getPreferences();
		setMessage(prefs.getString(key + ".message", null));
		setFunction(prefs.getString(key + ".function", null));
	}

	@Override
	public synchronized void saveSettings(AppSettings settings) {
		super.saveSettings(settings);
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.putString(key + ".message", message);
		edit.putString(key + ".function", function);
		edit.commit();
	}

	@Override
	public synchronized void deletePreferences(AppSettings settings) {
		super.deletePreferences(settings);
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.remove(key + ".message");
		edit.remove(key + ".function");
		edit.commit();
	}

	public boolean isFunctionEnabled() {
		return hasFunction;
	}

	public String getFunction() {
		return function;
	}

	public String getMessage() {
		return message;
	}

	public void setFunction(String function) {
		hasFunction = function != null;
		this.function = function;
	}

	/**
	 * Type code 3 is what load maps back to this class.
	 */
	public PocsagFilter(AppSettings settings, String key) {
		super(3, settings, key);
	}
}
