/*
 * Adds an unlocked flag to the preference base; unlock sets it and also marks the screen changed.
 */
package app.settings;

public abstract class UnlockablePreferenceFragment extends PreferenceBaseFragment {

    private boolean unlocked = false;

    public boolean isUnlocked() {
        return unlocked;
    }

    public void unlock() {
        markChanged();
        unlocked = true;
    }

}
