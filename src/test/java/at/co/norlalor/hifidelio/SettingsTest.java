/*
 * Drives the settings screen from the menu and holds the static helpers that the other settings
 * tests share. Screens are reached through openSettings and openSubScreen, rows are tapped with
 * click, and pick, type and leave act on list preferences, text preferences and the Up arrow; each
 * helper idles the main looper or waits with idleUntil before it returns. postConfig and
 * deviceConfig reach the base class's device directly over HTTP, and followInstall records a
 * firmware install's progress messages. The two tests cover the start-screen choice, the
 * stay-connected flag, opening and leaving each sub-screen, the manual library update, and leaving
 * a sub-screen before its config arrives.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.AlbumsFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsAudioFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsGeneralFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsNetworkFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsSelectDeviceFragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen from the menu - start screen, stay connected, the four sub-screens, manual library update.
 * Its static helpers drive preference screens the way a user does; the other settings tests use them.
 */
public class SettingsTest extends DeviceTest {

    @Test
    public void startScreenStayConnectedSubScreensAndLibraryUpdate() {
        MainActivity main = connect();
        PreferenceFragment settings = openSettings(main);

        // The value chosen here decides which screen a newly started MainActivity shows first,
        // which is checked at the end of the test.
        pick(settings, "list_start_with", "Albums");
        assertEquals("Albums", settings.findPreference("list_start_with").getSummary());
        // Tapping the checkbox row toggles it, and the new value is written to the default shared
        // preferences.
        click(settings, "checkbox_stay_in_connection");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("checkbox_stay_in_connection", false));

        String[] rows = {"btn_preferences_general", "btn_preferences_audio", "btn_preferences_network", "btn_preferences_select_device"};
        Class<?>[] screens = {SettingsGeneralFragment.class, SettingsAudioFragment.class, SettingsNetworkFragment.class,
                SettingsSelectDeviceFragment.class};
        for (int i = 0; i < rows.length; i++) {
            Class<?> screen = screens[i];
            click(settings, rows[i]);
            idleUntil(screen.getSimpleName(), () -> screen.isInstance(shown(main)));
            // The first three sub-screens load their config from the device and hide the loading
            // layout once it has arrived; the select-device screen is not waited for.
            if (i < 3) {
                idleUntil("the device config", () -> main.findViewById(R.id.loadingLayout).getVisibility() != android.view.View.VISIBLE);
            }
            leave(main);
            assertTrue(shown(main) instanceof SettingsFragment);
        }

        ShadowToast.reset();
        click(settings, "btn_manual_music_update");
        // Only the toast shows that the manual update has finished, so the earlier toasts are
        // cleared first.
        idleUntil("the manual library update", () -> ShadowToast.showedToast("DB Updated"));

        // A second activity, started fresh, must open on the start screen chosen above,
        // AlbumsFragment for "Albums".
        MainActivity next = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idleUntil("the start screen", () -> shown(next) != null);
        assertTrue(shown(next) instanceof AlbumsFragment);
    }

    @Test
    public void leavingASubScreenBeforeItsConfigArrivesSendsNothing() {
        MainActivity main = connect();
        PreferenceFragment settings = openSettings(main);
        // A snapshot of the device's config; it is compared at the end to show that leaving the
        // sub-screens sent nothing.
        String before = device.getConfigJson();
        for (String row : new String[] {"btn_preferences_general", "btn_preferences_audio", "btn_preferences_network"}) {
            synchronized (device) { // the device answers only once the user has left
                click(settings, row);
                leave(main);
            }
            // Once the lock is released, the late config arrives while the settings screen is
            // shown, and the test waits until it has been handled.
            idleUntil("the late config", () -> main.findViewById(R.id.loadingLayout).getVisibility() != android.view.View.VISIBLE);
            assertTrue(shown(main) instanceof SettingsFragment);
        }
        assertEquals(before, device.getConfigJson());
    }

    // ---- helpers shared by the settings tests ----

    static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.contentLayout);
    }

    /** Taps the menu's settings row. */
    static PreferenceFragment openSettings(MainActivity main) {
        ListView menu = main.findViewById(R.id.listViewMenu);
        // Passes the row's own id from the adapter, which the helper in SelectDeviceTest does not.
        menu.performItemClick(null, 5, menu.getItemIdAtPosition(5));
        idleUntil("the settings screen", () -> shown(main) instanceof SettingsFragment
                && ((SettingsFragment) shown(main)).getView() != null);
        return (PreferenceFragment) shown(main);
    }

    /** Taps a settings row and waits until its screen has the device's config. */
    static PreferenceFragment openSubScreen(MainActivity main, String row, Class<? extends PreferenceFragment> type) {
        click((PreferenceFragment) shown(main), row);
        // Requires the sub-screen's type, its view and the hidden loading layout, so the screen
        // returned already holds the device's config.
        idleUntil(type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).getView() != null
                && main.findViewById(R.id.loadingLayout).getVisibility() != android.view.View.VISIBLE);
        return (PreferenceFragment) shown(main);
    }

    /** Taps the preference's row in the screen's list (a disabled one ignores the tap, as on a phone). */
    static void click(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getView().findViewById(android.R.id.list);
        idleUntil("the preference list", () -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison, as the adapter's items are the Preference objects themselves; a
            // key that is not listed ends in the AssertionError below.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles once so that whatever the click opens, such as a dialog or a new screen,
                // is shown before the caller goes on.
                idle();
                return;
            }
        }
        throw new AssertionError(key + " is not listed");
    }

    /** Opens a list preference's dialog and taps the entry with that value. */
    static void pick(PreferenceFragment screen, String key, String value) {
        ListPreference preference = (ListPreference) screen.findPreference(key);
        click(screen, key);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // The entry's index comes from its value, not from the text shown, so the caller passes
        // the stored value.
        int index = preference.findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        // Waits for the dialog to be hidden and for the preference to let go of it, as closing
        // does not happen at once.
        idleUntil("the dialog of " + key + " to close", () -> !dialog.isShowing() && preference.getDialog() == null);
    }

    /** Opens a text preference's dialog, types the text and taps OK. */
    static void type(PreferenceFragment screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        click(screen, key);
        preference.getEditText().setText(text);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) preference).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the dialog of " + key + " to close", () -> !dialog.isShowing() && preference.getDialog() == null);
    }

    /** Follows the firmware install's progress dialog to its result: the progress messages seen, then the result dialog's title. */
    static List<String> followInstall() {
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        List<String> seen = new ArrayList<>();
        idleUntil("the install's result", () -> {
            // Reads the progress dialog's message view through its field, so the text can be
            // compared on every poll.
            String text = ((TextView) ReflectionHelpers.getField(progress, "mMessageView")).getText().toString();
            // Only changes are recorded: if the polls see "A", "A", "B", the list holds "A", "B".
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text)) {
                seen.add(text);
            }
            // Done when the progress dialog is hidden and a different dialog has become the latest
            // one.
            return !progress.isShowing() && ShadowDialog.getLatestDialog() != progress;
        });
        // The result dialog's title is added last, after the progress messages.
        seen.add(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return seen;
    }

    /** Sets the device's config as another client of the device would. */
    static void postConfig(String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(device.getBaseUrl() + "cconf.php?com=setConfig").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and reads the status; anything other than 200 fails
        // the test.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    static JSONObject deviceConfig() throws JSONException {
        return new JSONObject(device.getConfigJson());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar's Up arrow, as the user leaves a sub-screen. */
    static void leave(MainActivity main) {
        // clickMenuItem returns whether the item was handled, so an Up arrow that is not handled
        // fails the test here.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        idle();
    }
}
