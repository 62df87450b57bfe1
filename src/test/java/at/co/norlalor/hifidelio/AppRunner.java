/*
 * Runs the whole app inside one JUnit test. HTTP servers for the device and the station directory
 * start first. The Wi-Fi address and the songs content provider are then set up before the
 * launcher activity is built. The main loop advances the main looper in 50 ms steps that keep pace
 * with wall time, so the servers' real threads and the app's queued work move forward together.
 * Each slice of about 3 seconds ends with screen(), and the finally block stops both servers even
 * when startup throws.
 */
package at.co.norlalor.hifidelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.DeviceStandIn;
import stubs.StationDirectoryStandIn;

/**
 * Starts the app as a phone does, with Robolectric as the Android host: the two stand-ins run on
 * this machine, Wi-Fi reports 127.0.0.1, and the launcher activity from the manifest runs with its
 * main looper for -Drun.seconds seconds, on the screen that -Drun.qualifiers gives (Robolectric's
 * qualifiers; unset: its default upright phone). Every few seconds it writes the screen to
 * target/screen-N.png and prints the visible texts. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // If run.seconds is unset the run lasts 20 seconds; if device.port is unset the device
        // listens on port 80.
        long seconds = Long.getLong("run.seconds", 20);
        if (System.getProperty("run.qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("run.qualifiers"));
        }
        DeviceStandIn device = new DeviceStandIn("127.0.0.1", Integer.getInteger("device.port", 80));
        // Port 0 lets the system pick a free port, read back through getPort for the proxy
        // setting.
        StationDirectoryStandIn stations = new StationDirectoryStandIn(0);
        device.start();
        stations.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stations.getPort()));
        try {
            Context context = RuntimeEnvironment.getApplication();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(info);
            // Registers the provider under its authority so content URIs resolve in this
            // Robolectric process.
            Robolectric.setupContentProvider(DatabaseContentProvider.class, DatabaseContentProvider.PROVIDER_NAME);
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent names the manifest's launcher activity, so no activity class is
            // written into the runner.
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Robolectric.buildActivity(type, launcher).setup();

            long end = System.currentTimeMillis() + seconds * 1000;
            for (int shot = 1; System.currentTimeMillis() < end; shot++) {
                // Each slice ends after 3 seconds or at the end time, whichever comes first; for
                // 20 seconds that gives shots 1 to 7, the last one 2 seconds long.
                long next = Math.min(end, System.currentTimeMillis() + 3000);
                while (System.currentTimeMillis() < next) {
                    // idleFor moves the looper's clock by 50 ms and runs what has come due; the
                    // sleep lets real time pass for the server threads and network replies.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                }
                screen(new File("target/screen-" + shot + ".png"));
            }
        } finally {
            stations.stop();
            device.stop();
        }
    }

    /** Draws every window (activity, popups, dialogs) into one PNG and prints their visible texts. */
    private static void screen(File file) throws Exception {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        Bitmap bitmap = null;
        Canvas canvas = null;
        List<String> texts = new ArrayList<>();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (bitmap == null) {
                // The first window sets the canvas size, and a minimum of 1 x 1 keeps createBitmap
                // from failing on a window that has not been laid out yet.
                bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            canvas.save();
            // Each window is drawn at its own position from its layout params, so popups and
            // dialogs land over the activity.
            canvas.translate(params.x, params.y);
            root.draw(canvas);
            canvas.restore();
            collectTexts(root, texts);
        }
        // With no windows there is nothing to draw, and no file is written.
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown is skipped along with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
