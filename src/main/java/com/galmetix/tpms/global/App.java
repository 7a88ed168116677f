/*
 * Keeps the process-wide state of a tyre-sensor monitoring app and the helpers that act on it.
 * onCreate stores the instance in a static field, starts the BLE service, registers a Bluetooth
 * broadcast receiver and loads the vehicle list from the database. Scan results arrive in six
 * per-wheel MAC lists. setTpmsAliveStatus records matches against the current vehicle's expected
 * MACs into three-slot history arrays. isTpmsIndexAlive_new or isTpmsIndexAlive then turns these
 * into the six alive flags and posts a message to the main handler. Warnings go out through a
 * modal dialog with ringtone and vibration, or through SMS and email built from the current
 * vehicle's settings.
 */
package com.galmetix.tpms.global;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.galmetix.tpms.R;
import com.galmetix.tpms.ble.BleService;
import com.galmetix.tpms.ble.BtReceiver;
import com.galmetix.tpms.entity.DatabaseOperator;
import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.ui.MainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class App extends Application
{
	private static final String LOGTAG = App.class.getSimpleName();
	public static final boolean LOGV_ENABLED = false;

	/**
	 * Set by startBleService and reused by stopBleService, so stopping only works after a start
	 * has assigned it.
	 */
	public static Intent gIntent_ble;
	public static BleService gBleService;
	public static MainHandler gMainHandler;
	public static DatabaseOperator gDbOperator;
	/**
	 * Assigned in onCreate before init runs; every static helper that reads it assumes onCreate
	 * has already happened.
	 */
	private static App singleton;
	private static BtReceiver gBtReceiver;

	public static SharedPreferences gSharedPreferences = null;
	/**
	 * Replaced wholesale, not edited in place, by initDatabaseOperator and
	 * refresh_gArrayList_vehicle_info.
	 */
	public static ArrayList<VehicleInfo> gArraylist_vehicle_info;
	/**
	 * Must be non-null before any warning, SMS, email or alive-status method runs, because they
	 * all read it without a null check.
	 */
	public static VehicleInfo gCurrent_vehicle_info;
	public static boolean gIsBleDeviceConnected = false;
	/**
	 * Per-wheel lists of MAC strings seen in the current scan, indexed 1 to 6 to match
	 * getVehicle_mac_1 through getVehicle_mac_6.
	 */
	public static ArrayList<String> gArrayList_TPMS_1 = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_2 = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_3 = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_4 = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_5 = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_6 = new ArrayList<String>();

	/**
	 * Raw advertisement payloads for each wheel, kept beside the MAC lists and cleared with them
	 * in clearTPMS_Lists.
	 */
	public static ArrayList<String> gArrayList_TPMS_1_raw_data = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_2_raw_data = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_3_raw_data = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_4_raw_data = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_5_raw_data = new ArrayList<String>();
	public static ArrayList<String> gArrayList_TPMS_6_raw_data = new ArrayList<String>();

	/**
	 * Each map describes one scanned device, presumably under the KEY_DEVICE_* keys declared
	 * below.
	 */
	public static ArrayList<Map<String,Object>> gArrayList_data_devices = new ArrayList<Map<String,Object>>();

	/**
	 * Gate for showAlarmDialog: true while a warning dialog is showing, so a second call does
	 * nothing until OK is pressed or WARNING_DURATION passes.
	 */
	public static boolean isWarningNow = false;
	/**
	 * Inside this class it is only ever cleared, by the delayed task that showAlarmDialog posts
	 * WARNING_INTERVAL after a dialog opens.
	 */
	public static boolean isInWarningCycle = false;

	/**
	 * Final per-wheel result read by the UI; index 0 is wheel 1 and index 5 is wheel 6.
	 */
	public static boolean[] gArray_tpms_index_alive = {false, false, false, false, false, false};
	/**
	 * One slot per scan pass. setTpmsAliveStatus writes slot howManyTimes-1, and
	 * isTpmsIndexAlive_new counts a wheel alive if any slot is true.
	 */
	private static boolean[] gArray_tpms1_alive = {false, false, false};
	private static boolean[] gArray_tpms2_alive = {false, false, false};
	private static boolean[] gArray_tpms3_alive = {false, false, false};
	private static boolean[] gArray_tpms4_alive = {false, false, false};
	private static boolean[] gArray_tpms5_alive = {false, false, false};
	private static boolean[] gArray_tpms6_alive = {false, false, false};

	public static final int SCANNING_TIMES_PERIOD_FOR_DETERMINE_TPMS = 3;

	/**
	 * How long the warning dialog, ringtone and vibration last before the delayed task in
	 * showAlarmDialog stops them.
	 */
	private static final int WARNING_DURATION = 60*1000; /*60 second*/
	/**
	 * 30 min = 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final int WARNING_INTERVAL = 30*60*1000; /*Warning cycle (30min)*/
	public static int HOW_MANY_SCANNING_TIMES = 0;
	public static Locale gLocale;

	/**
	 * The vehicle type identifiers
	 */
	public static final int VEHICLE_TYPE_2_WHEELS_BICYCLE = 2;
	public static final int VEHICLE_TYPE_2_WHEELS_MOTO = 3;
	public static final int VEHICLE_TYPE_3_WHEELS_A = 4;
	public static final int VEHICLE_TYPE_3_WHEELS_V = 5;
	public static final int VEHICLE_TYPE_4_WHEELS = 1;
	public static final int VEHICLE_TYPE_4_WHEELS_TRAILER = 8;
	public static final int VEHICLE_TYPE_6_WHEELS = 6;
	public static final int VEHICLE_TYPE_2_WHEELS_TRAILER = 7;
	/**
	 * Values are passed as KEY_WARNING_TYPE to the email service and switched on by sendSmsWarning
	 * and showAlarmDialog.
	 */
	public static final int WARNING_TYPE_PRESSURE_HIGH = 201;
	public static final int WARNING_TYPE_PRESSURE_LOW = 202;
	public static final int WARNING_TYPE_TPMS_NOT_FOUND = 203;
	public static final int WARNING_TYPE_BATTERY_LOW = 204;

	/**
	 * Preference and map keys; KEY_DEVICE_* name the per-device entries, and the mailbox and
	 * warning keys name the intent extras in sendEmailWarning.
	 */
	public static final String KEY_LAST_VEHICLE_ID = "last_vehicle_id";
	public static final String KEY_DEVICE_NAME = "device_name";
	public static final String KEY_DEVICE_MAC = "device_mac";
	public static final String KEY_DEVICE_RSSI = "device_rssi";
	public static final String KEY_DEVICE_RAW_DATA = "device_raw_data";

	public static final String KEY_SENDING_MAILBOX_ADDR = "sending_mailbox_addr";
	public static final String KEY_SENDING_MAILBOX_PWD = "sending_mailbox_pwd";
	public static final String KEY_RECEIVING_MAILBOX_ADDR = "receiving_mailbox_addr";
	public static final String KEY_WARNING_TYPE = "warning_type"; /* from App class, one of warning-type2xx*/

	public static final String TEMPERATURE_UNIT_C = "℃";
	public static final String TEMPERATURE_UNIT_F = "℉";
	public static final String PRESSURE_UNIT_KGCM2 = "Kg/c㎡";
	public static final String PRESSURE_UNIT_BAR = "Bar";
	public static final String PRESSURE_UNIT_KPA = "Kpa";
	public static final String PRESSURE_UNIT_PSI = "PSI";

	/**
	 * Request code handed to the permission request, so the permission-result callback can tell
	 * this request apart from others.
	 */
	public static final int REQUEST_RUNTIME_PERMISSIONS = 101;

	/**
	 * Created lazily on first use and kept, so the instance stopped later is the same one that
	 * started playing.
	 */
	private static Ringtone mRingtone;
	private static Vibrator mVibrator;

	public static int getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns true only when both SMS sending and fine location are already granted. Otherwise it
	 * asks the system for just the missing ones and returns false; the user's answer comes back
	 * later through the activity's permission-result callback, not from this call.
	 */
	public static boolean checkAndRequestRuntimePermissions(Activity myActivity)
	{
		boolean isGranted = true;

		int permissionCheck1 = ContextCompat.checkSelfPermission(myActivity,
				Manifest.permission.SEND_SMS);

		int permissionCheck2 = ContextCompat.checkSelfPermission(myActivity,
				Manifest.permission.ACCESS_FINE_LOCATION);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if(permissionCheck1 != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
		}

		if(permissionCheck2 != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// With nothing missing no dialog is shown, and isGranted stays true.
		if(!listPermissionsNeeded.isEmpty())
		{
			ActivityCompat.requestPermissions(
					myActivity,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_RUNTIME_PERMISSIONS
			);

			// False means a request is pending, not that it was refused.
			isGranted = false;
		}

		return isGranted;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean checkAndRequestRuntimePermissions(Fragment fragment)
	{
		boolean isGranted = true;

		// getActivity() is null when the fragment is detached, so the fragment must be attached
		// when this is called.
		int permissionCheck1 = fragment.getActivity().checkSelfPermission(
				Manifest.permission.SEND_SMS
		);

		int permissionCheck2 = fragment.getActivity().checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION
		);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if(permissionCheck1 != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
		}

		if(permissionCheck2 != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if(!listPermissionsNeeded.isEmpty())
		{
			fragment.requestPermissions(
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_RUNTIME_PERMISSIONS
			);

			isGranted = false;
		}

		return isGranted;
	}

	/**
	 * Reports whether the active network is connected. When there is no active network at all,
	 * getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean isNetworkConnected()
	{
		ConnectivityManager mConnectivityManager =
				(ConnectivityManager) singleton.getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
		if(mNetworkInfo == null)
		{
			isConnected = false;
		}
		else
			isConnected = mNetworkInfo.isConnected();

		return isConnected;
	}

	/**
	 * Whether a SIM card is present (its state is neither unknown nor absent)
	 */
	private static boolean hasSimCard()
	{
		TelephonyManager telMgr = (TelephonyManager) singleton.
				getSystemService(Context.TELEPHONY_SERVICE);

		// With no telephony service the device is treated as having no SIM.
		if(telMgr == null)
		{
			return false;
		}

		boolean isReady;

		// Only UNKNOWN and ABSENT count as missing; any other state, including locked states,
		// counts as present.
		switch(telMgr.getSimState())
		{
			case TelephonyManager.SIM_STATE_UNKNOWN:
				isReady = false;
				break;

			case TelephonyManager.SIM_STATE_ABSENT:
				isReady = false;
				break;

			default:
				isReady = true;
				break;
		}

		return isReady;
	}

	/**
	 * Starts one EmailSenderService per valid recipient, so two recipients mean two separate
	 * service starts with the same sender credentials. Returns true if at least one start
	 * happened. Offline, it shows a toast and returns false without reading the vehicle settings.
	 */
	public static boolean sendEmailWarning(int mWarningType)
	{
		boolean isStartService = false;
		Intent mIntent = null;

		if(isNetworkConnected())
		{
			String sendMailboxAddress = gCurrent_vehicle_info.getMailbox_account();
			String sendMailboxPWD = gCurrent_vehicle_info.getMailbox_pwd();
			String receiveMailboxAddress_1 = gCurrent_vehicle_info.getMailbox_addr_1();
			String receiveMailboxAddress_2 = gCurrent_vehicle_info.getMailbox_addr_2();

			// The sender needs an address of at least 5 characters and a non-empty password;
			// otherwise no mail is attempted even when recipients are set.
			if(sendMailboxAddress != null && sendMailboxAddress.length() >= 5 &&
					sendMailboxPWD != null && sendMailboxPWD.length() >= 1)
			{
				// Each recipient is checked on its own; for example, an empty first address with a
				// valid second one still sends to the second.
				if(receiveMailboxAddress_1 != null && receiveMailboxAddress_1.length() >= 5)
				{
					mIntent = new Intent();
					mIntent.putExtra(KEY_SENDING_MAILBOX_ADDR, sendMailboxAddress);
					mIntent.putExtra(KEY_SENDING_MAILBOX_PWD, sendMailboxPWD);
					mIntent.putExtra(KEY_RECEIVING_MAILBOX_ADDR, receiveMailboxAddress_1);
					mIntent.putExtra(KEY_WARNING_TYPE, mWarningType);
					mIntent.setClass(singleton, EmailSenderService.class);
					singleton.startService(mIntent);

					isStartService = true;
				}

				if(receiveMailboxAddress_2 != null && receiveMailboxAddress_2.length() >= 5)
				{
					mIntent = new Intent();
					mIntent.putExtra(KEY_SENDING_MAILBOX_ADDR, sendMailboxAddress);
					mIntent.putExtra(KEY_SENDING_MAILBOX_PWD, sendMailboxPWD);
					mIntent.putExtra(KEY_RECEIVING_MAILBOX_ADDR, receiveMailboxAddress_2);
					mIntent.putExtra(KEY_WARNING_TYPE, mWarningType);
					mIntent.setClass(singleton, EmailSenderService.class);
					singleton.startService(mIntent);

					isStartService = true;
				}
			}
		}
		else
		{
			// Only the offline case shows a toast; missing or short credentials return false
			// silently.
			Toast.makeText(
					singleton,
					singleton.getResources().getString(R.string.toast_no_internet_connection),
					Toast.LENGTH_SHORT
			).show();
		}

		return isStartService;
	}

	/**
	 * Sends one text to each configured mobile number with more than 3 characters. The body is the
	 * warning title, the vehicle name in parentheses, then the text for the warning type. When a
	 * SIM is missing, a toast is shown and the result is false.
	 */
	public static boolean sendSmsWarning(int mWarningType)
	{
		boolean isSmsSendSuccess = false;

		if(hasSimCard())
		{
			// A null name gives "()", so the body keeps the same shape whether or not a name is
			// set.
			String current_vehicle_name = gCurrent_vehicle_info.getVehicle_name();
			String vehicle_name;
			if(current_vehicle_name == null)
			{
				vehicle_name = "()";
			}
			else
			{
				vehicle_name = "("+current_vehicle_name+")";
			}
			String SMS_CONTENT = singleton.getString(R.string.warning_title)+vehicle_name;

			// WARNING_TYPE_TPMS_NOT_FOUND and unknown types add no detail, so the body is just
			// title plus vehicle name.
			switch(mWarningType)
			{
				case WARNING_TYPE_BATTERY_LOW:
					SMS_CONTENT += singleton.getString(R.string.warning_battery_low);
					break;

				case WARNING_TYPE_PRESSURE_HIGH:
					SMS_CONTENT += singleton.getString(R.string.warning_pressure_too_high);
					break;

				case WARNING_TYPE_PRESSURE_LOW:
					SMS_CONTENT += singleton.getString(R.string.warning_pressure_too_low);
					break;
			}

			String phoneNumber_1 = gCurrent_vehicle_info.getMobile_number_1();
			String phoneNumber_2 = gCurrent_vehicle_info.getMobile_number_2();

			// A length above 3 is the only validity test; for example, "1234" passes and "123" is
			// skipped.
			if(phoneNumber_1 != null && phoneNumber_1.length()>3)
			{
				// The action string includes the number, so the sent-status intents for the two
				// numbers differ by action.
				String smsSentAction = "SMS_SENT_To_"+phoneNumber_1;
				Intent intentForSmsSent = new Intent(smsSentAction);
				PendingIntent paIntentForSmsSent = PendingIntent.getBroadcast(
						singleton,
						0,
						intentForSmsSent,
						0
				);
				try
				{
					SmsManager.getDefault().sendTextMessage(
							phoneNumber_1, /*String destinationAddress*/
							null, /*String scAddress*/
							SMS_CONTENT, /*String text*/
							paIntentForSmsSent, /*PendingIntent sentIntent*/
							null
					);

					Toast.makeText(
							singleton,
							singleton.getResources().getString(R.string.toast_sending_warning_msg),
							Toast.LENGTH_SHORT
					).show();
					// Set only after sendTextMessage returns without throwing; an
					// IllegalArgumentException leaves it unchanged and shows no toast.
					isSmsSendSuccess = true;
				}
				catch(SecurityException e)
				{
					Toast.makeText(
							singleton,
							singleton.getResources().getString(R.string.permission_dialog_content),
							Toast.LENGTH_SHORT
					).show();
					isSmsSendSuccess = false;
				}
				catch(IllegalArgumentException IAException)
				{
				}
			}

			// Resets the result before trying the second number, so when this number is valid the
			// return value reflects only this send.
			if(phoneNumber_2 != null && phoneNumber_2.length()>3)
			{
				String smsSentAction = "SMS_SENT_To_"+phoneNumber_2;
				Intent intentForSmsSent = new Intent(smsSentAction);
				PendingIntent paIntentForSmsSent = PendingIntent.getBroadcast(
						singleton,
						0,
						intentForSmsSent,
						0
				);
				isSmsSendSuccess = false;
				try
				{
					SmsManager.getDefault().sendTextMessage(
							phoneNumber_2, /*String destinationAddress*/
							null, /*String scAddress*/
							SMS_CONTENT, /*String text*/
							paIntentForSmsSent, /*PendingIntent sentIntent*/
							null
					);

					Toast.makeText(
							singleton,
							singleton.getResources().getString(R.string.toast_sending_warning_msg),
							Toast.LENGTH_SHORT
					).show();
					isSmsSendSuccess = true;
				}
				catch(SecurityException securityException)
				{
					Toast.makeText(
							singleton,
							singleton.getResources().getString(R.string.permission_dialog_content),
							Toast.LENGTH_SHORT
					).show();
					isSmsSendSuccess = false;
				}
				catch(IllegalArgumentException iaException)
				{
				}
			}
		}
		else
		{
			Toast.makeText(
					singleton,
					singleton.getResources().getString(R.string.toast_pls_insert_simcard),
					Toast.LENGTH_SHORT
			).show();
		}

		return isSmsSendSuccess;
	}

	/**
	 * Returns the versionName from the manifest, or null when the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getAppVersion()
	{
		String appVersion = null;
		try
		{
			PackageInfo pInfo = singleton.getPackageManager()
					.getPackageInfo(singleton.getPackageName(), 0);
			appVersion = pInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}

		return appVersion;
	}

	/**
	 * Reloads the whole vehicle list from the database, replacing the list object; callers holding
	 * the old list keep the stale copy.
	 */
	public static void refresh_gArrayList_vehicle_info()
	{
		gArraylist_vehicle_info = gDbOperator.getAllVehicleInfoFromDb();
	}

	/**
	 * Opens the database and loads the vehicle list once at startup. It runs last in init, after
	 * the service and receiver are set up.
	 */
	private static void initDatabaseOperator()
	{
		gDbOperator = new DatabaseOperator(singleton, "tpms.db", null, 3);
		gDbOperator.connect2Db();
		gArraylist_vehicle_info = gDbOperator.getAllVehicleInfoFromDb();
	}

	/**
	 * Resets all three history slots of every wheel, so a new detection period starts with every
	 * wheel dead.
	 */
	public static void clearTpmsAliveStatus()
	{
		gArray_tpms1_alive[0] = false;
		gArray_tpms1_alive[1] = false;
		gArray_tpms1_alive[2] = false;

		gArray_tpms2_alive[0] = false;
		gArray_tpms2_alive[1] = false;
		gArray_tpms2_alive[2] = false;

		gArray_tpms3_alive[0] = false;
		gArray_tpms3_alive[1] = false;
		gArray_tpms3_alive[2] = false;

		gArray_tpms4_alive[0] = false;
		gArray_tpms4_alive[1] = false;
		gArray_tpms4_alive[2] = false;

		gArray_tpms5_alive[0] = false;
		gArray_tpms5_alive[1] = false;
		gArray_tpms5_alive[2] = false;

		gArray_tpms6_alive[0] = false;
		gArray_tpms6_alive[1] = false;
		gArray_tpms6_alive[2] = false;
	}

	/**
	 * Records scan pass howManyTimes (1 to 3) for each wheel by writing slot howManyTimes-1. A
	 * value of 0 or above 3 throws ArrayIndexOutOfBoundsException. An empty list writes false. A
	 * match against the expected MAC, ignoring case, writes true. A non-empty list with no match
	 * leaves the slot unchanged.
	 */
	public static void setTpmsAliveStatus(int howManyTimes)
	{
		String expect_mac_1 = gCurrent_vehicle_info.getVehicle_mac_1();
		String expect_mac_2 = gCurrent_vehicle_info.getVehicle_mac_2();
		String expect_mac_3 = gCurrent_vehicle_info.getVehicle_mac_3();
		String expect_mac_4 = gCurrent_vehicle_info.getVehicle_mac_4();
		String expect_mac_5 = gCurrent_vehicle_info.getVehicle_mac_5();
		String expect_mac_6 = gCurrent_vehicle_info.getVehicle_mac_6();

		// For example, wheel 1 expecting "AA:BB" with list ["aa:bb"] sets slot howManyTimes-1 to
		// true; with an empty list it sets that slot to false.
		if(gArrayList_TPMS_1.size() > 0)
		{
			for(String mac : gArrayList_TPMS_1)
			{
				// A null expected MAC never matches, so an unconfigured wheel can never be marked
				// alive by this loop.
				if(expect_mac_1 != null && expect_mac_1.equalsIgnoreCase(mac))
				{
					gArray_tpms1_alive[howManyTimes-1] = true;
					break;
				}
			}
		}
		else
			gArray_tpms1_alive[howManyTimes-1] = false;


		if(gArrayList_TPMS_2.size() > 0)
		{
			for(String mac : gArrayList_TPMS_2)
			{
				if(expect_mac_2 != null && expect_mac_2.equalsIgnoreCase(mac))
				{
					gArray_tpms2_alive[howManyTimes-1] = true;
					break;
				}
			}
		}
		else
			gArray_tpms2_alive[howManyTimes-1] = false;


		if(gArrayList_TPMS_3.size() > 0)
		{
			for(String mac : gArrayList_TPMS_3)
			{
				if(expect_mac_3 != null && expect_mac_3.equalsIgnoreCase(mac))
				{
					gArray_tpms3_alive[howManyTimes-1] = true;
					break;
				}
			}
		}
		else
			gArray_tpms3_alive[howManyTimes-1] = false;


		if(gArrayList_TPMS_4.size() > 0)
		{
			for(String mac : gArrayList_TPMS_4)
			{
				if(expect_mac_4 != null && expect_mac_4.equalsIgnoreCase(mac))
				{
					gArray_tpms4_alive[howManyTimes-1] = true;
					break;
				}
			}
		}
		else
			gArray_tpms4_alive[howManyTimes-1] = false;


		if(gArrayList_TPMS_5.size() > 0)
		{
			for(String mac : gArrayList_TPMS_5)
			{
				if(expect_mac_5 != null && expect_mac_5.equalsIgnoreCase(mac))
				{
					gArray_tpms5_alive[howManyTimes-1] = true;
					break;
				}
			}
		}
		else
			gArray_tpms5_alive[howManyTimes-1] = false;


		if(gArrayList_TPMS_6.size() > 0)
		{
			for(String mac : gArrayList_TPMS_6)
			{
				if(expect_mac_6 != null && expect_mac_6.equalsIgnoreCase(mac))
				{
					gArray_tpms6_alive[howManyTimes-1] = true;
					break;
				}
			}
		}
		else
			gArray_tpms6_alive[howManyTimes-1] = false;
	}

	/**
	 * A sensor counts as alive if any of its last three scan slots is true. For example, slots
	 * {false, true, false} make its index alive, and only {false, false, false} makes it dead.
	 * Posts MainHandler.MSG_TPMS_IS_ALIVE to the main handler afterwards so the UI can redraw.
	 */
	public static void isTpmsIndexAlive_new()
	{
		// Each loop writes false for every false slot until it finds a true one and then breaks.
		// The final value is therefore true exactly when any slot is true.
		for(boolean status : gArray_tpms1_alive)
		{
			if(status == true)
			{
				gArray_tpms_index_alive[0] = true;
				break;
			}
			else
				gArray_tpms_index_alive[0] = false;
		}

		for(boolean status : gArray_tpms2_alive)
		{
			if(status == true)
			{
				gArray_tpms_index_alive[1] = true;
				break;
			}
			else
				gArray_tpms_index_alive[1] = false;
		}

		for(boolean status : gArray_tpms3_alive)
		{
			if(status == true)
			{
				gArray_tpms_index_alive[2] = true;
				break;
			}
			else
				gArray_tpms_index_alive[2] = false;
		}

		for(boolean status : gArray_tpms4_alive)
		{
			if(status == true)
			{
				gArray_tpms_index_alive[3] = true;
				break;
			}
			else
				gArray_tpms_index_alive[3] = false;
		}

		for(boolean status : gArray_tpms5_alive)
		{
			if(status == true)
			{
				gArray_tpms_index_alive[4] = true;
				break;
			}
			else
				gArray_tpms_index_alive[4] = false;
		}

		for(boolean status : gArray_tpms6_alive)
		{
			if(status == true)
			{
				gArray_tpms_index_alive[5] = true;
				break;
			}
			else
				gArray_tpms_index_alive[5] = false;
		}

		// Posted after all six flags are written, so the handler sees one consistent set.
		sendMsg2UI(
				gMainHandler,
				MainHandler.MSG_TPMS_IS_ALIVE,
				MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null
		);
	}

	/**
	 * Single-scan variant that needs no history: each wheel is alive only if its current list
	 * holds the expected MAC, ignoring case. For example, list ["x", "AA:BB"] with expected
	 * "aa:bb" sets false on "x", then true on the match and stops. An empty list or a null
	 * expected MAC gives false.
	 */
	public static void isTpmsIndexAlive()
	{
		String expect_mac_1 = gCurrent_vehicle_info.getVehicle_mac_1();
		String expect_mac_2 = gCurrent_vehicle_info.getVehicle_mac_2();
		String expect_mac_3 = gCurrent_vehicle_info.getVehicle_mac_3();
		String expect_mac_4 = gCurrent_vehicle_info.getVehicle_mac_4();
		String expect_mac_5 = gCurrent_vehicle_info.getVehicle_mac_5();
		String expect_mac_6 = gCurrent_vehicle_info.getVehicle_mac_6();

		// The inner else writes false on each mismatch, but a later match overwrites it and
		// breaks, so the order of the MACs in the list does not change the result.
		if(gArrayList_TPMS_1.size() > 0)
		{
			for(String mac : gArrayList_TPMS_1)
			{
				if(expect_mac_1 != null && expect_mac_1.equalsIgnoreCase(mac))
				{
					gArray_tpms_index_alive[0] = true;
					break;
				}
				else
					gArray_tpms_index_alive[0] = false;
			}
		}
		else
			gArray_tpms_index_alive[0] = false;


		if(gArrayList_TPMS_2.size() > 0)
		{
			for(String mac : gArrayList_TPMS_2)
			{
				if(expect_mac_2 != null && expect_mac_2.equalsIgnoreCase(mac))
				{
					gArray_tpms_index_alive[1] = true;
					break;
				}
				else
					gArray_tpms_index_alive[1] = false;
			}
		}
		else
			gArray_tpms_index_alive[1] = false;


		if(gArrayList_TPMS_3.size() > 0)
		{
			for(String mac : gArrayList_TPMS_3)
			{
				if(expect_mac_3 != null && expect_mac_3.equalsIgnoreCase(mac))
				{
					gArray_tpms_index_alive[2] = true;
					break;
				}
				else
					gArray_tpms_index_alive[2] = false;
			}
		}
		else
			gArray_tpms_index_alive[2] = false;


		if(gArrayList_TPMS_4.size() > 0)
		{
			for(String mac : gArrayList_TPMS_4)
			{
				if(expect_mac_4 != null && expect_mac_4.equalsIgnoreCase(mac))
				{
					gArray_tpms_index_alive[3] = true;
					break;
				}
				else
					gArray_tpms_index_alive[3] = false;
			}
		}
		else
			gArray_tpms_index_alive[3] = false;


		if(gArrayList_TPMS_5.size() > 0)
		{
			for(String mac : gArrayList_TPMS_5)
			{
				if(expect_mac_5 != null && expect_mac_5.equalsIgnoreCase(mac))
				{
					gArray_tpms_index_alive[4] = true;
					break;
				}
				else
					gArray_tpms_index_alive[4] = false;
			}
		}
		else
			gArray_tpms_index_alive[4] = false;


		if(gArrayList_TPMS_6.size() > 0)
		{
			for(String mac : gArrayList_TPMS_6)
			{
				if(expect_mac_6 != null && expect_mac_6.equalsIgnoreCase(mac))
				{
					gArray_tpms_index_alive[5] = true;
					break;
				}
				else
					gArray_tpms_index_alive[5] = false;
			}
		}
		else
			gArray_tpms_index_alive[5] = false;

		sendMsg2UI(
				gMainHandler,
				MainHandler.MSG_TPMS_IS_ALIVE,
				MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null
		);
	}

	/**
	 * Shows at most one non-cancelable warning dialog at a time. It starts ringtone and vibration
	 * when the vehicle's settings equal 1. The dialog closes on OK or after WARNING_DURATION,
	 * whichever comes first. gMainHandler must already exist, because both timeouts are posted to
	 * it.
	 */
	public static void showAlarmDialog(final Activity context, int warning_type)
	{
		// Calls made while a dialog is up are dropped, not queued, so their warning type is never
		// shown.
		if(isWarningNow == false)
		{
			isWarningNow = true;

			int warning_audio = gCurrent_vehicle_info.getWarning_audio();
			int warning_vibration = gCurrent_vehicle_info.getWarning_vibration();

			if(warning_audio == 1)
			{
				playRingtone(true);
			}

			if(warning_vibration == 1)
			{
				vibratePhone(true);
			}

			// The builder needs an Activity context, not the application, because a dialog must
			// attach to an activity window.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable, so back or an outside tap cannot close it; only OK or the timer
			// resets isWarningNow.
			builder.setCancelable(false);
			builder.setTitle(R.string.warning_dialog_title);
			switch(warning_type)
			{
				case WARNING_TYPE_PRESSURE_LOW:
					builder.setMessage(R.string.warning_pressure_too_low);
					break;
				case WARNING_TYPE_PRESSURE_HIGH:
					builder.setMessage(R.string.warning_pressure_too_high);
					break;
				case WARNING_TYPE_BATTERY_LOW:
					builder.setMessage(R.string.warning_battery_low);
					break;
				case WARNING_TYPE_TPMS_NOT_FOUND:
					builder.setMessage(R.string.warning_tpms_not_found);
					break;
			}
			// OK clears the gate and stops the sound and vibration. The timeout task posted below
			// is not removed and still runs later.
			builder.setNegativeButton(R.string.warning_dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					isWarningNow = false;
					playRingtone(false);
					vibratePhone(false);
					dialog.dismiss();
				}
			});

			final AlertDialog mDialog = builder.create();
			mDialog.show();
			// After 60 s it dismisses the dialog and resets the same state as OK. These steps are
			// idempotent, so it makes no difference if OK was pressed first.
			gMainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mDialog.dismiss();
					isWarningNow = false;
					playRingtone(false);
					vibratePhone(false);
				}
			}, WARNING_DURATION);
			// Runs independently of the dialog, 30 minutes after it opened.
			gMainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					isInWarningCycle = false;
				}
			}, WARNING_INTERVAL);
		}
	}

	/**
	 * Plays or stops the device's default ringtone. The Ringtone is created once and cached, so a
	 * later stop call reaches the instance that is playing. A null URI or Ringtone makes both
	 * actions no-ops.
	 */
	private static void playRingtone(boolean isPlayOrStop)
	{
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if(mRingtone == null)
			mRingtone = RingtoneManager.getRingtone(singleton, alert);

		if(isPlayOrStop == true)
		{
			// Both the cached Ringtone and the current default URI must be non-null.
			if(mRingtone != null && alert != null)
				mRingtone.play();
		}
		else
		{
			if(mRingtone != null && alert != null)
			{
				if(mRingtone.isPlaying())
				{
					mRingtone.stop();
				}
			}
		}
	}

	/**
	 * Starts or cancels a repeating vibration on the system vibrator, which is fetched once and
	 * cached.
	 */
	private static void vibratePhone(boolean isPlayOrStop)
	{
		// Off/on durations starting with off: 0 off, 1 s on, 1 s off, 1 s on, 1 s off, 1 s on, 5 s
		// off. That makes three pulses in a 10 s cycle.
		final long[] WARNING_VIBRATE_PATTERN = {0,1000,1000,1000,1000,1000,5000};
		if(mVibrator == null)
			mVibrator = (Vibrator) singleton.getSystemService(Context.VIBRATOR_SERVICE);

		if(isPlayOrStop == true)
		{
			// Repeats from index 0 until cancel() is called, so every start must be paired with a
			// stop.
			if(mVibrator != null)
				mVibrator.vibrate(WARNING_VIBRATE_PATTERN, 0); /*repeat pattern at index 0*/
		}
		else
		{
			if(mVibrator != null)
				mVibrator.cancel();
		}
	}

	/**
	 * Empties both the MAC lists and the raw-data lists of every wheel, keeping the list objects
	 * so references held elsewhere stay valid.
	 */
	public static void clearTPMS_Lists()
	{
		gArrayList_TPMS_1.clear();
		gArrayList_TPMS_2.clear();
		gArrayList_TPMS_3.clear();
		gArrayList_TPMS_4.clear();
		gArrayList_TPMS_5.clear();
		gArrayList_TPMS_6.clear();

		gArrayList_TPMS_1_raw_data.clear();
		gArrayList_TPMS_2_raw_data.clear();
		gArrayList_TPMS_3_raw_data.clear();
		gArrayList_TPMS_4_raw_data.clear();
		gArrayList_TPMS_5_raw_data.clear();
		gArrayList_TPMS_6_raw_data.clear();
	}

	/**
	 * Blocks the calling thread for roughly 290 ms: 300 / 10 gives 30, and the pre-decrement
	 * allows 29 sleeps of 10 ms. It must not run on the main thread.
	 */
	public static boolean waitIdle()
	{
		int waitCount = 300;
		waitCount /= 10; /* sleeps in 10ms steps, about 300ms in total*/
		// An interruption is printed and the loop carries on, so the total wait is not cut short.
		while((--waitCount) > 0)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException ie)
			{
				ie.printStackTrace();
			}
		}

		return waitCount>0;
	}

	/**
	 * Listens for adapter on/off, connection, scan-mode and bond-state changes through BtReceiver.
	 * The receiver is kept in a static field so that quitApp can unregister the same instance.
	 */
	private void regBtReceiver()
	{
		gBtReceiver = new BtReceiver();
		IntentFilter gIntentFilter = new IntentFilter();
		gIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		gIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		gIntentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		gIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		// Registered on the application context, so it lives until unregisterReceiver in quitApp
		// or the process ends.
		singleton.registerReceiver(gBtReceiver, gIntentFilter);
	}

	private static void unregBtReceiver()
	{
		singleton.unregisterReceiver(gBtReceiver);
	}

	/**
	 * Starts BleService and stores the intent for stopBleService. Calling it again replaces the
	 * stored intent.
	 */
	private static void startBleService()
	{
		gIntent_ble = new Intent(singleton, BleService.class);
		singleton.startService(gIntent_ble);
	}

	/**
	 * Throws NullPointerException if called before startBleService has set gIntent_ble.
	 */
	private static void stopBleService()
	{
		singleton.stopService(gIntent_ble);
	}

	/**
	 * Stops the BLE service and unregisters the receiver before killing the process, so they are
	 * released in order rather than dropped with the process.
	 */
	public static void quitApp()
	{
		stopBleService();
		unregBtReceiver();
		// Kills the whole process immediately; no further lifecycle callbacks run after this call.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Startup order: the handler and preferences come first, then the locale, then the service,
	 * the receiver and the database. The service, receiver and database steps use the static
	 * singleton, which onCreate sets before calling this.
	 */
	private void init()
	{
		// Created during onCreate, which runs on the main thread, so messages and delayed tasks
		// posted to it run there.
		gMainHandler = new MainHandler();
		gSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// From API 24 the configuration holds a locale list; the first entry is the user's primary
		// one. Older versions expose a single locale field.
		if(getSDKVersion() >= Build.VERSION_CODES.N)
			gLocale = getResources().getConfiguration().getLocales().get(0);
		else
			gLocale = getResources().getConfiguration().locale;

		startBleService();
		regBtReceiver();
		initDatabaseOperator();
	}

	/**
	 * Builds a message from the pooled Message objects and sends it to the handler. With a null
	 * handler nothing is sent, and the obtained message is not returned to the pool.
	 */
	public static void sendMsg2UI(Handler handler, int what, int arg1, int arg2, Object obj)
	{
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;

		if(handler != null)
			handler.sendMessage(msg);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come before init, because the helpers init calls read the static instance.
		singleton = this;
		init();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
	}

	/**
	 * Null until onCreate has run.
	 */
	public static App getApplication()
	{
		return singleton;
	}

	/**
	 * Adds or removes the fullscreen window flag on the given activity only; other activities are
	 * not affected.
	 */
	public static void setFullScreen(Activity activity, boolean set_or_OFF)
	{
		if(set_or_OFF)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Adds or clears the keep-screen-on flag, which lasts only while that activity's window is
	 * visible.
	 */
	public static void keepScreenOn(Activity activity, boolean keepScreenOn)
	{
		if(keepScreenOn == true)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
