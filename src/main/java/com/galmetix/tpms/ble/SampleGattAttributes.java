package com.galmetix.tpms.ble;

public class SampleGattAttributes {
	/**
	 * The Bluetooth SIG's Heart Rate Measurement characteristic.
	 */
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
