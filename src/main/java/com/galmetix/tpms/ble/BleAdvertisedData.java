package com.galmetix.tpms.ble;

/**
 * What BleUtil reads out of an advertisement.
 */
public class BleAdvertisedData {

	private final String mName;

	public BleAdvertisedData(String name) {
		mName = name;
	}

	/**
	 * The advertised local name, or null when the advertisement has none.
	 */
	public String getName() {
		return mName;
	}
}
