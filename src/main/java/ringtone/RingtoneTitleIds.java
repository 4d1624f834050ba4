/*
 * Holds two int constants set at class initialization, not compile-time constants.
 */
package ringtone;

public abstract class RingtoneTitleIds {

    public static final int titleResId;
    public static final int summaryResId;

    static {
        summaryResId = 2131296868;
        titleResId = 2131296699;
    }

}
