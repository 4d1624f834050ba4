/*
 * Drives the telegram details screen and the alarm popup through the MainScreenHost rule. Each
 * test starts the service along the launcher path with the EULA already accepted. It then brings a
 * telegram to a screen in one of three ways: from the main list, from the alarm player, or as an
 * intent extra the way a notification carries it. The checks cover the text fields, the map
 * curtain with its bar and route, and status buttons that send a response to a stub server. They
 * also cover a rotation and a web form that stays visible when a subresource fails.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.privemex.mobile.activity.PriveMexAlarmPopup;
import de.privemex.mobile.activity.PriveMexTelegramDetails;
import de.privemex.mobile.fragments.MapFragment;
import de.privemex.mobile.fragments.WebFragment;
import de.privemex.mobile.models.FormSettings;
import de.privemex.mobile.models.PriveMexLocation;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import stubs.TelegramServerStub;

@RunWith(RobolectricTestRunner.class)
public class DetailsPopupTest {

    @Rule
    public final MainScreenHost host = new MainScreenHost();

    /**
     * The flag is saved before launch because an unaccepted EULA holds back the service's start
     * command (see freshInstallShowsEulaFirst). The returned singleton is the service that the
     * launch created.
     */
    private PriveMexService startService() throws Exception {
        AppSettings settings = AppSettings.getInstance(host.app);
        settings.setEulaAccepted(true);
        settings.saveSettings();
        host.launch();
        return PriveMexService.getInstance();
    }

    private static PriveMexTelegram telegram(long timestamp) {
        // The expected texts below are "1234567a", the address followed by the char 'a', and
        // "Brand Lager" as the details text.
        return new PriveMexTelegram(timestamp, "1234567", 3, 0, 'a', "", 0, "Brand Lager");
    }

    /** The alarm player raises the popup for a telegram; the popup opens from the intent it starts. */
    private PriveMexAlarmPopup openPopup(PriveMexService service, PriveMexTelegram telegram) {
        // The test does not open the popup directly. It takes the intent the alarm player started,
        // so a wrong target class fails at the next assert.
        service.getAlarmPlayer().showTelegramPopup(telegram, 0);
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PriveMexAlarmPopup.class.getName(), started.getComponent().getClassName());
        return host.open(PriveMexAlarmPopup.class, started).get();
    }

    @Test
    public void detailsOfATelegramFromTheListShowAddressDetailsTimeAndItsMapWithRoute() throws Exception {
        PriveMexService service = startService();
        // Ten minutes in the past, so the time line ends in "(vor 10 Minuten)".
        long time = System.currentTimeMillis() - 10 * 60 * 1000L;
        PriveMexTelegram withLocation = telegram(time);
        withLocation.setLocation(new PriveMexLocation(52.52, 13.405));
        service.getTelegramStore().add(withLocation);
        // The list loads the store when it binds, so the screen is stopped and restarted to show
        // the telegram added above. draw then lays out the rows so that position 0 has a view
        // holder.
        host.controller.pause().stop();
        host.controller.start().resume();
        host.idle();
        MainScreenHost.draw(host.controller.get());

        RecyclerView list = host.controller.get().findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(PriveMexTelegramDetails.class.getName(), started.getComponent().getClassName());

        // The details screen opens from the same intent the list row started.
        PriveMexTelegramDetails details = host.open(PriveMexTelegramDetails.class, started).get();

        assertEquals("1234567a", ((TextView) details.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals("Brand Lager", ((TextView) details.findViewById(R.id.detailsTextView)).getText().toString());
        assertEquals("Alarmzeit: " + new SimpleDateFormat("dd.MM. HH:mm").format(new Date(time)) + " (vor 10 Minuten)",
                ((TextView) details.findViewById(R.id.dateTimeTextView)).getText().toString());

        // the map behind the curtain: a tap shows its bar, Route navigates there, Back collapses it
        Fragment detailsFragment = details.getSupportFragmentManager().findFragmentById(R.id.details_fragment);
        // The map is nested as a child fragment of the details fragment, not in the activity's own
        // manager.
        assertTrue(detailsFragment.getChildFragmentManager().findFragmentById(R.id.fragment_map) instanceof MapFragment);
        View mapBar = details.findViewById(R.id.mapBar);
        assertEquals(View.GONE, mapBar.getVisibility());
        // The bar starts hidden; a tap on the curtain expands the map and shows the bar.
        details.findViewById(R.id.map_curtain).performClick();
        assertEquals(View.VISIBLE, mapBar.getVisibility());
        details.findViewById(R.id.mapRoute).performClick();
        // The navigation URI carries the location set above, latitude first, then longitude.
        assertEquals("google.navigation:q=52.52,13.405", shadowOf(details).getNextStartedActivity().getDataString());
        // With the map expanded, Back only collapses it; isFinishing stays false.
        details.onBackPressed();
        assertEquals(View.GONE, mapBar.getVisibility());
        assertFalse(details.isFinishing());
    }

    @Test
    public void popupShowsTheAlarmedTelegram() throws Exception {
        PriveMexAlarmPopup popup = openPopup(startService(), telegram(System.currentTimeMillis()));

        ListView list = popup.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1234567a", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        assertEquals("Brand Lager", ((TextView) row.findViewById(R.id.text3)).getText().toString());
    }

    @Test
    public void choosingAStatusInThePopupSendsItsValue() throws Exception {
        TelegramServerStub server = MainScreenHost.registeredOnStub(AppSettings.getInstance(host.app));
        try {
            PriveMexService service = startService();
            // Waits up to 200 × 100 ms, which is 20 s, for the status report built from the stub's
            // response settings. The popup needs that report to create its buttons.
            for (int i = 0; i < 200 && service.getStatusTracker().getStatusReport() == null; i++)
                host.run(100);

            PriveMexAlarmPopup popup = openPopup(service, telegram(System.currentTimeMillis()));
            TableLayout table = popup.findViewById(R.id.status_layout);
            ViewGroup row = (ViewGroup) table.getChildAt(0);
            // Two buttons, one for each response setting that registeredOnStub queued. Index 1 is
            // "Komme nicht", whose value is 2.
            assertEquals(2, row.getChildCount());
            Button notComing = (Button) row.getChildAt(1);
            assertEquals("Komme nicht", notComing.getText().toString());
            notComing.performClick();
            host.idle();
            // Choosing a status closes the popup.
            assertTrue(popup.isFinishing());

            for (int i = 0; i < 200 && server.received.isEmpty(); i++)
                host.run(100);
            // The received text doubles as the assertion message, so a failure shows what was
            // sent. The pattern requires a response object that contains value 2.
            assertTrue(server.received.get(0), server.received.get(0).matches("\\{\"response\":\\{.*\"value\":2.*"));
        } finally {
            // Stopping in finally frees the stub's port even when an assert fails.
            server.stop(1000);
        }
    }

    @Test
    public void popupWithoutResponseSettingsShowsNoStatusButtons() throws Exception {
        PriveMexAlarmPopup popup = openPopup(startService(), telegram(System.currentTimeMillis()));

        TableLayout table = popup.findViewById(R.id.status_layout);
        // No stub is running here, so no response settings arrive and the table stays empty. The
        // telegram is still listed.
        assertEquals(0, table.getChildCount());
        assertEquals(1, ((ListView) popup.findViewById(R.id.listview)).getAdapter().getCount());
    }

    /** Opens the details of a telegram at the given place (or none) as a notification does. */
    private ActivityController<PriveMexTelegramDetails> openDetails(PriveMexLocation location) throws Exception {
        startService();
        PriveMexTelegram telegram = telegram(System.currentTimeMillis());
        telegram.setLocation(location);
        // The cast picks the Parcelable overload of putExtra.
        return host.open(PriveMexTelegramDetails.class, new Intent(host.app, PriveMexTelegramDetails.class)
                .putExtra("de.privemex.mobile.EXTRA_TELEGRAM", (Parcelable) telegram));
    }

    @Test
    public void mapExpandedBeforeARotationCollapsesBackToTheTextOfTheOneDetailsFragment() throws Exception {
        ActivityController<PriveMexTelegramDetails> screen = openDetails(new PriveMexLocation(52.52, 13.405));
        screen.get().findViewById(R.id.map_curtain).performClick();

        // "+land" adds landscape to the current qualifiers; recreate then rebuilds the screen as a
        // rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        host.idle();
        PriveMexTelegramDetails details = screen.get();
        MainScreenHost.draw(details);
        // Exactly one fragment after the rebuild: the restored one, with no second copy added on
        // creation.
        assertEquals(1, details.getSupportFragmentManager().getFragments().size());
        details.onBackPressed();
        host.idle();
        MainScreenHost.draw(details);

        View text = details.findViewById(R.id.scrollViewHolder);
        // A left edge plus translation of 0 means the text panel is back at the left of the
        // screen.
        assertEquals(0f, text.getLeft() + text.getTranslationX(), 0f);
        assertEquals(View.GONE, details.findViewById(R.id.mapBar).getVisibility());
        assertFalse(details.isFinishing());
    }

    @Test
    public void webFormStaysShownWhenOnlyAnImageOnItFails() throws Exception {
        PriveMexTelegramDetails details = openDetails(null).get();
        WebFragment form = new WebFragment();
        form.setFormSettings(new FormSettings());
        details.getSupportFragmentManager().beginTransaction().replace(R.id.details_fragment, form).commitNow();
        WebView page = details.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Every method of this proxy returns false, so isForMainFrame says the failing request is
        // not the page itself.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);

        // The callbacks are invoked by hand in the order a page load fires them: start, the
        // image's HTTP and network errors, then finish.
        client.onPageStarted(page, "http://127.0.0.1/form", null);
        client.onReceivedHttpError(page, image, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(page, image, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client.onPageFinished(page, "http://127.0.0.1/form");
        assertEquals(View.VISIBLE, page.getVisibility());
    }
}
