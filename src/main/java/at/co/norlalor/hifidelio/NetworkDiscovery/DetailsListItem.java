/*
 * Holds one server found by network discovery and turns it into a Device for the select-device
 * list. The details text, which holds the IP address, becomes the Device's ip.
 */
package at.co.norlalor.hifidelio.NetworkDiscovery;

import at.co.norlalor.hifidelio.Device;

/**
 * One discovered nabucco server: its name and its details, which hold the server's IP address.
 */
public class DetailsListItem {

	/** The server name */
	private String name;

	/** The IP address of the server */
	private String details;

	public DetailsListItem(String name, String details) {
		this.name = name;
		this.details = details;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Creates the unselected device entry of this server for the select-device screen.
	 *
	 * @return the device with this server's name and IP address
	 */
	public Device createDevice() {
		// Each call makes a new Device, so selecting it does not change this item.
		return new Device(name, details, false);
	}
}
