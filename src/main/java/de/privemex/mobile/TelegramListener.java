/*
 * Listener that receives TelegramEvent objects.
 */
package de.privemex.mobile;

public interface TelegramListener {
    void onTelegram(TelegramEvent telegramEvent);
}
