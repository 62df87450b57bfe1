/*
 * Exercises the select-device settings screen against the base class's device plus extra local
 * servers: a second DeviceStandIn, an HttpServer answering everything with an empty 200, an
 * address with nothing behind it, and a device announced once the Wi-Fi shadow reports a
 * connection. Tests open settings from the menu, then the select-device screen, and read the
 * devices from the RadioButtonPreferenceCategory keyed category_existing_device; in every test
 * here, row 0 is the connected device. They check which row is checked, which address
 * PlayerFragment.hifidelio uses, which dialog appears and what is saved under the "statics" key.
 * Clicks go through the preference list's rows, so the app's own click handling runs.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsSelectDeviceFragment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import com.sun.net.httpserver.HttpServer;

import stubs.DeviceStandIn;

/** The select-device screen switches devices, keeps new ones and reports unreachable ones. */
public class SelectDeviceTest extends DeviceTest {

    /** Leaving a device twice, as a second switch before the new device's system reply does, is no error. */
    @Test
    public void leavingADeviceTwiceIsNoError() {
        connect();
        // The test has no assertion: it passes if the second stop throws nothing.
        PlayerFragment.hifidelio.stop();
        PlayerFragment.hifidelio.stop();
    }

    /** Opens settings from the menu's last row. */
    private static void openSettings(MainActivity main) {
        ListView menu = main.findViewById(R.id.listViewMenu);
        // A real row view for position 5 is built and passed along with the click, in case the
        // menu's listener reads it.
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        idleUntil("the settings", () -> content(main) instanceof SettingsFragment);
    }

    /** Opens settings, then the select-device screen from its button. */
    private static PreferenceFragment openSelectDevice(MainActivity main) {
        openSettings(main);
        click((PreferenceFragment) content(main), "btn_preferences_select_device");
        idleUntil("the select-device screen", () -> content(main) instanceof SettingsSelectDeviceFragment);
        return (PreferenceFragment) content(main);
    }

    private static Fragment content(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.contentLayout);
    }

    /** Taps the preference's row in the screen's list, as the user does. */
    private static void click(PreferenceFragment screen, String key) {
        click(screen, screen.findPreference(key));
    }

    private static void click(PreferenceFragment screen, Preference preference) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // The list's rows can appear only after the adapter has been rebuilt, so the click waits
        // until the preference is listed.
        idleUntil("the row of " + preference.getKey(), () -> position(list.getAdapter(), preference) >= 0);
        int i = position(list.getAdapter(), preference);
        // Builds the row's view and passes it along, as a touch on the row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static int position(ListAdapter adapter, Preference preference) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison: the adapter's items are the Preference objects themselves, so
            // only the exact instance matches.
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        return -1;
    }

    private static CheckBoxPreference device(PreferenceFragment screen, int i) {
        // Index i counts within the device category only; the screen's other preferences are not
        // included.
        return (CheckBoxPreference) ((RadioButtonPreferenceCategory) screen.findPreference("category_existing_device")).getPreference(i);
    }

    private static int deviceCount(PreferenceFragment screen) {
        return ((RadioButtonPreferenceCategory) screen.findPreference("category_existing_device")).getPreferenceCount();
    }

    /** Types the address into the new-device field and confirms it. */
    private static void enterNewDevice(PreferenceFragment screen, String ip) {
        // Tapping the row opens the text field's dialog; the text is then set, and the positive
        // button confirms it. No idling happens here, so callers wait with awaitDialog.
        click(screen, "txt_preferences_new_device");
        EditTextPreference field = (EditTextPreference) screen.findPreference("txt_preferences_new_device");
        field.getEditText().setText(ip);
        ((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a dialog with the message, shown after the given one (null: any), and gives it. */
    private static AlertDialog awaitDialog(String message, AlertDialog after) {
        idleUntil("the dialog \"" + message + "\"", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with "after" by identity tells a second dialog with the same message apart
            // from the first one.
            return latest != null && latest != after && message.equals(String.valueOf(shadowOf(latest).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newDeviceIsAddedAndKeptAndTheCheckMovesOnSuccess() throws Exception {
        // Port 0 lets the second device bind any free port, which is read back with getPort.
        DeviceStandIn second = new DeviceStandIn("127.0.0.1", 0);
        second.start();
        try {
            MainActivity main = connect();
            PreferenceFragment screen = openSelectDevice(main);
            // Only the connected device is listed before any device has been added.
            assertEquals(1, deviceCount(screen));
            assertEquals(device.getBaseUrl(), device(screen, 0).getSummary().toString());
            assertTrue(device(screen, 0).isChecked());

            String secondIp = "127.0.0.1:" + second.getPort();
            enterNewDevice(screen, secondIp);
            awaitDialog(main.getString(R.string.new_device_success), null);
            assertEquals(2, deviceCount(screen));
            assertEquals("Wohnzimmer", device(screen, 1).getTitle().toString());
            assertEquals(secondIp, device(screen, 1).getSummary().toString());
            assertTrue(device(screen, 1).isChecked());
            assertFalse(device(screen, 0).isChecked());
            // The player now uses the second device; getIp returns its base URL form, while the
            // row's summary keeps the typed "host:port" text.
            assertEquals(second.getBaseUrl(), PlayerFragment.hifidelio.getDevice().getIp());

            // Tapping the first row switches back, and the check moves with the switch.
            click(screen, device(screen, 0));
            idleUntil("the check on the first device", () -> device(screen, 0).isChecked());
            assertFalse(device(screen, 1).isChecked());
            assertEquals(device.getBaseUrl(), PlayerFragment.hifidelio.getDevice().getIp());

            // leaving the screen saves the new device; opening it again reads it back
            openSettings(main);
            // Only the added device is saved, as one entry of name, SPLITTER and typed address;
            // the connected device is not part of the set.
            Set<String> statics = PreferenceManager.getDefaultSharedPreferences(main).getStringSet("statics", null);
            assertEquals(Set.of("Wohnzimmer" + SettingsSelectDeviceFragment.SPLITTER + secondIp), statics);
            PreferenceFragment again = openSelectDevice(main);
            assertEquals(2, deviceCount(again));
            assertEquals(secondIp, device(again, 1).getSummary().toString());
            // Read back from the preferences, the second device is listed again but is not
            // checked, because the connected device is still the first one.
            assertFalse(device(again, 1).isChecked());
        } finally {
            second.stop();
        }
    }

    @Test
    public void unreachableDevicesGiveTheNotConnectedDialogAndKeepTheCheck() {
        // Stores an extra device before connecting; commit writes it at once, so it is there when
        // the screen first reads the set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("statics", Set.of("Gone" + SettingsSelectDeviceFragment.SPLITTER + "127.0.0.2")).commit();
        MainActivity main = connect();
        PreferenceFragment screen = openSelectDevice(main);
        // Two rows: the connected device and the stored "Gone" entry.
        assertEquals(2, deviceCount(screen));
        assertEquals("Gone", device(screen, 1).getTitle().toString());

        click(screen, device(screen, 1));
        // A device that cannot be reached shows the not-connected dialog, and the check stays on
        // the first row.
        AlertDialog first = awaitDialog(main.getString(R.string.not_connected), null);
        assertTrue(device(screen, 0).isChecked());
        assertFalse(device(screen, 1).isChecked());

        // Dismissed first so that the next awaitDialog, given this dialog, waits for a new one.
        first.dismiss();
        enterNewDevice(screen, "127.0.0.2");
        awaitDialog(main.getString(R.string.not_connected), first);
        // The failed address is not added, so the count stays at two.
        assertEquals(2, deviceCount(screen));
        assertTrue(device(screen, 0).isChecked());
        assertEquals(device.getBaseUrl(), PlayerFragment.hifidelio.getDevice().getIp());
    }

    @Test
    public void aServerWithoutSystemInfoLeavesThePlayerBarFollowingTheDevice() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> { // answers everything with an empty 200
            // A length of -1 sends the 200 with no body, so every request to this server gets an
            // empty answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        other.start();
        try {
            MainActivity main = connect();
            TextView title = main.findViewById(R.id.txt_currently_playing);
            PreferenceFragment screen = openSelectDevice(main);
            // Waits for the first song before switching, so that a later change in the title can
            // be seen.
            idleUntil("the first song", () -> title.getText().toString().equals("Abendrot"));
            enterNewDevice(screen, "127.0.0.1:" + other.getAddress().getPort());
            awaitDialog(main.getString(R.string.not_connected), null);
            // The command goes to the base class's device, which is still the connected one; the
            // player bar must follow it to the second song despite the failed switch.
            QueuePopupTest.send(device, "play", "1");
            idleUntil("the second song in the player bar", () -> title.getText().toString().equals("Über den Dächern"));
        } finally {
            // Stops the server with no delay.
            other.stop(0);
        }
    }

    @Test
    public void discoveredDevicesJoinTheListUnchecked() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        MainActivity main = connect();
        PreferenceFragment screen = openSelectDevice(main);
        // The announced device appears some time after the screen opens, so the test waits until
        // more than one row is listed.
        idleUntil("the announced device in the list", () -> deviceCount(screen) > 1);
        assertEquals(device.getBaseUrl(), device(screen, 0).getSummary().toString());
        assertTrue(device(screen, 0).isChecked());
        assertEquals("Wohnzimmer", device(screen, 1).getTitle().toString());
        // A discovered device shows its bare IP with no port, unlike a device added by hand.
        assertEquals("127.0.0.1", device(screen, 1).getSummary().toString());
        assertFalse(device(screen, 1).isChecked());
    }
}
