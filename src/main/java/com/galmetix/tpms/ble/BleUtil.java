package com.galmetix.tpms.ble;

import java.nio.charset.Charset;

public class BleUtil {

	private static final int AD_TYPE_SHORTENED_LOCAL_NAME = 0x08;
	private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

	/**
	 * Walks the advertisement's length-type-data structures, stopping at a zero length or at the
	 * end of the bytes. The complete local name wins over a shortened one.
	 */
	public static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
		String name = null;
		int index = 0;
		while (advertisedData != null && index < advertisedData.length) {
			int length = advertisedData[index++] & 0xFF;
			if (length == 0 || index >= advertisedData.length)
				break;
			int type = advertisedData[index] & 0xFF;
			int dataLength = Math.min(length, advertisedData.length - index) - 1;
			if (type == AD_TYPE_COMPLETE_LOCAL_NAME
					|| (type == AD_TYPE_SHORTENED_LOCAL_NAME && name == null)) {
				name = new String(advertisedData, index + 1, dataLength, Charset.forName("UTF-8"));
			}
			index += length;
		}
		return new BleAdvertisedData(name);
	}
}
