/*
 * Shows the device's general settings (hostname, description, zone, beta-firmware flag), checks
 * the installed firmware against the version offered online, runs a firmware install, and sends
 * edits back when the screen is destroyed. onActivityCreated builds one handler and asks
 * PlayerFragment.hifidelio for the config. The handler drives every step after that: the config
 * reply fills the widgets through handleConfigReceived, which then asks for the online version.
 * The version reply enables the version button, whose click calls startLoadingFirmware, and
 * install progress and result messages update or close that method's dialog. The handler and
 * startLoadingFirmware share version, newVersion, dialog and btnVersion.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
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
import android.view.View;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.HifidelioDevice.Config;
import at.co.norlalor.hifidelio.HifidelioDevice.ConfigCommands;
import at.co.norlalor.hifidelio.HifidelioDevice.General;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

public class SettingsGeneralFragment extends PreferenceFragment{

    /**
     * Installed firmware version, set in handleConfigReceived. It stays empty when the device
     * reports no system info, and then no online version is requested.
     */
    private String version="";
    private String newVersion="";
    private Preference btnVersion;
    private CheckBoxPreference betaFirmware;
    private Handler handler;
    private boolean pendingSystem;
    private ProgressDialog dialog;

    private ListPreference listPreference;
    private EditTextPreference editTextHostname;
    private EditTextPreference editTextDescription;

    private Config config;
    private General general;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeping the instance across activity recreation keeps config, general and the widget
        // references that onDestroy reads.
        setRetainInstance(true);
        addPreferencesFromResource(R.xml.preferences_general);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu(true) in onCreate is what makes this callback run, so the activity's
        // menu items are removed while this screen shows.
        menu.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity main=(MainActivity)getActivity();
        main.setTitle(R.string.preference_general);
        main.setIcon(R.drawable.ic_action_setting);
        main.showLoadingDialog();
        // Created on the UI thread in this callback, so handleMessage also runs there and may
        // touch the preference widgets directly.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // online firmware version received
                    case Hifidelio.FIRMWARE_VERSION_RECEIVED:
                        newVersion=PlayerFragment.hifidelio.getFirmwareVersion();
                        // An update is offered on any difference, not only on a newer version. A
                        // matching version leaves the button disabled. The text comes from main,
                        // as the reply may arrive after the screen was left.
                        if (!version.equals(newVersion)){
                            btnVersion.setEnabled(true);
                            btnVersion.setSummary(main.getString(R.string.update_available)+" "+newVersion);
                            btnVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    startLoadingFirmware(newVersion);
                                    return true;
                                }
                            });
                        }
                        break;
                    // firmware installation succeeded
                    case Hifidelio.FIRMWARE_INSTALL_SUCCESS:
                        // dialog is created in startLoadingFirmware, which is where this handler
                        // is passed to the install call.
                        dialog.dismiss();
                        showInstallationSuccess(getActivity(),true,ConfigCommands.message);
                        // After a successful install the new version is the installed one, so the
                        // title shows it and the button is disabled again.
                        btnVersion.setTitle(newVersion);
                        btnVersion.setSummary("");
                        btnVersion.setEnabled(false);
                        break;
                    // firmware installation failed
                    case Hifidelio.FIRMWARE_INSTALL_FAILED:
                        dialog.dismiss();
                        showInstallationSuccess(getActivity(),false,ConfigCommands.message);
                        break;
                    // firmware installation progress
                    case Hifidelio.DIALOG_MESSAGE:
                        // The progress text is read from the static ConfigCommands.firmwareStatus;
                        // nothing is taken from msg itself.
                        dialog.setMessage(ConfigCommands.firmwareStatus);
                        break;
                    // config received
                    case Hifidelio.CONFIG_RECEIVED:

                        // This is the reply to requestConfig below. Closing the loading dialog
                        // shown above comes first, then the widgets are filled.
                        main.dismissLoadingDialog();
                        handleConfigReceived();

                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Sent only after handler exists, because every later step arrives as a message on it.
        PlayerFragment.hifidelio.requestConfig(handler);
    }

    private void startLoadingFirmware(String newFirmware){
        // The dialog message reads, in order: the pre text, the installed version, the in text,
        // and the target version.
        dialog=ProgressDialog.show(MainActivity.ctx,getString(R.string.update_hifidelio), getString(R.string.update_dialog_pre)+version+ getString(R.string.update_dialog_in)+newFirmware);
        Resources res = getResources();
        int actionbarColor = res.getColor(R.color.hifideliotheme_color);
        // The framework's title divider is looked up by name. When it can't be found the null
        // check skips the colouring.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(actionbarColor);
        }
        dialog.show();
        // Started after the dialog exists, since the install messages update and dismiss it.
        PlayerFragment.hifidelio.getAndInstallFirmware(handler);
    }

    private void handleConfigReceived(){
        config= PlayerFragment.hifidelio.getConfig();
        general=config.getGeneral();
        editTextHostname=(EditTextPreference)findPreference("txt_preferences_general_hostname");
        editTextHostname.setText(general.getHostname());
        editTextDescription=(EditTextPreference)findPreference("txt_preferences_general_description");
        editTextDescription.setText(general.getDescription());
        listPreference=(ListPreference)findPreference("list_preferences_general_myzone");

        // Entries and entry values come from the same zone array, so each shown label is also the
        // value stored.
        listPreference.setEntryValues(general.getZone());
        listPreference.setEntries(general.getZone());
        listPreference.setDefaultValue(general.getMyzone());
        listPreference.setValue(general.getMyzone());

        // Read the local Version
        btnVersion=findPreference("btn_preferences_general_version");
        // The online check runs only when system info is present, because the comparison needs a
        // local version.
        if (PlayerFragment.hifidelio.getSystem()!=null){
            version=PlayerFragment.hifidelio.getSystem().getVersion();
            btnVersion.setTitle(version);
            btnVersion.setEnabled(false);
            btnVersion.setSummary("");
            // Requested after version is set, so the FIRMWARE_VERSION_RECEIVED branch compares
            // against the installed value.
            PlayerFragment.hifidelio.requestFirmwareVersion(handler);
        }

        betaFirmware=(CheckBoxPreference)findPreference("checkbox_beta_firmware");
        betaFirmware.setChecked(general.isDevFirmware());
    }

    public static void showInstallationSuccess(Context context,boolean success, String message){
        // The context argument is not passed on; the dialog is shown by MainActivity's static
        // method.
        MainActivity.showSuccessDialog(success,message);
    }

    @Override
    public void onDestroy() {
        // Copies every widget back into general and sends the whole config. Before
        // handleConfigReceived has run there is nothing to send.
        if (general == null) {
            super.onDestroy();
            return;
        }
        general.setHostname(editTextHostname.getText());
        general.setDescription(editTextDescription.getText());
        general.setMyzone(listPreference.getValue());
        general.setDevFirmware(betaFirmware.isChecked());

        // The edited general section is put back into the full config, which is then sent in one
        // call.
        config.setGeneral(general);
        PlayerFragment.hifidelio.setConfig(config);
        super.onDestroy();
    }
}
