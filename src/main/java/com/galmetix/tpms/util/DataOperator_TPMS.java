/*
 * Decodes tire-pressure sensor broadcasts, given as space-separated hex byte strings, into
 * temperature, pressure and battery values and posts them to the main UI handler. The broadcast
 * entry point picks bytes by fixed position. It decodes temperature first, because the pressure
 * correction takes the decoded temperature string. It then maps the device name to a sensor number
 * and sends two messages through App.sendMsg2UI. The class also holds two unrelated helpers: one
 * returns today's date and one checks email address format.
 */
package com.galmetix.tpms.util;

import com.galmetix.tpms.ble.BleService;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.ui.MainHandler;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataOperator_TPMS {
	private static final String LOGTAG = DataOperator_TPMS.class.getSimpleName();

	public static final int DEVICE_TPMS_ALL = 0;
	public static final int DEVICE_TPMS_1 = 1;
	public static final int DEVICE_TPMS_2 = 2;
	public static final int DEVICE_TPMS_3 = 3;
	public static final int DEVICE_TPMS_4 = 4;
	public static final int DEVICE_TPMS_5 = 5;
	public static final int DEVICE_TPMS_6 = 6;

	/* temperature sign */
	public static final String OVERHEAT_TEMP_STRING = "INVALID_H";
	public static final String OVERCOOL_TEMP_STRING = "INVALID_C";
	/**
	 * Decoded temperatures above this bound, or below the next, are reported as the INVALID
	 * strings instead of a number.
	 */
	private final static int OVERHEAT_TEMP_INT = 80;
	private final static int OVERCOOL_TEMP_INT = -25;

	/* battery level sign */
	private final static int LOW_BATTERY_LEVEL = 40;

	/* additive temperature correction */
	private final static int TEMPERATURE_FIX = 0;

	private static final String SPACE = " ";

	public static String getCurrentDate() {
		Date date = new Date();
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				java.util.Locale.US);
		return sdf.format(date);
	}

	public static boolean chkEmailAddr(String email_addr) {
		String check = "^(?![a-z0-9A-Z]@)[a-z0-9A-Z]+([-|.][a-z0-9A-Z]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email_addr);
		return matcher.matches();
	}

	/**
	 * process TPMS device broadcast data
	 * */
	public static void processTMPSData_only_broadcast(String data,
			String device_name) {

		int batteryLevel;
		// Stays 0 (all) when the name matches none of the six known sensor names.
		int device = DEVICE_TPMS_ALL;
		// The packet must hold at least 46 tokens. Pressure is tokens 41 and 42 and temperature is
		// 43 and 44, each high byte first. Battery is token 45.
		String[] final_data = data.split(SPACE);
		// Temperature is decoded first because getPsiOffset needs the result.
		String result_temp = getTemperature(final_data[43] + final_data[44]);
		String result_psi = getPsiOffset(final_data[41] + final_data[42],
				result_temp);
		batteryLevel = getBatteryLevel(final_data[45]);

		if (device_name.equalsIgnoreCase(BleService.DEVICE_NAME_ML_TPMS_1))
			device = DEVICE_TPMS_1;
		else if (device_name.equalsIgnoreCase(BleService.DEVICE_NAME_ML_TPMS_2))
			device = DEVICE_TPMS_2;
		else if (device_name.equalsIgnoreCase(BleService.DEVICE_NAME_ML_TPMS_3))
			device = DEVICE_TPMS_3;
		else if (device_name.equalsIgnoreCase(BleService.DEVICE_NAME_ML_TPMS_4))
			device = DEVICE_TPMS_4;
		else if (device_name.equalsIgnoreCase(BleService.DEVICE_NAME_ML_TPMS_5))
			device = DEVICE_TPMS_5;
		else if (device_name.equalsIgnoreCase(BleService.DEVICE_NAME_ML_TPMS_6))
			device = DEVICE_TPMS_6;
		// receive TPMS data, send to main activity
		App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_TPMS_PSI_RESULT, device,
				batteryLevel, result_psi);
		// The temperature message has no battery level, so ARG_NOTHING stands in for it.
		App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_TPMS_TEMP_RESULT,
				device, MainHandler.ARG_NOTHING, result_temp);

	}

	/* hexadecimal to int */
	private static int hexString2Int(String hexStr) {
		// Throws NumberFormatException on any non-hex text.
		return Integer.parseInt(hexStr, 16);
	}

	/* temperature sign, bit16, first bit of high byte */
	private static String getTemperature(String hexStr) {
		boolean sign_negetive = false;
		String final_result;
		// Only a high byte of exactly 80 marks a negative value; the low byte is the magnitude,
		// e.g. "8012" gives -18 and "0019" gives 25.
		if (hexStr.startsWith("80")) {// negative temperature use sign
			// bit: 1
			sign_negetive = true;
			hexStr = hexStr.substring(2);
		}
		int result = hexString2Int(hexStr) + TEMPERATURE_FIX;
		if (sign_negetive)
			result = -result;
		// E.g. "005A" decodes to 90, which is over 80, so INVALID_H is returned.
		if (result > OVERHEAT_TEMP_INT)
			final_result = OVERHEAT_TEMP_STRING;
		else if (result < OVERCOOL_TEMP_INT)
			final_result = OVERCOOL_TEMP_STRING;
		else
			final_result = String.valueOf(result);
		return final_result;
	}

	/* psi, bit16, raw value in 0.1 psi, rounded to 0.5 psi */
	@SuppressWarnings("unused")
	private static String getPsi(String hexStr) {

		int result = hexString2Int(hexStr);
		String final_result;

		// Raw 50 means 5.0 psi; anything lower reports "0".
		if (result < 50)// <5psi, consider as no inflition
			final_result = "0";
		else {
			String str_result = String.valueOf(result);
			String str_decimal_num = str_result.substring(str_result.length() - 1);
			int decimal_num = Integer.valueOf(str_decimal_num);
			StringBuilder sb_result = new StringBuilder(str_result);

			if (decimal_num <= 2)// 0 ~ 2
				sb_result.setCharAt(str_result.length() - 1, '0');// ascii char

			else if (decimal_num > 2 && decimal_num < 8)// 3 ~ 7
				sb_result.setCharAt(str_result.length() - 1, '5');

			else if (decimal_num >= 8) {// 8 ~ 9
				// E.g. raw 329 becomes 339, then "330", giving "33.0"; raw 327 gives "32.5".
				int str_result_int = result + 10;
				sb_result = new StringBuilder(String.valueOf(str_result_int));
				sb_result.setCharAt(sb_result.length() - 1, '0');
			}
			// The raw value is in tenths, so the point goes before the last digit.
			sb_result.insert(sb_result.length() - 1, ".");
			final_result = sb_result.toString();
		}
		return final_result;
	}
	
	/* psi, bit16, raw value in 0.1 psi, 
	 * then corrected to 25ºC and rounded to 0.5 psi */
	private static String getPsiOffset(String hexStr, String result_temp) {
		
		String final_result;
		int result = hexString2Int(hexStr);
		// Every result, zero included, is formatted with exactly one decimal place.
		DecimalFormat df = new DecimalFormat("#0.0");// unified digit count
		
		if (result < 50)// <5psi,unrealistic when below this value, consider as no inflition
			final_result = df.format(0.0f);
		
		else {
			String str_result = String.valueOf(result);
			StringBuilder sb_result = new StringBuilder(str_result);
			sb_result.insert(sb_result.length() - 1, ".");
			
			float psi_float = Float.valueOf(sb_result.toString());
			/***************** offset 25 *****************/
			// temp can be negative : eg: str_temp = -18
			int temp = 0;
			// Out-of-range temperatures fall back to 0 for the correction.
			if (result_temp.equalsIgnoreCase(OVERHEAT_TEMP_STRING))
				temp = 0;
			else if (result_temp.equalsIgnoreCase(OVERCOOL_TEMP_STRING))
				temp = 0;
			else{
				// Non-numeric temperature text leaves temp at 0.
				try { // avoid special values like "--"
					temp = Integer.valueOf(result_temp);
				} catch (NumberFormatException e) {
				}
			}
			
			// Worked example: 32.0 psi at 12 degrees gives 32.0 - 32.0/650*13 = 31.36.
			// Temperatures above 25 make the term add instead.
			psi_float = psi_float - (psi_float / 650) * (25 - temp);

			// new BigDecimal(float) takes the float's exact binary value, which is then rounded
			// half-up to one decimal, e.g. 31.36 becomes 31.4.
			psi_float = new BigDecimal(psi_float).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			String str_result1 = String.valueOf(psi_float);// float to string
			StringBuilder sb_result1 = new StringBuilder(str_result1);
			/******************************************/
			
			// round the tenth digit to 0 or 5
			String str_decimal_num = sb_result1.substring(sb_result1.length() - 1);// decimal digit/ 10th place
			// The digit after the point decides the rounding, e.g. 31.4 has 4, so it becomes 31.5.
			int decimal_num = Integer.valueOf(str_decimal_num);
			
			if (decimal_num <= 2)// 0 ~ 2
				sb_result1.setCharAt(sb_result1.length() - 1, '0');// ascii char

			else if (decimal_num > 2 && decimal_num < 8)// 3 ~ 7
				sb_result1.setCharAt(sb_result1.length() - 1, '5');

			else if (decimal_num >= 8) {// 8 ~ 9
				// E.g. 31.8 becomes 32.8, and zeroing the tenths gives 32.0.
				psi_float = psi_float + 1;
				str_result1 = String.valueOf(psi_float);
				sb_result1 = new StringBuilder(str_result1);
				sb_result1.setCharAt(sb_result1.length() - 1, '0');
			}

			final_result = df.format(Float.parseFloat(sb_result1.toString()));
		}
		return final_result;
	}

	/* battery level, one byte */
	private static int getBatteryLevel(String hexStr) {
		// A single byte decodes to 0 to 255.
		return hexString2Int(hexStr);
	}
}
