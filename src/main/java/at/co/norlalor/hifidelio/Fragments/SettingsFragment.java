/*
 * Builds the settings screen from XML: a start-with list whose summary shows its stored value,
 * four buttons that each replace the screen with a sub-settings fragment, and one button that asks
 * the device for a music database update. onCreate wires all the listeners. onActivityCreated
 * stores the activity in the static mainActivity, which the button listeners use; the listeners
 * run only on clicks, after that field is set.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.R;

/**
 * This fragment shows the main preferences menu
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Static, so all the click listeners share it; it holds the activity from the latest
     * onActivityCreated.
     */
    private static MainActivity mainActivity = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps this fragment across activity re-creation, and
        // onActivityCreated then points mainActivity at the new activity.
        setRetainInstance(true);

        mainActivity = (MainActivity) getActivity();
        mainActivity.setTitle(R.string.left_settings);
        mainActivity.setIcon(R.drawable.ic_action_setting);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // get the value from list_start_with and show and save it
        ListPreference list_start_with = (ListPreference) findPreference("list_start_with");
        // If no value is stored yet, the first entry is selected so that getValue()
        // below has a value.
        if (list_start_with.getValue() == null)
            list_start_with.setValueIndex(0);
        // The summary shows the stored value string, not the entry's display label, and the
        // listener below keeps it up to date.
        list_start_with.setSummary(list_start_with.getValue());
        list_start_with.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the preference store newValue, and the summary is set first
                // so it matches the saved value.
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        // on click of button_general open the general fragment
        Preference button_general = findPreference("btn_preferences_general");
        button_general.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Each of the four buttons runs the same steps: settings icon and title,
                // goBackToMain, then setContent with a new sub-settings fragment, so every click
                // creates a fresh instance.
                mainActivity.getActionBar().setIcon(R.drawable.ic_action_setting);
                mainActivity.setTitle(getString(R.string.left_settings));
                mainActivity.goBackToMain();
                SettingsGeneralFragment settingsGeneral = new SettingsGeneralFragment();
                mainActivity.setContent(settingsGeneral);
                // Returning true marks the click as handled.
                return true;
            }
        });

        // on click of button_network open the network fragment
        Preference button_network = findPreference("btn_preferences_network");
        button_network.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                mainActivity.getActionBar().setIcon(R.drawable.ic_action_setting);
                mainActivity.setTitle(getString(R.string.left_settings));
                mainActivity.goBackToMain();
                SettingsNetworkFragment settingsNetwork = new SettingsNetworkFragment();
                mainActivity.setContent(settingsNetwork);
                return true;
            }
        });

        // on click of button_audio open the audio fragment
        Preference button_audio = findPreference("btn_preferences_audio");
        button_audio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                mainActivity.getActionBar().setIcon(R.drawable.ic_action_setting);
                mainActivity.setTitle(getString(R.string.left_settings));
                mainActivity.goBackToMain();
                SettingsAudioFragment settingsAudio = new SettingsAudioFragment();
                mainActivity.setContent(settingsAudio);
                return true;
            }
        });

        // on click of button_selectDevice open the selectDevice fragment
        Preference button_selectDevice = findPreference("btn_preferences_select_device");
        button_selectDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                mainActivity.getActionBar().setIcon(R.drawable.ic_action_setting);
                mainActivity.setTitle(getString(R.string.left_settings));
                mainActivity.goBackToMain();
                SettingsSelectDeviceFragment settingsSelectDevice = new SettingsSelectDeviceFragment();
                mainActivity.setContent(settingsSelectDevice);
                return true;
            }
        });

        Preference music_update = findPreference("btn_manual_music_update");
        music_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only sends the request to the device; the click is reported as handled at once,
                // without waiting for the update.
                PlayerFragment.hifidelio.requestDBUpdate();
                return true;
            }
        });
    }
}
