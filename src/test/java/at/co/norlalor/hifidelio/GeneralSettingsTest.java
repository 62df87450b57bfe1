/*
 * Tests the general settings sub-screen. Hostname, zone list and firmware version are read from
 * the device, and an online check enables the version entry and names the newer firmware. Clicking
 * that entry runs an install, whose shown steps SettingsTest.followInstall collects. Edits to
 * hostname, description, zone and beta firmware are sent when the screen is left and then read
 * back from the device's config JSON. The second test uses its own device, so it can stop it
 * before the update and expect the failure dialog.
 */
package at.co.norlalor.hifidelio;

import static at.co.norlalor.hifidelio.SettingsTest.click;
import static at.co.norlalor.hifidelio.SettingsTest.deviceConfig;
import static at.co.norlalor.hifidelio.SettingsTest.pick;
import static at.co.norlalor.hifidelio.SettingsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.SettingsGeneralFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


/** The general settings go back to the device on leaving; a newer firmware is offered and installed. */
public class GeneralSettingsTest extends DeviceTest {

    @Test
    public void editsReachTheDeviceAndTheNewerFirmwareInstalls() throws Exception {
        MainActivity main = connect();
        SettingsTest.openSettings(main);
        PreferenceFragment general = SettingsTest.openSubScreen(main, "btn_preferences_general", SettingsGeneralFragment.class);
        assertEquals("Wohnzimmer", ((EditTextPreference) general.findPreference("txt_preferences_general_hostname")).getText());
        ListPreference zone = (ListPreference) general.findPreference("list_preferences_general_myzone");
        // Zone entries and the current zone come from the device's config.
        assertArrayEquals(new CharSequence[] {"Living room", "Kitchen", "Office"}, zone.getEntries());
        assertEquals("Living room", zone.getValue());
        Preference version = general.findPreference("btn_preferences_general_version");
        assertEquals("1.4.0", version.getTitle());
        // The version entry stays disabled until the online check ends; afterwards its summary
        // names the newer version.
        idleUntil("the online version check", version::isEnabled);
        assertEquals(main.getString(R.string.update_available) + " 1.4.2", version.getSummary());

        type(general, "txt_preferences_general_hostname", "Studio");
        type(general, "txt_preferences_general_description", "Music server in the studio");
        pick(general, "list_preferences_general_myzone", "Kitchen");
        // Toggles the beta firmware checkbox, which later appears in the config as dev_firmware
        // "true".
        click(general, "checkbox_beta_firmware");

        // Clicking the enabled version entry starts the update.
        click(general, "btn_preferences_general_version");
        List<String> shown = SettingsTest.followInstall();
        // containsAll checks only that these steps appeared, not their order or how often; the
        // last text shown must be the success string.
        assertTrue(shown.toString(), shown.containsAll(List.of("Downloading", "Installing", "Waiting for reboot")));
        assertEquals(main.getString(R.string.success), shown.get(shown.size() - 1));
        assertEquals("1.4.2", device.getFirmwareVersion());
        assertEquals("1.4.2", version.getTitle());
        // Once the newer version is installed, the entry is disabled because there is nothing
        // newer to offer.
        assertFalse(version.isEnabled());

        SettingsTest.leave(main);
        // The new hostname turning up in the device's config marks the post from leaving as
        // received.
        idleUntil("the config at the device", () -> device.getConfigJson().contains("Studio"));
        JSONObject config = deviceConfig();
        assertEquals("Music server in the studio", config.getString("description"));
        assertEquals("Kitchen", config.getString("myzone"));
        // The config holds the flag as the string "true".
        assertEquals("true", config.getString("dev_firmware"));
    }

    @Test
    public void anUnreachableDeviceEndsTheUpdateWithAnError() throws Throwable {
        // This test stops its device partway through, so it runs against one of its own.
        withOwnDevice(() -> {
            MainActivity main = connect();
            SettingsTest.openSettings(main);
            PreferenceFragment general = SettingsTest.openSubScreen(main, "btn_preferences_general", SettingsGeneralFragment.class);
            // The method reference is bound to the preference looked up once here.
            idleUntil("the online version check", general.findPreference("btn_preferences_general_version")::isEnabled);
            // The device is stopped only after the version check has passed, so it is the update's
            // requests that fail.
            device.stop();
            click(general, "btn_preferences_general_version");
            // The failure dialog is recognised by its title equalling the failure string;
            // String.valueOf turns a missing title into "null" instead of throwing.
            idleUntil("the failure message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && main.getString(R.string.failure).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        });
    }
}
