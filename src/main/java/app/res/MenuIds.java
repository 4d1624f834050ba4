/*
 * Holds fixed int constants under names; the class is abstract and has no instances.
 */
package app.res;

public abstract class MenuIds {
    public final static int mainMenu = 2131493011;
    public final static int alarmMenu = 2131493012;
    public final static int settingsMenu = 2131493019;
}
