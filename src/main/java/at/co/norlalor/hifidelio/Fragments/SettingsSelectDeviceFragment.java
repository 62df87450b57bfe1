/*
 * Builds the device-selection settings screen from three sources: the device the player is
 * connected to, devices stored in shared preferences, and devices reported by network discovery.
 * All of them go into one radio-button category. The user can also type an IP address. A worker
 * thread checks that address and asks the device for its system info, then its configuration. Each
 * result comes back as a message to a handler on the main thread, which replaces the shared player
 * and adds the device. When the fragment is destroyed, the stored devices are written back to
 * preferences as "name#@#ip" strings.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Device;
import at.co.norlalor.hifidelio.HifidelioDevice.ConfigCommands;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;
import at.co.norlalor.hifidelio.NetworkDiscovery.DetailsListItem;
import at.co.norlalor.hifidelio.NetworkDiscovery.NetworkDiscovery;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.RadioButtonPreferenceCategory;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class SettingsSelectDeviceFragment extends PreferenceFragment {
	private NetworkDiscovery discovery;

	private SharedPreferences prefs;
	/**
	 * Joins name and IP in each stored entry, so "name#@#ip" splits back into the two parts.
	 */
	public static final String SPLITTER = "#@#";

	private ProgressDialog progress;

	/**
	 * Holds the devices read from preferences plus any added by IP on this screen; onDestroy saves
	 * the whole list.
	 */
	private ArrayList<Device> statics = new ArrayList<Device>();
	/**
	 * Taken from the shared player when the fragment is constructed; every rebuild of deviceList
	 * puts it first.
	 */
	private Device connectedDevice = PlayerFragment.hifidelio.getDevice();
	private ArrayList<Device> deviceList = new ArrayList<Device>();
	/**
	 * NetworkDiscovery fills this list and then messages discoveryHandler, which reads it.
	 */
	private ArrayList<DetailsListItem> detailsList = new ArrayList<DetailsListItem>();

	/**
	 * Set on the main thread by the change listener, then read by the worker thread and by the
	 * communication handler.
	 */
	private String ip = "";

	private ConfigCommands conf;

	//Elements of the preference screen
	private RadioButtonPreferenceCategory targetCategory;
	private EditTextPreference newDeviceIp;

	/**
	 * sets retainInstance(true) and enables the options menu with setHasOptionsMenu(true)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity main = (MainActivity) getActivity();

		this.addPreferencesFromResource(R.xml.preferences_select_devices);
		main.setTitle(R.string.preference_device);
		main.setIcon(R.drawable.ic_action_setting);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Object[] array = null;
		Set<String> defaultSet = new TreeSet<String>();
		//define default setting for static devices
		defaultSet = prefs.getStringSet("statics", defaultSet);

		if (defaultSet != null)
			array = defaultSet.toArray();

		//read statics from Preferences and add them to the list
		for (Object entry : array) {
			// A stored entry must contain SPLITTER at least once, or parts[1] does not exist.
			String[] parts = ((String) entry).split(SPLITTER);
			// Stored devices are created with false as the third argument, while the one added
			// after CONFIG_RECEIVED gets true.
			statics.add(new Device(parts[0], parts[1], false));
		}

		// Created on the main thread, so results from the worker thread and from ConfigCommands,
		// which receives this handler, are handled there. The literal codes 1 and 2 come from the
		// worker thread.
		final Handler communication = new Handler() {
			@Override
			public void handleMessage(Message inputMessage) {
				switch (inputMessage.what) {

					// Final step, reached only after system info and then config have arrived. The
					// old player is stopped and replaced by one for the new IP. The device is
					// added to statics so it is saved.
					case Hifidelio.CONFIG_RECEIVED: {
						at.co.norlalor.hifidelio.HifidelioDevice.System sysInfo = conf.getSystem();
						PlayerFragment.hifidelio.stop();
						PlayerFragment.hifidelio = new Hifidelio(ip, null, sysInfo);
						PlayerFragment.startNewHifidelio();

						String name = conf.getConfig().getGeneral().getHostname();
						Device d = new Device(name, ip, true);

						targetCategory.addDevice(d);
						statics.add(d);
						MainActivity.showSuccessDialog(true, getString(R.string.new_device_success));
					}
					break;
					// Sent once isAvailable succeeds; only the dialog text changes.
					case 1:
						progress.setMessage(getString(R.string.connecting));
						break;
					case Hifidelio.SYSTEM_RECEIVED:
						progress.dismiss();
						// Passing this handler to requestConfig makes the config result arrive
						// back here as CONFIG_RECEIVED.
						if (conf.getSystem() != null) {
							//system info received, now read the configuration
							conf.requestConfig(this);
						} else {
							//no system info, the device could not be reached
							MainActivity.showSuccessDialog(false, getString(R.string.not_connected));
							PlayerFragment.startNewHifidelio();
						}
						break;
					case Hifidelio.NO_SYSTEM:
					// Code 2 is sent when isAvailable fails; it shares the no-system path.
					case 2:
						progress.dismiss();
						MainActivity.showSuccessDialog(false, getString(R.string.not_connected));
						// The current player goes on updating (after 201 its updates were paused).
						PlayerFragment.startNewHifidelio();
						break;
					default:
						Log.e("CONNECTION", "WRONG MESSAGE!");
						break;
				}
				super.handleMessage(inputMessage);
			}
		};

		targetCategory = (RadioButtonPreferenceCategory) findPreference("category_existing_device");
		connectedDevice.setDeviceSelected(true);
		deviceList.add(connectedDevice);
		deviceList.addAll(statics);

		// Shows the connected and stored devices before discovery reports anything.
		targetCategory.addAll(deviceList);   //add device currently connected and cached devices

		Handler discoveryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each discovery message rebuilds the whole list in the same order (connected,
				// stored, discovered), so repeated messages don't add duplicate rows.
				targetCategory.removeAll();
				deviceList.clear();
				// dont't lose currently connected and selected device in the list
				deviceList.add(connectedDevice);
				deviceList.addAll(statics);

				for (int i = 0; i < detailsList.size(); i++) {
					DetailsListItem item = detailsList.get(i);
					deviceList.add(item.createDevice());
				}

				targetCategory.addAll(deviceList);
				super.handleMessage(msg);
			}
		};

		discovery = new NetworkDiscovery(discoveryHandler, detailsList, getActivity());
		discovery.startDiscovery();

		newDeviceIp = (EditTextPreference) this.findPreference("txt_preferences_new_device");
		newDeviceIp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ip = (String) newValue;	//get IP-Address from Edit-Textfield preference

				// Clears the field, so the dialog opens empty next time.
				newDeviceIp.setText("");

				progress = ProgressDialog.show(MainActivity.ctx, getActivity().getString(R.string.connecting), getActivity().getString(R.string.finding));
				Resources res = getActivity().getResources();
				int appColor = res.getColor(R.color.hifideliotheme_color);

				// Looks up the platform's title divider by name; it is recolored only when that
				// view is found.
				int dividerId = res.getIdentifier("titleDivider", "id", "android");

				View titleDivider = progress.findViewById(dividerId);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(appColor);
				}

				progress.show();

				// The reachability check and requests run off the main thread; their results
				// return only through the communication handler.
				new Thread(new Runnable() {
					public void run() {
						if (!Hifidelio.isAvailable(ip)) {
							communication.sendEmptyMessage(2);    }
						else {
							communication.sendEmptyMessage(1);
							// Player updates are paused before talking to the new device. They
							// resume through the new Hifidelio in case 18, or through the current
							// one when no system info comes.
							PlayerFragment.hifidelio.stopUpdate();

							String address = ip;
							if (!address.startsWith("http://"))
								address = "http://" + address;
							if (!address.endsWith("/"))
								address += "/";
							conf = new ConfigCommands(communication, address);
							conf.requestSystem();   //requests the system info of the device
						}

					}
				}).start();
				// Returning true accepts the change.
				return true;
			}
		});
		newDeviceIp.setDefaultValue("");
		newDeviceIp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the click unhandled, so the default behavior of opening
				// the edit dialog goes ahead.
				return false;
			}
		});
	}


	/**
	 * Saves preferences
	 */
	@Override
	public void onDestroy() {
		SharedPreferences.Editor editor = prefs.edit();

		// A TreeSet keeps the entries sorted and drops duplicates with the same name and IP.
		Set<String> set = new TreeSet<String>();
		for (Device device : statics) {
			set.add(device.getName() + SPLITTER + device.getIp());
		}
		editor.putStringSet("statics", set);
		// commit writes synchronously, so the list is stored before the fragment goes away.
		editor.commit();
		super.onDestroy();
	}
}
