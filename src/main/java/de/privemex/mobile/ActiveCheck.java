/*
 * Contract for an object that can report whether it is currently active.
 */
package de.privemex.mobile;

public interface ActiveCheck {
    boolean isActive();
}
