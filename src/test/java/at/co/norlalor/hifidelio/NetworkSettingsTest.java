/*
 * Tests the network sub-screen of settings against the device's JSON config. The config is
 * captured once before the class runs and posted back before each test, so every test starts from
 * the same values whatever the previous one sent. Each test opens settings and then the network
 * screen, and changes preferences with SettingsTest's pick, type and click helpers. Calling leave
 * makes the app send the config, and the test then waits until the device's config contains an
 * expected fragment.
 */
package at.co.norlalor.hifidelio;

import static at.co.norlalor.hifidelio.SettingsTest.click;
import static at.co.norlalor.hifidelio.SettingsTest.deviceConfig;
import static at.co.norlalor.hifidelio.SettingsTest.leave;
import static at.co.norlalor.hifidelio.SettingsTest.pick;
import static at.co.norlalor.hifidelio.SettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.SettingsNetworkFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** LAN, Bluetooth and WLAN settings with their dependent fields, sent back on leaving. */
public class NetworkSettingsTest extends DeviceTest {
    private static String initialConfig;

    @BeforeClass
    public static void keepConfig() {
        initialConfig = device.getConfigJson();
    }

    @Before
    public void resetConfig() throws Exception {
        // Restores the device's config, not the app's. The app reads the restored values when the
        // screen is opened.
        SettingsTest.postConfig(initialConfig);
    }

    private static PreferenceFragment openNetwork(MainActivity main) {
        SettingsTest.openSettings(main);
        // The network screen is reached from a row of the settings screen, so settings must be
        // open first.
        return SettingsTest.openSubScreen(main, "btn_preferences_network", SettingsNetworkFragment.class);
    }

    private static String text(PreferenceFragment screen, String key) {
        // Casts to the preference type the key is expected to have; a wrong key type fails with a
        // ClassCastException.
        return ((EditTextPreference) screen.findPreference(key)).getText();
    }

    private static String value(PreferenceFragment screen, String key) {
        return ((ListPreference) screen.findPreference(key)).getValue();
    }

    private static boolean enabled(PreferenceFragment screen, String key) {
        return screen.findPreference(key).isEnabled();
    }

    @Test
    public void editsReachTheDevice() throws Exception {
        MainActivity main = connect();
        PreferenceFragment net = openNetwork(main);
        // These values mirror the config posted before the test; they show the screen is filled
        // from the device.
        assertTrue(((CheckBoxPreference) net.findPreference("checkbox_preferences_network_lan")).isChecked());
        assertEquals("DHCP", value(net, "list_preference_network_mode"));
        assertEquals("192.0.2.50", text(net, "txt_preferences_network_lanAddress"));
        assertEquals("Auto", value(net, "list_preference_network_wlan"));
        assertEquals("Station", value(net, "list_preference_network_wlanmode"));
        assertEquals("HomeNet", text(net, "txt_preferences_network_essid"));
        assertEquals("station-key", text(net, "txt_preferences_network_key"));
        assertEquals("2", value(net, "list_preference_network_wpa"));
        assertEquals("AT", text(net, "txt_preferences_network_country"));
        assertEquals("6", value(net, "list_preference_network_channel"));

        pick(net, "list_preference_network_mode", "STATIC");
        type(net, "txt_preferences_network_lanAddress", "192.0.2.60");
        click(net, "checkbox_preferences_network_bluetooth");
        pick(net, "list_preference_network_channel", "11");
        pick(net, "list_preference_network_wlan", "Enabled");
        // Switching to Access Point swaps the ESSID field to the access point's name, so the key
        // typed next belongs to the access point, not the station.
        pick(net, "list_preference_network_wlanmode", "Access Point");
        assertEquals("Musicserver-AP", text(net, "txt_preferences_network_essid"));
        type(net, "txt_preferences_network_key", "new-ap-key");
        leave(main);

        // The new key is unique to this test's edits, so finding it in the device's config shows
        // the send has arrived.
        idleUntil("the config at the device", () -> device.getConfigJson().contains("new-ap-key"));
        JSONObject config = deviceConfig();
        // Screen values are sent in the device's own form: STATIC as "static", Enabled as the
        // string "true", Access Point as "ap". Bluetooth goes as a boolean and channel as a
        // number.
        assertEquals("static", config.getString("lanmode"));
        assertEquals("192.0.2.60", config.getString("lanaddress"));
        assertTrue(config.getBoolean("bluetooth"));
        assertEquals("true", config.getString("wlan"));
        assertEquals("ap", config.getString("wlanmode"));
        assertEquals("Musicserver-AP", config.getString("essid"));
        // The station's ESSID and key are kept unchanged in stessid and stkey while the access
        // point's values were being edited.
        assertEquals("HomeNet", config.getString("stessid"));
        assertEquals("station-key", config.getString("stkey"));
        assertEquals("2", config.getString("wpa"));
        assertEquals(11, config.getInt("channel"));
    }

    @Test
    public void dependentFieldsFollowLanWlanAndMode() {
        MainActivity main = connect();
        PreferenceFragment net = openNetwork(main);
        String address = "txt_preferences_network_lanAddress", lanMode = "list_preference_network_mode";
        String[] wlanFields = {"list_preference_network_wlanmode", "txt_preferences_network_essid", "txt_preferences_network_key"};
        String[] modeFields = {"list_preference_network_wpa", "txt_preferences_network_country", "list_preference_network_channel"};

        // Under DHCP the address field is disabled; picking STATIC enables it.
        assertFalse(enabled(net, address));
        pick(net, lanMode, "STATIC");
        assertTrue(enabled(net, address));
        // Unchecking LAN disables both mode and address. Checking it again re-enables the address,
        // because the mode is still STATIC.
        click(net, "checkbox_preferences_network_lan");
        assertFalse(enabled(net, lanMode));
        assertFalse(enabled(net, address));
        click(net, "checkbox_preferences_network_lan");
        assertTrue(enabled(net, address));

        // In Station mode WPA, country and channel are enabled. WLAN Disabled turns off all six
        // fields, and Access Point mode turns off only those three.
        for (String key : modeFields) assertTrue(key, enabled(net, key));
        pick(net, "list_preference_network_wlan", "Disabled");
        for (String key : wlanFields) assertFalse(key, enabled(net, key));
        for (String key : modeFields) assertFalse(key, enabled(net, key));
        pick(net, "list_preference_network_wlan", "Enabled");
        for (String key : wlanFields) assertTrue(key, enabled(net, key));
        for (String key : modeFields) assertTrue(key, enabled(net, key));
        pick(net, "list_preference_network_wlanmode", "Access Point");
        for (String key : modeFields) assertFalse(key, enabled(net, key));
        leave(main);
        // Waits until this test's config has reached the device, so the send is finished before
        // the test ends.
        idleUntil("the config at the device", () -> device.getConfigJson().contains("\"wlanmode\":\"ap\""));
    }
}
