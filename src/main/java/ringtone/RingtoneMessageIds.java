/*
 * Holds three int constants assigned in a static block, so they are not inlined into callers.
 */
package ringtone;

public abstract class RingtoneMessageIds {

    public static final int messageResId;
    public static final int positiveButtonResId;
    public static final int negativeButtonResId;

    static {
        positiveButtonResId = 2131820886;
        negativeButtonResId = 2131820887;
        messageResId = 2131820846;
    }

}
