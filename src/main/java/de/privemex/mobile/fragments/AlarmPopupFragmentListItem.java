package de.privemex.mobile.fragments;

import de.privemex.mobile.PriveMexPopupTelegram;

/**
 * One row of the alarm popup list: the texts shown and the popup telegram behind them.
 */
class AlarmPopupFragmentListItem {
    long timestamp;
    String dateText;
    String line1;
    String line2;
    /**
     * The telegram the row stands for; the three texts above are only what the row shows.
     */
    PriveMexPopupTelegram popupTelegram;
}
