/*
 * Shows the known devices as checkbox preferences styled as radio buttons, with one Device per
 * preference at the same index in devices. When the user checks an entry, its summary is taken as
 * the device address. A progress dialog appears, and a worker thread checks that the device is
 * reachable. It then pauses the current player and asks ConfigCommands for the device's system
 * status. Replies arrive at the communication Handler. A system reply leads to a config request,
 * and a config reply replaces PlayerFragment.hifidelio and checks only the chosen entry. Every
 * failure path shows a failure dialog and restarts the current player. The change listener always
 * refuses the change, so a checkbox only changes when the Handler does it after success.
 */
package at.co.norlalor.hifidelio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.ConfigCommands;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

import java.util.ArrayList;

public class RadioButtonPreferenceCategory extends PreferenceCategory {

	/**
	 * Created without a Looper argument, so it runs messages on the thread that called init, where
	 * the dialog and preferences are changed.
	 */
	private Handler communication = null;

	/**
	 * The entry the user chose, kept until CONFIG_RECEIVED so it can be marked as the only checked
	 * one.
	 */
	private CheckBoxPreference pendingPreference = null;

	/**
	 * Index i here matches getPreference(i) because addDevice adds to both in the same order.
	 */
	private ArrayList<Device> devices = new ArrayList<Device>();
	
	private ProgressDialog progress = null;
	
	private ConfigCommands conf = null;
	
	private String ip = "";
	
	private Preference.OnPreferenceChangeListener listener = null; 

	public RadioButtonPreferenceCategory(Context context) {
		super(context);
		init();
	}

	public RadioButtonPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadioButtonPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		// Create a new OnPreferenceChangeListener
		listener = new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						CheckBoxPreference actualCheckboxPreference = (CheckBoxPreference) preference;
	
						if ((Boolean) newValue) {

							pendingPreference = actualCheckboxPreference;
							// The summary holds the device address set in addDevice; concatenation
							// turns the CharSequence into a String.
							ip = ""+pendingPreference.getSummary();
							
							
				    	   	progress = ProgressDialog.show(MainActivity.ctx, getContext().getString(R.string.connecting),getContext().getString(R.string.finding));
				    	   	Resources res = getContext().getResources();
							int appColor = res.getColor(R.color.hifideliotheme_color);
				
							// Looks up the framework's dialog title divider by name to tint it.
							// The id may not resolve, hence the null check.
							int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
							View titleDivider = progress.findViewById(titleDividerId);
				
							if (titleDivider != null)
								titleDivider.setBackgroundColor(appColor);
				
							//request System first, to check if available
				    	   	progress.show();
				
							// Make network calls off the main thread
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									if(!Hifidelio.isAvailable(ip))
									{
										// device not reachable
										communication.sendEmptyMessage(2);
									}
									else {
										// connecting
										communication.sendEmptyMessage(1);
										
						    	    	// Stops the current device's updates while the new one is
						    	    	// queried; the failure branches restart them through
						    	    	// startNewHifidelio.
						    	    	PlayerFragment.hifidelio.stopUpdate();
										
										String ip_extended = ip;
										
										if(!ip_extended.startsWith("http://"))
											ip_extended = "http://"+ip_extended;
										
										if(!ip_extended.endsWith("/"))
											ip_extended = ip_extended+"/";
										
										
										conf = new ConfigCommands(communication, ip_extended);
										conf.requestSystem();
										
					    	   	   		
									}
									
								}
							}).start();		    	   		
			
						} else {
							// Toggle it back on, user cannot uncheck.
							actualCheckboxPreference.setChecked(true);
						}
						// Always return false.
						return false;
					}
				};

		// 1 shows progress, 2 and 201 report not connected and resume the current player, 21
		// requests the config after the system status arrives, and 18 switches to the new device.
		communication = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case Hifidelio.SYSTEM_RECEIVED:
					// system status received
					progress.dismiss();
					// A null system means the device did not answer usefully, so the switch is
					// abandoned and the current player resumes.
					if(conf.getSystem() != null) {
						
						// Passing this Handler routes the config reply back here as
						// CONFIG_RECEIVED.
						conf.requestConfig(this);											
					}
					else
					{
						MainActivity.showSuccessDialog(false,MainActivity.ctx.getString(R.string.not_connected));
						PlayerFragment.startNewHifidelio();
					}
					break;
				case 1:
					progress.setMessage(MainActivity.ctx.getString(R.string.update));
					break;
				case 2:
				case Hifidelio.NO_SYSTEM:
					progress.dismiss();
					MainActivity.showSuccessDialog(false,MainActivity.ctx.getString(R.string.not_connected));
					// The current player goes on updating (after 201 its updates were paused).
					PlayerFragment.startNewHifidelio();
					break;
				case Hifidelio.CONFIG_RECEIVED:
					
					at.co.norlalor.hifidelio.HifidelioDevice.System system = conf.getSystem();
					
					PlayerFragment.hifidelio.stop();
					PlayerFragment.hifidelio = new Hifidelio(ip, null ,system);
					PlayerFragment.startNewHifidelio();
					
					// Uncheck the last selected preference
					for (int i = 0; i < getPreferenceCount(); i++) {

						// Compares by identity, so only the exact preference the user tapped
						// becomes checked, and the Device at the same index is marked selected.
						if (pendingPreference == getPreference(i)) {
							pendingPreference.setChecked(true);
							devices.get(i).setDeviceSelected(true);
							

						} else {
							((CheckBoxPreference) getPreference(i)).setChecked(false);
							devices.get(i).setDeviceSelected(false);
						}
					}
					
					MainActivity.showSuccessDialog(true,MainActivity.ctx.getString(R.string.new_device_success));
					break;
				default:
					Log.e("CONNECTION","WRONG MESSAGE!");
				}
				
				super.handleMessage(msg);
			}
		};
	}

	public void addDevice(Device device) {
		
		// Create a new CheckBoxPreference
		final CheckBoxPreference preference = new CheckBoxPreference(getContext());

		// Set the text for the CheckBoxPreference.
		preference.setChecked(device.isDeviceSelected());
		preference.setTitle(device.getName());
		preference.setSummary(device.getIp());
		preference.setWidgetLayoutResource(R.layout.radio_button);

		// Add the OnPreferenceChangeListener.
		preference.setOnPreferenceChangeListener(listener);
		
		devices.add(device);
		// Add the CheckBoxPreference to this category.
		addPreference(preference);
	}
	
	public void addAll(ArrayList<Device> dvcs) {
		
		for(Device d : dvcs) {
			addDevice(d);
		}
	}
	
	@Override
	public boolean addPreference(Preference preference) {
		CheckBoxPreference newPreference = (CheckBoxPreference) preference;
		// Checking a new entry first clears every existing one, so at most one is checked. The new
		// Device is already in devices at index getPreferenceCount(), and the loop stops before
		// it.
		if(newPreference.isChecked()) {
			for (int i = 0; i < getPreferenceCount(); i++) {
				devices.get(i).setDeviceSelected(false);
				((CheckBoxPreference) getPreference(i)).setChecked(false);
			}
		}
		
		return super.addPreference(newPreference);
	}
	
	@Override
	public boolean removePreference(Preference preference) {

		return super.removePreference(preference);
	}
	
	@Override
	public void removeAll() {
		// Clears devices along with the preferences so that indexes stay matched.
		devices.clear();
		super.removeAll();
	}
}
