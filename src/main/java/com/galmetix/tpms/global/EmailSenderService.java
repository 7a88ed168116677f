/*
 * Sends one warning email per intent, on the worker thread where IntentService handles its intents
 * one at a time. The body is the current vehicle's name in parentheses followed by the text for
 * the intent's warning code. The sender address, its password and the receiving address come from
 * intent extras and are handed to GmailSender.
 */
package com.galmetix.tpms.global;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.galmetix.tpms.R;
import com.galmetix.tpms.util.GmailSender;

public class EmailSenderService extends IntentService {

	private static final String LOGTAG = EmailSenderService.class.getSimpleName();

	public EmailSenderService() {
		super(LOGTAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no current vehicle, nothing is shown or sent.
		if (App.gCurrent_vehicle_info == null) {
			return;
		}

		Toast.makeText(
				App.getApplication(),
				getResources().getString(R.string.toast_sending_warning_email),
				Toast.LENGTH_SHORT)
		.show();

		// A name of Truck becomes (Truck), and a null name becomes ().
		String tVehicleName = App.gCurrent_vehicle_info.getVehicle_name();
		if (tVehicleName == null) {
			tVehicleName = "()";
		} else {
			tVehicleName = "(" + tVehicleName + ")";
		}

		String sendingMailboxAddr = intent.getStringExtra(App.KEY_SENDING_MAILBOX_ADDR);
		String sendingMailboxPwd = intent.getStringExtra(App.KEY_SENDING_MAILBOX_PWD);
		String receivingMailboxAddr = intent.getStringExtra(App.KEY_RECEIVING_MAILBOX_ADDR);
		int tWarningType = intent.getIntExtra(App.KEY_WARNING_TYPE, -1);
		// Only the pressure and battery codes add warning text. Any other code, including the
		// default -1 when the extra is absent, sends only the bracketed name.
		switch (tWarningType) {
		case App.WARNING_TYPE_PRESSURE_HIGH:
			tVehicleName = tVehicleName + getString(R.string.warning_pressure_too_high);
			break;
		case App.WARNING_TYPE_PRESSURE_LOW:
			tVehicleName = tVehicleName + getString(R.string.warning_pressure_too_low);
			break;
		case App.WARNING_TYPE_BATTERY_LOW:
			tVehicleName = tVehicleName + getString(R.string.warning_battery_low);
			break;
		}
		// Any failure while building or sending the mail is only logged. The intent is not
		// retried.
		try {
			GmailSender sender = new GmailSender(sendingMailboxAddr, sendingMailboxPwd);
			sender.sendMail(
					getString(R.string.warning_title),
					tVehicleName,
					sendingMailboxAddr,
					receivingMailboxAddr);
		} catch (Exception e) {
			Log.e("onHandleIntent,SendMail", e.getMessage(), e);
		}
	}
}
