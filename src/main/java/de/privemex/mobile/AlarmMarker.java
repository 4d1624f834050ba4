/*
 * Marker interface with no members.
 */
package de.privemex.mobile;

public interface AlarmMarker {
}
