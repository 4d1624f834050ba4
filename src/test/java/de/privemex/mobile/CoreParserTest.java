/*
 * Feeds JSON frames to a MessageParser whose listener records each event id and payload in two
 * parallel lists, then checks each payload's class and fields. The ids seen are 0 for telegrams, 2
 * for response settings, 3 for responses and 4 for weather warnings. Assertions read the lists
 * right after parse returns. The parcelled helper round-trips models through a Parcel to check
 * that their fields and equality survive.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import data.StatusList;
import de.privemex.mobile.models.FormSettings;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.PriveMexWeatherWarning;
import de.privemex.mobile.models.Response;
import dto.FormsResponse;
import model.AlarmInfo;
import model.ResponseStatus;

/** The parser turns each kind of server frame into what its listener receives. */
@RunWith(RobolectricTestRunner.class)
public class CoreParserTest {

    /**
     * ids and payloads stay aligned by index: entry n in each comes from the same onAlarmEvent
     * call.
     */
    private final List<Integer> ids = new ArrayList<>();
    private final List<AlarmInfo> payloads = new ArrayList<>();
    private MessageParser parser;

    @Before
    public void setUp() {
        parser = new MessageParser();
        parser.setListener(new AlarmListener() {
            @Override
            public void onAlarmEvent(int i, AlarmInfo alarmInfo) {
                ids.add(i);
                payloads.add(alarmInfo);
            }

            // Scheduled callbacks are ignored, because no test here checks them.
            @Override
            public void onScheduled(int i, long j) {
            }
        });
    }

    @Test
    public void telegramFrameGivesTelegram() {
        // The flags of 2 make isSiren true. The nested description and location become part of the
        // telegram, and the timestamp is in milliseconds, as getDate shows.
        parser.parse("{\"telegram\":{\"timestamp\":1700000000000,\"type\":3,\"address\":\"1234567\","
                + "\"function\":\"a\",\"flags\":2,\"info\":0,\"message\":\"Brand\","
                + "\"description\":{\"short\":\"FF\",\"long\":\"Feuerwehr\"},\"location\":{\"lat\":51.5,\"lng\":10.25}}}");

        assertEquals(1, ids.size());
        assertEquals(0, (int) ids.get(0));
        PriveMexTelegram telegram = (PriveMexTelegram) payloads.get(0);
        assertEquals(1700000000000L, telegram.getTimestamp());
        assertEquals(1700000000000L, telegram.getDate().getTime());
        assertEquals("1234567", telegram.getAddress());
        assertEquals('a', telegram.getFunction());
        assertTrue(telegram.isSiren());
        assertEquals("Brand", telegram.getMessage());
        assertEquals("FF", telegram.getShortDescription());
        assertEquals(51.5, telegram.getLocation().getLatLng().latitude, 0.0);
    }

    /** Writes a value to a parcel and reads it back, as an intent or a saved state does. */
    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding after the write is needed, otherwise the creator would start reading at the
        // end of the parcel.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parcelledLocationsKeepTheirFlags() {
        // Location flags of 2 must survive parcelling, so the copy still reports isSiren and keeps
        // the longitude 10.25.
        parser.parse("{\"telegram\":{\"timestamp\":1,\"type\":1,\"address\":\"12345\","
                + "\"location\":{\"lat\":51.5,\"lng\":10.25,\"flags\":2}}}");
        PriveMexTelegram copy = parcelled((PriveMexTelegram) payloads.get(0), PriveMexTelegram.CREATOR);
        assertTrue(copy.getLocation().isSiren());
        assertEquals(10.25, copy.getLocation().getLatLng().longitude, 0.0);

        // A location built through the constructor, with 2 and a LatLng, must still report
        // isFlagged after the round trip.
        PriveMexLocation older = new PriveMexLocation("Wache", null, null, null, null, null, 2, new LatLng(51.5, 10.25));
        assertTrue(parcelled(older, PriveMexLocation.CREATOR).isFlagged());
    }

    @Test
    public void equalFormsAreOneKey() {
        String frame = "{\"forms\":[{\"description\":\"Rückmeldung\",\"type\":1,\"url\":\"http://127.0.0.1/form\","
                + "\"user\":\"leitstelle\",\"pass\":\"geheim\"}]}";
        parser.parse(frame);
        parser.parse(frame);
        FormSettings form = ((FormsResponse) payloads.get(0)).getForms()[0];

        // the two responses are one key, and so are a form and its parcelled copy
        assertEquals(2, new HashSet<>(Arrays.asList(payloads.get(0), payloads.get(1), form,
                parcelled(form, FormSettings.CREATOR))).size());
    }

    @Test
    public void eventFrameGivesWeatherWarningOrItsTelegram() {
        parser.parse("{\"event\":{\"flags\":1,\"weatherwarning\":{\"title\":\"Sturm\",\"description\":\"Orkanboeen\","
                + "\"timestamp\":1700000000001,\"start\":10,\"end\":20,\"areadesc\":\"Kreis\",\"severity\":\"severe\"}}}");
        // The second event carries both a telegram and a warning. The third carries neither and
        // yields no callback, so exactly two ids are recorded.
        parser.parse("{\"event\":{\"flags\":3,\"telegram\":{\"timestamp\":5,\"type\":1,\"address\":\"25123\"},"
                + "\"weatherwarning\":{\"title\":\"Sturm\"}}}");
        parser.parse("{\"event\":{\"flags\":1}}");

        assertEquals(2, ids.size());
        assertEquals(4, (int) ids.get(0));
        PriveMexWeatherWarning warning = (PriveMexWeatherWarning) payloads.get(0);
        assertEquals("Sturm", warning.getTitle());
        assertEquals("Orkanboeen", warning.getDetail());
        assertEquals(1700000000001L, warning.getTimestamp());
        // The warning's end comes straight from "end":20 with no conversion.
        assertEquals(20, warning.getUtcEnd());
        assertEquals("Kreis", warning.getAreaDesc());

        // a telegram wins over a warning and knows the profile that received it
        assertEquals(0, (int) ids.get(1));
        PriveMexTelegram telegram = (PriveMexTelegram) payloads.get(1);
        assertEquals("25123", telegram.getAddress());
        // The event's flags of 3 include bit 2, and the recipient reports that flag and links back
        // to the same telegram instance.
        assertNotNull(telegram.getRecipient());
        assertTrue(telegram.getRecipient().hasFlag(2));
        assertSame(telegram, telegram.getRecipient().getTelegram());
    }

    @Test
    public void responseFrameGivesResponse() {
        parser.parse("{\"response\":{\"timestamp\":1700000000,\"message\":\"unterwegs\",\"value\":3}}");

        assertEquals(3, (int) ids.get(0));
        Response response = (Response) payloads.get(0);
        // The response timestamp 1700000000 is kept as it is, unlike the telegram's millisecond
        // value, which also feeds getDate.
        assertEquals(1700000000L, response.getUtcTimestamp());
        assertEquals("unterwegs", response.getMessage());
        assertEquals(3, response.getValue());
    }

    @Test
    public void responseSettingsFrameGivesStatusList() {
        parser.parse("{\"responsesettings\":[{\"value\":1,\"description\":\"Komme\",\"color\":-16711936,\"type\":1},"
                + "{\"value\":2,\"description\":\"Komme nicht\",\"color\":-65536,\"type\":2},"
                + "{\"value\":9,\"description\":\"?\",\"type\":7}]}");

        assertEquals(2, (int) ids.get(0));
        ResponseStatus[] statuses = ((StatusList) payloads.get(0)).getStatuses();
        assertEquals(3, statuses.length);
        assertEquals(1, statuses[0].getValue());
        assertEquals("Komme", statuses[0].getDescription());
        // Colors are signed ARGB ints, so -16711936 equals 0xFF00FF00. Types 1 and 2 map to
        // Available and NotAvailable, and the unknown type 7 falls back to Unknown even though
        // that entry has no color.
        assertEquals(0xFF00FF00, statuses[0].getColor());
        assertEquals(ResponseStatus.StatusType.Available, statuses[0].getType());
        assertEquals(ResponseStatus.StatusType.NotAvailable, statuses[1].getType());
        assertEquals(ResponseStatus.StatusType.Unknown, statuses[2].getType());
    }
}
