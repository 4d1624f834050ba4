/*
 * Alarm event for telegram traffic that passes the source and type to AlarmEvent together with
 * either a telegram or an event text, or keeps an extra integer alongside the type.
 */
package de.privemex.mobile;

import de.privemex.mobile.models.PriveMexTelegram;

public class TelegramEvent extends AlarmEvent {
  private int extra;

  public TelegramEvent(Object source, int type) {
    super(source, type);
  }

  public TelegramEvent(Object source, int type, PriveMexTelegram telegram) {
    super(source, type, telegram);
  }

  public TelegramEvent(Object source, int type, int extra) {
    super(source, type);
    this.extra = extra;
  }

  public TelegramEvent(Object source, int type, String eventtext) {
    super(source, type, eventtext);
  }
}
