/*
 * Adds a siren condition to the inherited telegram filter: a telegram passes only when the base
 * filter accepts it and, if the check is enabled, its siren flag equals sirenOn. The condition
 * lives in two booleans and is stored as one int under the filter's key plus ".siren".
 * loadSettings decodes that int, saveSettings writes it and deletePreferences removes it, each
 * after the matching base call.
 */
package app.filter;

import android.content.SharedPreferences;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.models.PriveMexTelegram;

/**
 * ZVEI filter that can also check the siren flag; its type is always 1.
 */
public class ZveiFilterItem extends TelegramFilter {

	/**
	 * False means the siren flag is ignored, so sirenOn then has no effect on matching or on the
	 * display text.
	 */
	private boolean hasSiren;
	private boolean sirenOn;

	public boolean isSirenEnabled() {
		return hasSiren;
	}

	public void setSirenEnabled(boolean enabled) {
		hasSiren = enabled;
	}

	public boolean isSirenOn() {
		return sirenOn;
	}

	public void setSirenOn(boolean on) {
		sirenOn = on;
	}

	@Override
	public synchronized void deletePreferences(AppSettings settings) {
		super.deletePreferences(settings);
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		// Only the siren entry is removed here; the base call handles the inherited entries.
		edit.remove(key + ".siren");
		edit.commit();
	}

	@Override
	public String toDisplayString() {
		StringBuilder sb = buildDescriptionText();

		if (hasSiren) {
			// The separator is added only when the base builder produced a description; with
			// neither description nor siren check, the fallback text is returned.
			if (sb.length() > 0) sb.append(", ");
			sb.append(sirenOn ? "Sirene" : "keine Sirene");
		}

		if (sb.length() > 0) return sb.toString();
		return "alle Telegramme";
	}

	@Override
	public String getTypeName() {
		return "ZVEI";
	}

	@Override
	public boolean matches(PriveMexTelegram telegram) {
		if (!super.matches(telegram)) return false;

		// With the check off, every telegram the base accepts passes; with it on and sirenOn
		// false, a telegram with a siren is rejected.
		return !hasSiren || telegram.isSiren() == sirenOn;
	}

	@Override
	protected void loadSettings(AppSettings settings) {
		super.loadSettings(settings);
		// -1 turns the siren check off, 0 wants no siren, 1 a siren.
		int siren = settings.getPreferences().getInt(key + ".siren", -1);
		hasSiren = siren >= 0;
		sirenOn = siren == 1;
	}

	@Override
	public synchronized void saveSettings(AppSettings settings) {
		super.saveSettings(settings);
		SharedPreferences.Editor edit = settings.getPreferences().edit();
		// Mirrors loadSettings: check off gives -1, otherwise 1 or 0 from sirenOn, so a save
		// followed by a load restores both booleans.
		edit.putInt(key + ".siren", !hasSiren ? -1 : (sirenOn ? 1 : 0));
		edit.commit();
	}

	public ZveiFilterItem(AppSettings settings, String key) {
		// Every ZVEI filter passes type 1 to the base.
		super(1, settings, key);
	}
}
