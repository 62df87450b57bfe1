/*
 * Checks the audio settings screen against the device's config JSON. The screen shows the outputs,
 * the writable share and the order as checkboxes and a list, and after the screen is left the
 * changes must appear in the config the device holds. The config is read once per class and posted
 * back before each test, so one test's edits never reach the next. Opening, clicking, picking and
 * leaving go through the static helpers of SettingsTest.
 */
package at.co.norlalor.hifidelio;

import static at.co.norlalor.hifidelio.SettingsTest.click;
import static at.co.norlalor.hifidelio.SettingsTest.deviceConfig;
import static at.co.norlalor.hifidelio.SettingsTest.leave;
import static at.co.norlalor.hifidelio.SettingsTest.openSubScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.SettingsAudioFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One checkbox per audio output of the device, writable share and audio order, sent back on leaving. */
public class AudioSettingsTest extends DeviceTest {
    /**
     * The device's config JSON from before any test in this class ran; resetConfig posts it back
     * before each test.
     */
    private static String initialConfig;

    @BeforeClass
    public static void keepConfig() {
        initialConfig = device.getConfigJson();
    }

    /**
     * Both tests change outputs on the device that is shared for the whole class, so each one
     * starts from the same posted config.
     */
    @Before
    public void resetConfig() throws Exception {
        SettingsTest.postConfig(initialConfig);
    }

    /**
     * Finds the entry whose outputname matches and reports whether outputenabled is exactly 1; any
     * other value counts as off. An unknown name fails the test with an AssertionError instead of
     * returning false.
     */
    private static boolean enabled(String output) throws JSONException {
        JSONArray outputs = deviceConfig().getJSONArray("outputs");
        for (int i = 0; i < outputs.length(); i++) {
            JSONObject entry = outputs.getJSONObject(i);
            if (entry.getString("outputname").equals(output)) {
                return entry.getInt("outputenabled") == 1;
            }
        }
        throw new AssertionError("no output " + output);
    }

    /**
     * The audio sub-screen is only reachable from the settings screen, so that one is opened
     * first.
     */
    private static PreferenceFragment openAudio(MainActivity main) {
        SettingsTest.openSettings(main);
        return openSubScreen(main, "btn_preferences_audio", SettingsAudioFragment.class);
    }

    @Test
    public void outputsShareAndOrderReachTheDevice() throws Exception {
        MainActivity main = connect();
        PreferenceFragment audio = openAudio(main);
        PreferenceCategory outputs = (PreferenceCategory) audio.findPreference("preference_audio_category_audio_output");
        assertEquals(3, outputs.getPreferenceCount());
        // The initial config lists the outputs in this order, with USB and Analog on and Digital
        // off; the name is the assertion message, so a mismatch names its output.
        String[] names = {"USB", "Analog", "Digital"};
        boolean[] on = {true, true, false};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], outputs.getPreference(i).getTitle());
            assertEquals(names[i], on[i], ((CheckBoxPreference) outputs.getPreference(i)).isChecked());
        }
        assertFalse(((CheckBoxPreference) audio.findPreference("checkbox_preferences_audio_writeable")).isChecked());
        assertEquals("artist", ((ListPreference) audio.findPreference("list_preference_audio_order")).getValue());

        // Each click toggles one box: USB on to off, Digital off to on, writable share off to on.
        // Analog is untouched, so the device should end with USB off, Analog on and Digital on.
        click(audio, "key_USB");
        click(audio, "key_Digital");
        click(audio, "checkbox_preferences_audio_writeable");
        SettingsTest.pick(audio, "list_preference_audio_order", "album");
        // Leaving the screen is what sends the settings, so the test waits until the order value
        // "album" shows up in the device's config before it checks the rest.
        leave(main);
        idleUntil("the config at the device", () -> device.getConfigJson().contains("\"db\":\"album\""));
        assertFalse(enabled("USB"));
        assertTrue(enabled("Analog"));
        assertTrue(enabled("Digital"));
        // The config holds sharewr as the string "true", not a JSON boolean.
        assertEquals("true", deviceConfig().getString("sharewr"));
    }

    @Test
    public void anOutputShowsTheDevicesValueNotOneLeftOnThePhone() throws Exception {
        MainActivity main = connect();
        // Switching Digital on and leaving means the phone last sent Digital as checked.
        click(openAudio(main), "key_Digital");
        leave(main);
        // BooleanSupplier cannot throw checked exceptions, so the JSONException is rethrown as an
        // AssertionError.
        idleUntil("Digital switched on at the device", () -> {
            try {
                return enabled("Digital");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        SettingsTest.postConfig(initialConfig); // another client switches it off again

        // Reopening the sub-screen must show the reposted config, where Digital is off, rather
        // than the checked state the phone sent earlier.
        PreferenceFragment audio = openSubScreen(main, "btn_preferences_audio", SettingsAudioFragment.class);
        assertFalse(((CheckBoxPreference) audio.findPreference("key_Digital")).isChecked());
    }
}
