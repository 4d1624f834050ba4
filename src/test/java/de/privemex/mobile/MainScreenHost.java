package de.privemex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.privemex.mobile.activity.PriveMexTelegramsActivity;
import de.privemex.mobile.service.PriveMexService;
import stubs.TelegramServerStub;

/**
 * Starts the app under Robolectric as Android does: the launcher intent from the manifest opens the
 * main screen, which starts and binds the service; binding creates the real service (Robolectric's
 * bindRealServices) and the start commands are handed to it as Android hands them on.
 */
final class MainScreenHost extends ExternalResource {

    /**
     * Robolectric gives one application per test, and every field below is initialised again for
     * each test instance.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<PriveMexTelegramsActivity> controller;
    /** Start commands handed to the service so far. */
    int starts = 0;

    MainScreenHost() {
        // This is set in the constructor, so it is in place before launch() binds the service.
        // Without it, binding creates no real service, getInstance() stays null, and idle() drops
        // every start command.
        System.setProperty("robolectric.bindRealServices", "true");
        // a fresh process: the app's singletons start empty
        clearStatic(AppSettings.class, "instance");
        clearStatic(PriveMexService.class, "instance");
        // Android creates the manifest's content providers (Firebase's start among them) when the
        // process starts; Robolectric leaves that to the test
        try {
            // Each provider class is loaded by the name the manifest gives and registered under
            // the manifest's authority.
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A class or package that cannot be found ends setup at once instead of leaving the
            // process half started.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a test as the user leaves the app: the main screen pauses, so it shows no more toasts,
     * and the service's connection loop ends, so nothing of this test runs into the next one.
     */
    @Override
    protected void after() {
        // A test that only used open() never set the controller.
        if (controller != null)
            controller.pause();
        // No service exists if nothing started it, for example while the EULA is still open.
        if (PriveMexService.getInstance() != null)
            PriveMexService.getInstance().getTransport().stop();
    }

    /** Opens the activity that the launcher intent names, and lets it run until idle. */
    PriveMexTelegramsActivity launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast below is unchecked. If the launcher names another activity, controller.get()
        // throws ClassCastException on return.
        Class<?> main = Class.forName(launcher.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ActivityController<PriveMexTelegramsActivity> started = (ActivityController<PriveMexTelegramsActivity>)
                (ActivityController<?>) Robolectric.buildActivity(main.asSubclass(Activity.class), launcher);
        // setup() runs create, start, resume and makes the window visible. Start commands sent
        // meanwhile only queue up.
        controller = started.setup();
        // This delivers the start command that the launch sent.
        idle();
        // Rows are bound only once the list is laid out.
        draw(controller.get());
        return controller.get();
    }

    /** Opens a screen from its intent, lets it run until idle and draws its window. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        idle();
        draw(opened.get());
        return opened;
    }

    /** Measures and lays out the screen's window as a 480 x 800 display does, which binds its rows. */
    static void draw(Activity activity) {
        layOut(activity.getWindow().getDecorView());
    }

    static void layOut(View view) {
        // EXACTLY fixes the size whatever the views ask for. RecyclerView creates view holders
        // only during layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Runs the main looper and delivers the start commands sent so far to the running service. */
    void idle() {
        // The first pass runs posted work that may call startService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedService removes the intent it returns, so each command is handed over
        // once.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // bindService records its intent too; start commands carry an action
            if (started.getAction() != null && PriveMexService.getInstance() != null) {
                // Every command gets flags 0 and start id 1.
                PriveMexService.getInstance().onStartCommand(started, 0, 1);
                starts++;
            }
        }
        // The second pass runs what onStartCommand posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for the given time: background threads work and the main looper follows. */
    void run(long millis) throws InterruptedException {
        // Wall-clock time is used because the transport threads run in real time. The loop can
        // overrun by one 50 ms sleep plus an idle pass, and run(0) does nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Starts the stub telegram server with the response statuses 1 "Komme" and 2 "Komme nicht", and
     * sets up a registered device (fresh licence contact) whose first channel is that server.
     */
    static TelegramServerStub registeredOnStub(AppSettings settings) throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed so the stub can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TelegramServerStub server = new TelegramServerStub(port, "leitstelle", "geheim");
        server.start();
        // Waits up to 10 s for the stub to listen.
        if (!server.started.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("stub server did not start");
        server.send("{\"responsesettings\":[{\"value\":1,\"description\":\"Komme\",\"type\":1},"
                + "{\"value\":2,\"description\":\"Komme nicht\",\"type\":2}]}");
        settings.setSerial("0123456789");
        settings.setDeviceToken("geraet");
        // This gives whole UTC days since the epoch: 1700000000000 ms / 86400000 = 19675.
        settings.setLicenseContact((int) (System.currentTimeMillis() / (1000L * 60 * 60 * 24)));
        PriveMexChannel channel = settings.getFirstChannel();
        channel.setServerData("127.0.0.1:" + port);
        channel.setAuthType(PriveMexChannel.AuthType.USERNAME);
        channel.setUsername("leitstelle");
        channel.setPassword("geheim");
        return server;
    }

    /**
     * The name must be a static, non-final field of the type. Otherwise the reflective call fails
     * and is rethrown as IllegalStateException.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
