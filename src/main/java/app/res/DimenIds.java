/*
 * Holds a fixed int constant under a name; the class is abstract and has no instances.
 */
package app.res;

public abstract class DimenIds {
    public final static int padding = 2131231047;
}
