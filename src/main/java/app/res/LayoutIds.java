/*
 * Holds fixed int constants under names; the class is abstract and has no instances.
 */
package app.res;

public abstract class LayoutIds {
    public final static int mainLayout = 2130968630;
    public final static int itemLayout = 2130969228;
    public final static int dialogLayout = 2130969470;
}
