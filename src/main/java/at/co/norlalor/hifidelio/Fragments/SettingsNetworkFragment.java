/*
 * Edits the device's network settings: LAN addressing, Bluetooth, and WLAN mode, name, key, WPA,
 * country and channel. onCreate inflates the preference XML, looks up the widgets, attaches change
 * listeners and requests the config. The handler copies the received Network values into the
 * widgets, then sets which fields are enabled through the dependency methods. network keeps two
 * name/key pairs: essid/key for access point mode and stessid/stkey for station mode. The single
 * name and key fields swap between these pairs when the WLAN mode changes. The listeners and
 * onDestroy write into network, which is set only when the config arrives; onDestroy copies the
 * widgets back and sends the whole config.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.CustomEditTextPreference;
import at.co.norlalor.hifidelio.HifidelioDevice.Config;
import at.co.norlalor.hifidelio.HifidelioDevice.Network;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

public class SettingsNetworkFragment extends PreferenceFragment{
    CheckBoxPreference checkboxPreferencesNetworkLan;
    ListPreference listPreferenceLanMode;
    EditTextPreference editTextLanAddress;
    EditTextPreference editTextLanMask;
    EditTextPreference editTextLanGateway;
    EditTextPreference editTextLanDNSServer;
    CheckBoxPreference checkboxBluetooth;
    ListPreference listPreferenceWlan;
    ListPreference listPreferenceWlanMode;
    EditTextPreference editTextEssid;
    CustomEditTextPreference editTextKey;
    ListPreference listPreferenceWPA;
    EditTextPreference editTextCountry;
    ListPreference listPreferenceChannel;

    /**
     * Both are filled by the CONFIG_RECEIVED handler. While they are null, onDestroy sends
     * nothing.
     */
    private Config config;
    private Network network;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.preferences_network);

        listPreferenceLanMode=(ListPreference)findPreference("list_preference_network_mode");
        editTextLanAddress=(EditTextPreference)findPreference("txt_preferences_network_lanAddress");
        editTextLanMask=(EditTextPreference)findPreference("txt_preferences_network_lanMask");
        editTextLanGateway=(EditTextPreference)findPreference("txt_preferences_network_lanGateway");
        editTextLanDNSServer=(EditTextPreference)findPreference("txt_preferences_network_lanDNS");
        checkboxBluetooth=(CheckBoxPreference)findPreference("checkbox_preferences_network_bluetooth");
        listPreferenceWlan=(ListPreference)findPreference("list_preference_network_wlan");
        listPreferenceWlanMode=(ListPreference)findPreference("list_preference_network_wlanmode");
        editTextEssid=(EditTextPreference)findPreference("txt_preferences_network_essid");
        editTextKey=(CustomEditTextPreference)findPreference("txt_preferences_network_key");
        // The WLAN key field is a custom preference, switched to password mode here.
        editTextKey.setPasswordMode(true);
        listPreferenceWPA=(ListPreference)findPreference("list_preference_network_wpa");
        editTextCountry=(EditTextPreference)findPreference("txt_preferences_network_country");
        listPreferenceChannel=(ListPreference)findPreference("list_preference_network_channel");
        checkboxPreferencesNetworkLan=(CheckBoxPreference)findPreference("checkbox_preferences_network_lan");
        // This first listener writes the LAN flag into network. The handler later replaces it with
        // one that only toggles dependent fields, and from then on onDestroy takes the flag from
        // the checkbox.
        checkboxPreferencesNetworkLan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                network.setLan((Boolean) newValue);
                return true;
            }
        });

        listPreferenceLanMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val=newValue.toString();
                network.setLanmode(val);
                // Index 1 enables the four address fields here. At load time the same fields
                // follow the value STATIC instead.
                int index=listPreferenceLanMode.findIndexOfValue(val);
                dependencyLanMode(index==1);
                return true;
            }
        });
        listPreferenceWlan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val=newValue.toString();
                network.setWlanFormatted(val);
                int index=listPreferenceWlan.findIndexOfValue(val);
                // Indexes 0 and 2 enable the WLAN fields. For example, index 1 disables the mode
                // list, name and key, and also WPA, channel and country through
                // dependencyWlanMode.
                dependencyWlan(index==0||index==2);
                return true;
            }
        });
        listPreferenceWlanMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String val=newValue.toString();
                network.setWlanmodeFormatted(val);
                int index=listPreferenceWlanMode.findIndexOfValue(val);
                // The fields still hold the old mode's pair, so that pair is saved before the
                // other is shown. Moving to index 1 stores the shown name and key in essid/key and
                // displays stessid/stkey. Any other index does the reverse; for example, a shown
                // station name goes into stessid and essid appears.
                if (index==1){
                    network.setEssid(editTextEssid.getText());
                    editTextEssid.setText(network.getStessid());
                    network.setKey(editTextKey.getText());
                    editTextKey.setText(network.getStkey());
                    // Only index 1 enables WPA, channel and country.
                    dependencyWlanMode(true);

                }else {
                    network.setStessid(editTextEssid.getText());
                    editTextEssid.setText(network.getEssid());
                    network.setStkey(editTextKey.getText());
                    editTextKey.setText(network.getKey());

                    dependencyWlanMode(false);

                }
                return true;
            }
        });
        // Final so the handler below can use it to close the loading dialog.
        final MainActivity main=(MainActivity)getActivity();
        main.setTitle(R.string.preference_network);
        main.setIcon(R.drawable.ic_action_setting);
        main.showLoadingDialog();
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // config received
                if (msg.what==Hifidelio.CONFIG_RECEIVED){
                    main.dismissLoadingDialog();
                    config=PlayerFragment.hifidelio.getConfig();
                    network=config.getNetwork();
                    listPreferenceWlan.setValue(network.getWlanFormatted());
                    listPreferenceWlan.setDefaultValue(network.getWlanFormatted());
                    listPreferenceWlanMode.setValue(network.getWlanmodeFormatted());
                    listPreferenceWlanMode.setDefaultValue(network.getWlanmodeFormatted());
                    checkboxPreferencesNetworkLan.setChecked(network.isLan());
                    // Replaces the listener set in onCreate on the same checkbox.
                    checkboxPreferencesNetworkLan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            dependencyLan((Boolean)newValue);
                            return true;
                        }
                    });
                    // The device's LAN mode is shown in upper case, for example static becomes
                    // STATIC; onDestroy lower-cases it back.
                    listPreferenceLanMode.setValue(network.getLanmode().toUpperCase());
                    listPreferenceLanMode.setDefaultValue(network.getLanmode().toUpperCase());
                    editTextLanAddress.setText(network.getLanaddress());
                    editTextLanMask.setText(network.getLanmask());
                    editTextLanGateway.setText(network.getLangw());
                    editTextLanDNSServer.setText(network.getLandns());

                    checkboxBluetooth.setChecked(network.isBluetooth());

                    // The mode value decides which of the two name/key pairs fills the shared
                    // fields, matching the swap in the mode listener.
                    if (listPreferenceWlanMode.getValue().equals("Station")){
                        editTextEssid.setText(network.getStessid());
                        editTextKey.setText(network.getStkey());
                    }else{
                        editTextEssid.setText(network.getEssid());
                        editTextKey.setText(network.getKey());
                    }

                    // The WPA list is offset by two: device value 2 selects index 0 and 3 selects
                    // index 1. parseInt throws if the value isn't numeric.
                    listPreferenceWPA.setValueIndex(Integer.parseInt(network.getWpa())-2);
                    editTextCountry.setText(network.getCountry());
                    // The integer channel becomes a string to match the list's entry values;
                    // onDestroy parses it back.
                    listPreferenceChannel.setValue(network.getChannel()+"");
                    listPreferenceChannel.setDefaultValue(network.getChannel()+"");

                    // Enable states are applied only after every value is set, because the
                    // dependency methods read the current list values.
                    String actValueLanMode=listPreferenceLanMode.getValue();
                    dependencyLanMode(actValueLanMode.equals("STATIC"));

                    dependencyWlan(!listPreferenceWlan.getValue().equals("Disabled"));

                    dependencyLan(checkboxPreferencesNetworkLan.isChecked());
                }
                super.handleMessage(msg);
            }
        };
        // Requested after the handler is built, since the widgets are filled only from its reply.
        PlayerFragment.hifidelio.requestConfig(handler);

    }

    private void dependencyWlan(boolean dependency){
        listPreferenceWlanMode.setEnabled(dependency);

        // Station is taken as index 1. Mode-dependent fields are enabled only when WLAN is on and
        // the mode is station; with WLAN off they are all disabled.
        boolean isStation=listPreferenceWlanMode.findIndexOfValue(listPreferenceWlanMode.getValue())==1;

        dependencyWlanMode(dependency&&isStation);

        editTextEssid.setEnabled(dependency);
        editTextKey.setEnabled(dependency);
    }
    public void dependencyLan(boolean dependency){
        listPreferenceLanMode.setEnabled(dependency);
        // The address fields need both conditions: LAN checked and mode STATIC.
        dependencyLanMode(dependency&&listPreferenceLanMode.getValue().equals("STATIC"));
    }
    public void dependencyLanMode(boolean dependency){
        editTextLanAddress.setEnabled(dependency);
        editTextLanMask.setEnabled(dependency);
        editTextLanGateway.setEnabled(dependency);
        editTextLanDNSServer.setEnabled(dependency);
    }

    private void dependencyWlanMode(boolean dependency){

        listPreferenceWPA.setEnabled(dependency);

        listPreferenceChannel.setEnabled(dependency);

        editTextCountry.setEnabled(dependency);
    }

    @Override
    public void onDestroy() {
        // Before the config has arrived there is nothing to write back or send.
        if (network == null) {
            super.onDestroy();
            return;
        }
        network.setLan(checkboxPreferencesNetworkLan.isChecked());
        // Lower-cased to undo the upper-casing applied at load.
        network.setLanmode(listPreferenceLanMode.getValue().toLowerCase());
        network.setLanaddress(editTextLanAddress.getText());
        network.setLanmask(editTextLanMask.getText());
        network.setLangw(editTextLanGateway.getText());
        network.setLandns(editTextLanDNSServer.getText());
        network.setBluetooth(checkboxBluetooth.isChecked());
        network.setWlanFormatted(listPreferenceWlan.getValue());
        network.setWlanmodeFormatted(listPreferenceWlanMode.getValue());

        // Access Point text goes to essid/key and any other mode to the station pair, the same
        // split the mode listener uses.
        if (network.getWlanmodeFormatted().equals("Access Point")){
            network.setEssid(editTextEssid.getText());
            network.setKey(editTextKey.getText());
        }else{
            network.setStessid(editTextEssid.getText());
            network.setStkey(editTextKey.getText());
        }

        // Adds back the offset of two: index 0 becomes "2". If the value isn't in the list,
        // findIndexOfValue gives -1 and "1" is stored.
        network.setWpa((listPreferenceWPA.findIndexOfValue(listPreferenceWPA.getValue())+2)+"");

        network.setCountry(editTextCountry.getText());
        // parseInt throws if the channel value is null or not numeric.
        network.setChannel(Integer.parseInt(listPreferenceChannel.getValue()));
        config.setNetwork(network);
        PlayerFragment.hifidelio.setConfig(config);
        super.onDestroy();
    }
}
