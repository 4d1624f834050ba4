/*
 * Holds one int constant, set in a static initializer.
 */
package ringtone;

public abstract class RingtoneIconIds {

    public static final int iconResId;

    static {
        iconResId = 2131492953;
    }

}
