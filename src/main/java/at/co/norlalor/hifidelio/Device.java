/*
 * Holds one row of the select-device screen; name and IP are fixed at construction, and only the
 * selected flag can change later.
 */
package at.co.norlalor.hifidelio;

/**
 * A device as listed on the select-device screen: its name, its IP and whether it is the selected
 * one.
 */
public class Device {

	private String name;
	private String ip;
	private boolean deviceSelected;

	public Device(String name, String ip, boolean deviceSelected) {
		this.name = name;
		this.ip = ip;
		this.deviceSelected = deviceSelected;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public boolean isDeviceSelected() {
		return deviceSelected;
	}

	/**
	 * The only mutator, so the selection can move without rebuilding entries.
	 */
	public void setDeviceSelected(boolean deviceSelected) {
		this.deviceSelected = deviceSelected;
	}
}
