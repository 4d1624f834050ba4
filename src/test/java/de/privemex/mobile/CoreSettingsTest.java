/*
 * Writes a channel and an alarm with one filter through one AppSettings object, then builds a
 * second AppSettings on the same Application and checks that every written field comes back. The
 * values must therefore reach storage that both instances read. The saveTo and save calls must run
 * before the reload.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filter.FmsFilter;
import app.filter.TelegramFilter;

/** AppSettings keeps a channel, an alarm and its filter list across a new instance. */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {

    @Test
    public void channelAlarmAndFiltersSurviveReload() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(app);

        // On fresh settings an existing first channel is edited; the later count of one shows that
        // no second channel was added.
        PriveMexChannel channel = settings.getFirstChannel();
        channel.setType(PriveMexChannel.ChannelType.NETIO);
        channel.setName("wache1");
        channel.setServerData("localhost:8080");
        channel.setAuthType(PriveMexChannel.AuthType.USERNAME);
        channel.setUsername("user");
        // Without saveTo the setters only change the in-memory channel, and the reload would not
        // see them.
        channel.saveTo(settings);

        AlarmSettings alarm = settings.addAlarm();
        alarm.setDescription("Vollalarm");
        // The returned filter is cast to FmsFilter, so the test fails at this cast if another
        // filter kind comes back.
        FmsFilter fms = (FmsFilter) alarm.getFilterList().addFilter(settings, 2);
        fms.setAddress("6123.*");
        fms.setStatus("3");
        alarm.save(settings);

        // The constructor is used instead of getInstance, so every value below has to come from
        // storage and not from the first object.
        AppSettings reloaded = new AppSettings(app);

        assertEquals(1, reloaded.getChannels().length);
        // The lookup uses the original channel's uuid, which proves that the uuid itself is
        // stored.
        PriveMexChannel c = reloaded.findChannelByUuid(channel.getUuid());
        assertNotNull(c);
        assertEquals(PriveMexChannel.ChannelType.NETIO, c.getType());
        assertEquals("wache1", c.getName());
        assertEquals("localhost:8080", c.getServerData());
        assertEquals(PriveMexChannel.AuthType.USERNAME, c.getAuthType());
        assertEquals("user", c.getUsername());

        assertEquals(1, reloaded.getAlarms().length);
        AlarmSettings a = reloaded.findAlarmByUuid(alarm.getUuid());
        assertEquals("Vollalarm", a.getDescription());
        TelegramFilter[] filters = a.getFilterList().getFilters();
        assertEquals(1, filters.length);
        assertEquals("6123.*", filters[0].getAddress());
        // This cast checks that the filter is restored as the same subclass, not only as a
        // TelegramFilter.
        assertEquals("3", ((FmsFilter) filters[0]).getStatus());
    }
}
