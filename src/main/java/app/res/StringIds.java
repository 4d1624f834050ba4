/*
 * Holds a fixed int constant under a name; the class is abstract and has no instances.
 */
package app.res;

public abstract class StringIds {
    public final static int appName = 2131100381;
}
