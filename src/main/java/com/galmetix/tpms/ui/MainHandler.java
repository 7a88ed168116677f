/*
 * Handles messages on the app's main handler. A scan-finished message advances a scan count kept
 * in App, passes it to App's alive status, and every SCANNING_TIMES_PERIOD_FOR_DETERMINE_TPMS
 * scans evaluates and resets that status. It then restarts the BLE scan after a short delay.
 * Pressure, temperature and alive messages go to the MainUI_TPMS given to setmMainUI_act, and are
 * dropped until one is set.
 */
package com.galmetix.tpms.ui;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.galmetix.tpms.ble.BleService;
import com.galmetix.tpms.global.App;

public class MainHandler extends Handler {

	private static final String LOGTAG = MainHandler.class.getSimpleName();
	public static final int ARG_NOTHING							= -1;

	public static final int MSG_BT_OFF							= 0;
	public static final int MSG_BT_ON							= 1;

	private static final int MSG_BT_GOT_1ST_DEVICE				= 2;
	private static final int MSG_BT_GOT_NEW_DEVICE				= 3;
	public static final int MSG_BT_SCAN_FINISHED				= 4;
	public static final int MSG_BT_START_SCANNING				= 6;
	public static final int MSG_TPMS_PSI_RESULT					= 10;
	public static final int MSG_TPMS_TEMP_RESULT				= 11;
	public static final int MSG_TPMS_IS_ALIVE					= 12;
	private static final int MSG_TPMS_BATTERY_LEVEL_LOW			= 13;
	private static final int MSG_BT_DEVICE_DISCONNECTED			= 8;
	private static final int MSG_BT_DEVICE_GOT_READ				= 9;
	private static final int TPMS_UPDATE_PERIOD_INJECTION		= 8;

	private MainUI_TPMS mMainUI_act									= null;

	void setmMainUI_act(MainUI_TPMS act) {
		this.mMainUI_act = act;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_BT_SCAN_FINISHED:

			// The count grows only while a vehicle is selected. Without one it returns to 0, so
			// the checks below do nothing.
			if (App.gCurrent_vehicle_info != null) {
				App.HOW_MANY_SCANNING_TIMES++;
			} else {
				App.HOW_MANY_SCANNING_TIMES = 0;
			}
			if (App.HOW_MANY_SCANNING_TIMES > 0) {
				if (App.gCurrent_vehicle_info != null) {
					App.setTpmsAliveStatus(App.HOW_MANY_SCANNING_TIMES);
				}
			}
			// If the period were 3, scans 1 and 2 only record status, and scan 3 evaluates it,
			// resets the count to 0 and clears the status.
			if (App.HOW_MANY_SCANNING_TIMES != 0
					&& App.HOW_MANY_SCANNING_TIMES % App.SCANNING_TIMES_PERIOD_FOR_DETERMINE_TPMS == 0) {
				if (App.gCurrent_vehicle_info != null) {
					App.isTpmsIndexAlive_new();
					App.HOW_MANY_SCANNING_TIMES = 0;
					App.clearTpmsAliveStatus();
				}
			}

			if (!BleService.isBleScanning()) {

				// This call has no null check on mMainUI_act, so on Android M or later
				// setmMainUI_act must run before the first scan finishes.
				if (App.getSDKVersion() >= Build.VERSION_CODES.M) {
					mMainUI_act.checkGpsEnabled();
				}

				// The delay is 8 milliseconds. The lists are cleared just before the new update
				// scan, so that scan fills them afresh.
				App.gMainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						App.clearTPMS_Lists();
						App.gBleService.startBleScan(
								App.gMainHandler,
								true,
								BleService.SCAN_MODE_FOR_UPDATE);

					}
				}, TPMS_UPDATE_PERIOD_INJECTION);
			}

			break;
		case MSG_TPMS_PSI_RESULT:

			if (mMainUI_act != null) {

				mMainUI_act.setPsiAndBatteryLevel(msg.obj.toString(), msg.arg1, msg.arg2);
			}
			break;
		case MSG_TPMS_TEMP_RESULT:

			if (mMainUI_act != null) {

				mMainUI_act.setTemp(msg.obj.toString(), msg.arg1);
			}
			break;
		case MSG_TPMS_IS_ALIVE:

			if (mMainUI_act != null) {

				mMainUI_act.setTpmsAliveUI_new();
			}
			break;
		}
	}

}
