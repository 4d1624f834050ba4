/*
 * Each test builds a fresh AppSettings with one added alarm, so no filter carries over between
 * tests. It then adds filters of type 1, 2 or 3, cast to the ZVEI, FMS and POCSAG filter classes,
 * and checks matchesFilter against telegrams from the telegram helper. Address, message and
 * function are set as regular expressions.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filter.FmsFilter;
import app.filter.PocsagFilter;
import app.filter.TelegramFilter;
import app.filter.ZveiFilterItem;
import de.privemex.mobile.models.PriveMexTelegram;

/** An alarm's filters pick telegrams of each type by address and message. */
@RunWith(RobolectricTestRunner.class)
public class CoreFilterTest {

    private AppSettings settings;
    private AlarmSettings alarm;

    @Before
    public void setUp() {
        settings = new AppSettings(RuntimeEnvironment.getApplication());
        alarm = settings.addAlarm();
    }

    /**
     * Only address, type, flags, function and message vary between calls; the timestamp of 1000
     * and the other fields stay fixed, so they cannot affect matching.
     */
    private static PriveMexTelegram telegram(String address, int type, int flags, char function, String message) {
        return new PriveMexTelegram(1000L, address, type, flags, function, "3", 0, message);
    }

    @Test
    public void zveiByAddressAndSiren() {
        ZveiFilterItem zvei = (ZveiFilterItem) alarm.getFilterList().addFilter(settings, 1);
        zvei.setAddress("2512[0-3]");
        zvei.setSirenEnabled(true);
        zvei.setSirenOn(true);

        // With the siren required on, flags 2 passes and flags 0 fails for the same address, and
        // 25125 falls outside [0-3].
        assertTrue(alarm.matchesFilter(telegram("25121", 1, 2, ' ', "")));
        assertFalse(alarm.matchesFilter(telegram("25121", 1, 0, ' ', "")));
        assertFalse(alarm.matchesFilter(telegram("25125", 1, 2, ' ', "")));
    }

    @Test
    public void fmsByAddressAndMessage() {
        FmsFilter fms = (FmsFilter) alarm.getFilterList().addFilter(settings, 2);
        fms.setAddress("6123.*");
        // The pattern is lower case yet matches "Einsatz Brand", so message matching ignores case.
        fms.setMessage("einsatz.*");

        PriveMexTelegram hit = telegram("61234567", 2, 0, ' ', "Einsatz Brand");
        // findMatching returns the very filter instance that matched, not a copy.
        assertSame(fms, alarm.getFilterList().findMatching(hit));
        assertTrue(alarm.matchesFilter(hit));
        assertFalse(alarm.matchesFilter(telegram("61234567", 2, 0, ' ', "Rueckfahrt")));
        // same address, other type
        assertFalse(alarm.matchesFilter(telegram("61234567", 3, 0, 'a', "Einsatz Brand")));
    }

    @Test
    public void pocsagByAddressMessageAndFunction() {
        PocsagFilter pocsag = (PocsagFilter) alarm.getFilterList().addFilter(settings, 3);
        pocsag.setAddress("1234567");
        pocsag.setMessage(".*THL.*");
        pocsag.setFunction("[ab]");

        // [ab] accepts 'B', so function matching ignores case as well, while 'c' and a different
        // address are rejected.
        assertTrue(alarm.matchesFilter(telegram("1234567", 3, 0, 'B', "THL 1 Person")));
        assertFalse(alarm.matchesFilter(telegram("1234567", 3, 0, 'c', "THL 1 Person")));
        assertFalse(alarm.matchesFilter(telegram("7654321", 3, 0, 'a', "THL 1 Person")));
    }

    @Test
    public void negatedFilterRejectsAndEmptyListTakesAll() {
        PriveMexTelegram t = telegram("25121", 1, 0, ' ', "");
        // With no filters the alarm accepts every telegram; one negated filter whose address
        // matches turns that into a rejection.
        assertTrue(alarm.matchesFilter(t));

        TelegramFilter zvei = alarm.getFilterList().addFilter(settings, 1);
        zvei.setAddress("25121");
        zvei.setNegated(true);
        assertFalse(alarm.matchesFilter(t));
    }
}
