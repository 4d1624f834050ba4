/*
 * Holds the criteria every telegram filter shares (optional address, location and description
 * regexes plus a negate flag) and persists them in SharedPreferences under keys built from the
 * filter key. The static load picks the subclass from the stored type, and construction fills the
 * fields through the overridable loadSettings chain. matches requires the telegram type and every
 * set criterion, each matched case-insensitively against the whole value. Subclasses extend
 * matches and the settings methods by calling the base version, and build display text on
 * buildDescriptionText.
 */
package app.filter;

import android.content.SharedPreferences;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.models.PriveMexTelegram;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.regex.PatternSyntaxException;

public class TelegramFilter implements Serializable {

	protected String addressPattern;
	protected String descriptionPattern;
	protected boolean enabled = true;
	protected boolean hasAddress;
	protected boolean hasDescription;
	protected boolean hasLocation;
	protected final String key;
	protected String locationPattern;
	protected boolean negate;
	protected int type;

	/**
	 * Writes the type first because load chooses the subclass from it; an unsupported type still
	 * leaves it written before load throws.
	 */
	public static TelegramFilter createOfType(int type, AppSettings settings, String key) {
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.putInt(key + ".type", type);
		edit.commit();
		return load(settings, key);
	}

	protected static boolean matchesChar(char c, String pattern) {
		String s = Character.toString(c);

		try {
			return s.matches(pattern);
		}
		catch (PatternSyntaxException e) {
			return false;
		}
	}

	/**
	 * String.matches needs the whole value to match, e.g. pattern A12 fails on A123 while A12.*
	 * passes. A null value matches only a null pattern, and callers always prefix (?i), so a
	 * missing field fails any active criterion.
	 */
	protected static boolean matchesPattern(String value, String pattern) {
		if (value != null) {
			try {
				return value.matches(pattern);
			}
			catch (PatternSyntaxException e) {
				return false;
			}
		}

		if (pattern == null) return true;

		return false;
	}

	/**
	 * A missing type reads as -1 and, like any code other than 1, 2, 3 or 5, throws
	 * InvalidParameterException.
	 */
	public static TelegramFilter load(AppSettings settings, String key) {
		int type = settings.getPreferences().getInt(key + ".type", -1);
		if (type == 1 || type == 5) return new ZveiFilterItem(settings, key);

		if (type == 2) return new FmsFilter(settings, key);

		if (type == 3) return new PocsagFilter(settings, key);

		throw new InvalidParameterException();
	}

	public synchronized void deletePreferences(AppSettings settings) {
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.remove(key + ".address");
		edit.remove(key + ".location");
		edit.remove(key + ".description");
		edit.remove(key + ".negate");
		edit.commit();
	}

	public String getAddress() {
		return addressPattern;
	}

	public String getDescription() {
		return descriptionPattern;
	}

	public boolean isNegated() {
		return negate;
	}

	/**
	 * Joins set criteria with ', ' after an optional '! ', e.g. negated with address 12 and
	 * location X gives '! Adresse: 12, Ort: X'.
	 */
	protected StringBuilder buildDescriptionText() {
		StringBuilder sb = new StringBuilder();
		if (negate) sb.append("! ");

		if (hasAddress) sb.append("Adresse: " + addressPattern);

		if (hasLocation) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("Ort: " + locationPattern);
		}

		if (hasDescription) {
			if (sb.length() > 0) sb.append(", ");

			sb.append("Beschreibung: " + descriptionPattern);
		}

		return sb;
	}

	public String getLocation() {
		return locationPattern;
	}

	public String toDisplayString() {
		StringBuilder sb = buildDescriptionText();
		if (sb.length() > 0) return sb.toString();
		return "alle Telegramme";
	}

	public int getType() {
		return type;
	}

	public String getTypeName() {
		return "None";
	}

	public String getKey() {
		return key;
	}

	public boolean matches(PriveMexTelegram telegram) {
		if (enabled && telegram.getType() != type) return false;

		if (hasAddress && !matchesPattern(telegram.getAddress(), "(?i)" + addressPattern)) return false;

		// A telegram without a description object yields a null location, which fails an active
		// location check.
		if (hasLocation && !matchesPattern(telegram.getDescription() == null ? null : telegram.getDescription()
				.getLocation(), "(?i)" + locationPattern)) return false;

		return !hasDescription
				|| matchesPattern(telegram.getDescription() == null ? null : telegram.getDescription()
				.getLongdescription(), "(?i)" + descriptionPattern);
	}

	protected void loadSettings(AppSettings settings) {
		SharedPreferences prefs = settings.getPreferences();
		setAddress(prefs.getString(key + ".address", null));
		setLocation(prefs.getString(key + ".location", null));
		setDescription(prefs.getString(key + ".description", null));
		negate = prefs.getBoolean(key + ".negate", false);
	}

	public synchronized void saveSettings(AppSettings settings) {
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		edit.putString(key + ".address", addressPattern);
		edit.putString(key + ".location", locationPattern);
		edit.putString(key + ".description", descriptionPattern);
		edit.putBoolean(key + ".negate", negate);
		edit.commit();
	}

	public void setDescription(String description) {
		hasDescription = description != null;
		descriptionPattern = description;
	}

	public void setNegated(boolean negate) {
		this.negate = negate;
	}

	public void setLocation(String location) {
		hasLocation = location != null;
		locationPattern = location;
	}

	public void setAddress(String address) {
		hasAddress = address != null;
		addressPattern = address;
	}

	/**
	 * loadSettings runs before subclass field initializers, so subclass fields must have none or
	 * they would overwrite the loaded values.
	 */
	public TelegramFilter(int type, AppSettings settings, String key) {
		this.type = type;
		this.key = key;
		loadSettings(settings);
	}

	// The filter list argument is not used
	public TelegramFilter(TelegramFilterList filterList, int type, AppSettings settings, String key) {
		this.type = type;
		this.key = key;
		loadSettings(settings);
	}
}
