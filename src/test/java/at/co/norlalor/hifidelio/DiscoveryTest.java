/*
 * Checks the launch screen's two Wi-Fi paths, set up through Robolectric's WifiManager and
 * WifiInfo shadows. With Wi-Fi on and an address set, a DeviceStandIn on port 80 appears in the
 * devices popup, and tapping its row opens MainActivity. With Wi-Fi off, the no-connection dialog
 * appears, and its positive button opens the system Wi-Fi settings. wifi() returns the
 * application's WifiManager, whose shadow each test sets up before launching.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.DeviceStandIn;

/** The devices popup fills from the devices' mDNS announcements; a tap connects. */
public class DiscoveryTest extends DeviceTest {

    private static WifiManager wifi() {
        // getSystemService returns Object, hence the cast.
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void announcedDeviceFillsThePopupAndATapConnects() throws Exception {
        // Wi-Fi on with the address 127.0.0.1, where the stand-ins announce themselves
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi()).setConnectionInfo(info);
        // Both the connection info and the enabled state are set before launch, so the launch
        // screen sees Wi-Fi on from its start.
        shadowOf(wifi()).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // Port 80 because the row shows only the bare address, and connecting by it uses no port.
        DeviceStandIn port80 = new DeviceStandIn("127.0.0.1", 80);
        port80.start();
        try {
            LaunchActivity launch = launch();
            // The popup is made only once discovery has results, so it is looked up afresh on
            // every round.
            idleUntil("the devices popup", () -> {
                PopupWindow popup = shadowOf(launch.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            });
            ListView list = shadowOf(launch.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.listViewDevices);
            // Only the first row is checked; the assertion just needs at least one.
            assertTrue(list.getAdapter().getCount() > 0);
            View row = list.getAdapter().getView(0, null, list);
            // The row shows the hostname in text1 and the address in text2.
            assertEquals("Wohnzimmer", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals("127.0.0.1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

            // The row view from getView is passed so the click handler gets a view, as it would
            // from a real list.
            list.performItemClick(row, 0, 0);
            idleUntil("MainActivity to start", () -> shadowOf(launch).peekNextStartedActivity() != null);
            Intent next = shadowOf(launch).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            start(MainActivity.class, next);
        } finally {
            // Stopped in finally so port 80 is free for the next test.
            port80.stop();
        }
    }

    @Test
    public void withoutWifiTheNoConnectionDialogShows() {
        // Set before launch, so Wi-Fi is already off when the launch screen starts.
        shadowOf(wifi()).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        LaunchActivity launch = launch();
        idleUntil("the no-connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launch.getString(R.string.no_connection),
                shadowOf(dialog).getMessage().toString());
        // The positive button should start an intent with ACTION_WIFI_SETTINGS.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the Wi-Fi settings", () -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(launch).getNextStartedActivity().getAction());
    }
}
