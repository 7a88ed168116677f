package com.galmetix.tpms.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmetix.tpms.global.App;
import com.galmetix.tpms.ui.MainHandler;

/**
 * Receives the Bluetooth adapter's broadcasts that App registers it for, and tells the main handler
 * when the adapter turns on or off.
 */
public class BtReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_ON:
					App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_ON,
							MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
					break;
				case BluetoothAdapter.STATE_OFF:
					App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_OFF,
							MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
					break;
				default:
					break;
			}
		}
	}
}
