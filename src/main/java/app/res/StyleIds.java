/*
 * Holds a fixed int constant under a name; the class is abstract and has no instances.
 */
package app.res;

public abstract class StyleIds {
    public final static int appStyle = 2131820876;
}
