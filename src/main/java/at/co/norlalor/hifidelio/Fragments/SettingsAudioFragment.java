/*
 * Shows the device's audio settings. It asks the device for its configuration and, when the reply
 * arrives, adds one checkbox per audio output and fills in a writable-share checkbox and an audio
 * order list. Each change only updates the in-memory audio objects. onDestroy puts the audio
 * section back into the config and sends the whole config to the device. A loading dialog covers
 * the wait between the request in onCreate and the reply handled by the Handler.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.HifidelioDevice.Audio;
import at.co.norlalor.hifidelio.HifidelioDevice.AudioOutput;
import at.co.norlalor.hifidelio.HifidelioDevice.Config;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

import java.util.ArrayList;

public class SettingsAudioFragment extends PreferenceFragment {

    /**
     * These stay null until the config reply arrives; onDestroy uses a non-null config as the sign
     * that there is something to send.
     */
    private Config config;
    private Audio audio;
    private ArrayList<AudioOutput> audioOutput;


    /**
     * Removes any menu items already added, so this screen shows none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Because the instance is retained, onDestroy runs only when the fragment is really
        // removed and not on a rotation, so the config is sent once per visit.
        setRetainInstance(true);

        addPreferencesFromResource(R.xml.preferences_audio);

        final MainActivity main = (MainActivity) getActivity();

        main.setTitle(R.string.preference_audio);
        main.setIcon(R.drawable.ic_action_setting);

        // The dialog is dismissed only in the CONFIG_RECEIVED case, so it stays up until the
        // device answers.
        main.showLoadingDialog();
        // Hole Configuration von Hifidelio
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // The Handler is created in onCreate on the main thread, so preferences can be
                // changed here. Other message codes skip the switch and reach only the super call.
                switch (msg.what) {
                    // Configuration received from the device
                    case Hifidelio.CONFIG_RECEIVED: {
                        main.dismissLoadingDialog();
                        config = PlayerFragment.hifidelio.getConfig();
                        audio = config.getAudio();
                        audioOutput = audio.getAudioOutputs();

                        // Für jeden Audioausgang eine Checkbox
                        for (int i = 0; i < audioOutput.size(); i++) {
                            // Outputs are added to the output category in list order.
                            newCheckbox(main, audioOutput.get(i));
                        }


                        // Save an Hifidelio Music Share
                        CheckBoxPreference checkboxWritableMusicShare = (CheckBoxPreference) findPreference("checkbox_preferences_audio_writeable");
                        // The checkbox starts from the device's value. The listener returns true,
                        // so the new state is accepted and copied into audio.
                        checkboxWritableMusicShare.setChecked(audio.isSharewr());
                        checkboxWritableMusicShare.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                audio.setSharewr((Boolean) newValue);
                                return true;
                            }
                        });


                        // Audio order, stored as the config's db value
                        final ListPreference listpreferenceAudioOrder = (ListPreference) findPreference("list_preference_audio_order");
                        // setValue selects the device's current db value in the list, and the
                        // default is set to the same value.
                        listpreferenceAudioOrder.setDefaultValue(audio.getDb());
                        listpreferenceAudioOrder.setValue(audio.getDb());
                        listpreferenceAudioOrder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                audio.setDb((String) newValue);
                                return true;
                            }
                        });
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };

        // The request is sent only after the Handler exists, because the reply is delivered to it.
        PlayerFragment.hifidelio.requestConfig(handler);
    }

    /**
     * Builds one checkbox for an output, taking its title and key from the output name: "USB" gets
     * the key "key_USB" and the USB icon. Any name other than USB, Analog or Digital leaves
     * icon_id at -1, so the positive-id check below gives it no icon.
     */
    private void newCheckbox(MainActivity main, final  AudioOutput audioOutputEntry) {
        final PreferenceCategory targetCategory = (PreferenceCategory) findPreference("preference_audio_category_audio_output");

        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(main);
        checkBoxPreference.setTitle(audioOutputEntry.getOutputName());
        int icon_id = -1;
        if (audioOutputEntry.getOutputName().equals("USB")) {
            icon_id = R.drawable.ic_device_usb;
        }
        if (audioOutputEntry.getOutputName().equals("Analog")) {
            icon_id = R.drawable.ic_action_settings_input_component;
        }
        if (audioOutputEntry.getOutputName().equals("Digital")) {
            icon_id = R.drawable.ic_digital_out;
        }

        if(icon_id > 0) {
            checkBoxPreference.setIcon(icon_id);
        }
        checkBoxPreference.setKey("key_" + audioOutputEntry.getOutputName());
        // Not stored on the phone: a stored value would replace the device's value when the box is added.
        checkBoxPreference.setPersistent(false);
        checkBoxPreference.setChecked(audioOutputEntry.isOutputEnabled());
        // Ticking or clearing the box sets the flag on this output entry; nothing reaches the
        // device until onDestroy.
        checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                audioOutputEntry.setOutputEnabled((Boolean) newValue);
                return true;
            }
        });
        targetCategory.addPreference(checkBoxPreference);
    }


    @Override
    public void onDestroy() {
        // Sends all edits back to the device. Before message 18 has set config there is nothing
        // to send.
        if (config != null) {
            // audio is put back into config first, so the config that is sent carries the edited
            // outputs, share flag and db value.
            config.setAudio(audio);
            PlayerFragment.hifidelio.setConfig(config);
        }
        super.onDestroy();
    }
}
