/*
 * Plain holder for the general device settings; every field is set in the constructor, and all but
 * the zone list can be changed through setters.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

/**
 * The general part of the device config: hostname, description, the zone of the device, the zones
 * to choose from and the beta-firmware flag. Config builds it from the device's JSON and writes it
 * back.
 */
public class General {

	private String hostname;
	private String description;
	/**
	 * myzone is the device's own zone, and zone holds the choices it can be set to.
	 */
	private String myzone;
	private String[] zone;
	private boolean devFirmware;

	public General(String hostname, String description, String myzone, String[] zone, boolean devFirmware) {
		this.hostname = hostname;
		this.description = description;
		this.myzone = myzone;
		this.zone = zone;
		this.devFirmware = devFirmware;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMyzone() {
		return myzone;
	}

	public void setMyzone(String myzone) {
		this.myzone = myzone;
	}

	/**
	 * Returns the array itself, not a copy, so a caller's changes to its elements show here too.
	 */
	public String[] getZone() {
		return zone;
	}

	public boolean isDevFirmware() {
		return devFirmware;
	}

	/**
	 * true marks the beta-firmware flag as on.
	 */
	public void setDevFirmware(boolean devFirmware) {
		this.devFirmware = devFirmware;
	}
}
