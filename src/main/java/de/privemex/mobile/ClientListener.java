/*
 * Callback interface that receives each AlarmEvent a client or manager dispatches.
 */
package de.privemex.mobile;

public interface ClientListener {
    void onEvent(AlarmEvent event);
}
