/*
 * Runs the whole app against local servers so a person can look at the result; it asserts nothing.
 * It starts a telegram stub on a free port with two queued telegrams and a licence server, then
 * points the first channel at the stub. It launches through MainScreenHost, accepts a showing
 * dialog with its positive button, and lets the app run. It prints the screen state before and
 * after that run, then renders the laid-out view tree into a PNG with Java2D.
 */
package de.privemex.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.privemex.mobile.activity.PriveMexTelegramsActivity;
import stubs.LicenseServerStub;
import stubs.TelegramServerStub;

/**
 * Runs the program in its host (not a test; surefire runs it only when named):
 *   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher.seconds=50]
 * Starts the stub telegram server and the licence stand-in on this machine, points the channel
 * setting at the stub, starts the app as Android does, prints what the screen shows, accepts the
 * EULA as the user would, lets the app run, prints the screen again and writes
 * target/main-screen.png. It sets up no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so the stub
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TelegramServerStub server = new TelegramServerStub(port, "leitstelle", "geheim");
        server.start();
        long now = System.currentTimeMillis();
        // The two telegrams are stamped 120 s and 60 s before now.
        server.send("{\"timestamp\":" + (now - 120000) + ",\"type\":3,\"address\":\"1234567\",\"function\":\"a\",\"message\":\"Probealarm\"}");
        server.send("{\"timestamp\":" + (now - 60000) + ",\"type\":3,\"address\":\"7654321\",\"function\":\"b\",\"message\":\"Einsatz\"}");
        LicenseServerStub licence = new LicenseServerStub(0);
        licence.start();
        // The property is set before launch, so the licence server's URL is already in place when
        // the app starts.
        System.setProperty("privemex.licenseUrl", licence.getUrl());

        // The host is used directly, not as a JUnit rule, so both servers are stopped by hand at
        // the end.
        MainScreenHost host = new MainScreenHost();
        // the user's channel setting, pointed at this machine
        AppSettings settings = AppSettings.getInstance(host.app);
        PriveMexChannel channel = settings.getFirstChannel();
        channel.setServerData("127.0.0.1:" + port);
        channel.setAuthType(PriveMexChannel.AuthType.USERNAME);
        channel.setUsername("leitstelle");
        channel.setPassword("geheim");
        channel.saveTo(settings);

        PriveMexTelegramsActivity activity = host.launch();
        print("Nach dem Start", activity);

        // Only a showing AlertDialog is answered, by clicking its positive button as a user would.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("> Benutzer wählt \"" + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText() + "\"");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Long.getLong falls back to 50 when the property is absent. For example,
        // -Dlauncher.seconds=20 gives 20000 ms of 50 ms sleep-and-idle steps in run.
        host.run(Long.getLong("launcher.seconds", 50) * 1000);
        print("Nach " + Long.getLong("launcher.seconds", 50) + " s", activity);
        System.out.println("Verbindungen am Telegramm-Server: " + server.requests);

        File png = new File("target/main-screen.png");
        screenshot(activity, png);
        System.out.println("Bildschirmfoto: " + png.getAbsolutePath());
        server.stop();
        licence.stop();
    }

    private static void print(String when, PriveMexTelegramsActivity activity) {
        // Laying out first binds the visible rows; getChildCount counts only those, while
        // getItemCount counts every telegram.
        MainScreenHost.draw(activity);
        System.out.println("=== " + when + " ===");
        System.out.println("Titel/Status: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        System.out.println("Telegramme: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.timeTextView) + " | " + text(row, R.id.firstLineTextView) + " | " + text(row, R.id.secondLineTextView));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The appcompat id is used because the AlertDialog is the appcompat one.
            System.out.println("Dialog: " + text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
            System.out.println("  " + text(dialog.getWindow().getDecorView(), android.R.id.message));
        } else {
            System.out.println("Dialog: keiner");
        }
        // String concatenation prints "null" when no toast was shown.
        System.out.println("Letzte Meldung: " + ShadowToast.getTextOfLatestToast());
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // A missing or non-text view yields "", so a row without a field still prints.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Draws the laid-out views (solid backgrounds, placeholder shapes, texts) into a PNG. */
    private static void screenshot(Activity activity, File file) throws Exception {
        // The canvas is 480 × 800, the display size that MainScreenHost.layOut measures against.
        BufferedImage image = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 800);
        View decor = activity.getWindow().getDecorView();
        MainScreenHost.layOut(decor);
        draw(g, decor, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Exactly 400 wide and at most 800 tall, then centred. For example, a dialog 300 px
            // tall gets top (800 − 300) / 2 = 250, and drawing at x 40 leaves 40 px on each side
            // of the 480 px width.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, 400, dialogView.getMeasuredHeight());
            int top = (800 - dialogView.getHeight()) / 2;
            // Alpha 128 dims the screen behind the dialog by half.
            g.setColor(new Color(0, 0, 0, 128));
            g.fillRect(0, 0, 480, 800);
            g.setColor(Color.WHITE);
            g.fillRect(40, top, 400, dialogView.getHeight());
            draw(g, dialogView, 40, top);
        }
        g.dispose();
        // mkdirs makes sure the target directory exists before ImageIO writes the file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    private static void draw(Graphics2D g, View view, int x, int y) {
        // Invisible or zero-size views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0)
            return;
        // x and y become this view's absolute origin: the origin passed in plus its left and top,
        // less its scroll offset. Its children are then offset from that point.
        x += view.getLeft() - view.getScrollX();
        y += view.getTop() - view.getScrollY();
        fill(g, view.getBackground(), x, y, view.getWidth(), view.getHeight());
        if (view instanceof ImageView)
            fill(g, ((ImageView) view).getDrawable(), x, y, view.getWidth(), view.getHeight());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            g.setColor(new Color(text.getCurrentTextColor(), true));
            // Text size is rounded to pixels with a floor of 10, so tiny text stays legible.
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, Math.round(text.getTextSize()))));
            // drawString places text by its baseline, so the ascent is added to the top padding.
            g.drawString(text.getText().toString(), x + text.getPaddingLeft(), y + text.getPaddingTop() + g.getFontMetrics().getAscent());
        }
        if (view instanceof ViewGroup) {
            // the closed drawer lies off screen
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // The left drawer is skipped because a closed drawer lies off screen.
                if (child.getId() != R.id.left_drawer)
                    draw(g, child, x, y);
            }
        }
    }

    private static void fill(Graphics2D g, Drawable drawable, int x, int y, int width, int height) {
        // Only a ColorDrawable or a GradientDrawable with a colour is painted; any other drawable
        // leaves color null and draws nothing.
        Integer color = null;
        boolean oval = false;
        if (drawable instanceof ColorDrawable) {
            color = ((ColorDrawable) drawable).getColor();
        } else if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            color = ((GradientDrawable) drawable).getColor().getDefaultColor();
            oval = ((GradientDrawable) drawable).getShape() == GradientDrawable.OVAL;
        }
        if (color == null)
            return;
        // The true flag keeps the ARGB alpha, so translucent backgrounds blend.
        g.setColor(new Color(color, true));
        if (oval)
            g.fillOval(x, y, width, height);
        else
            g.fillRect(x, y, width, height);
    }
}
