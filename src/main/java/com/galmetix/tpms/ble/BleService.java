/*
 * Scans for Bluetooth LE advertisements and keeps them in two ways. Every advertisement whose name
 * exactly matches one of six slot names is stored as hex text in the App slot lists. Data from
 * devices whose MAC matches one of the current vehicle's six registered MACs is also posted,
 * tagged with that slot's name, to DataOperator_TPMS on App.gMainHandler. A client binds through
 * LocalBinder, must call initialize() first (it starts the foreground notification, obtains the
 * adapter and builds the scan callback for the running API level), and then calls startBleScan.
 * Each active scan schedules BtScanningFinishedRunnable, which stops the radio and later clears
 * the static isBleScanning flag. The static flag and the App globals are the state shared with the
 * rest of the program.
 */
package com.galmetix.tpms.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.galmetix.tpms.R;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.ui.MainHandler;
import com.galmetix.tpms.ui.MainUI_TPMS;
import com.galmetix.tpms.util.DataOperator_TPMS;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleService extends Service {

	/**
	 * UI-side hooks the service can call once a client registers through setBleServiceCallback;
	 * within this class, displayRssi is the only one invoked, from the GATT callback's
	 * onReadRemoteRssi.
	 */
	public interface BleServiceCallback {
		void displayData(String data);

		void setBtIcon(boolean b);

		void displayGATTServices();

		void notifyConnectedGATT();

		void notifyDisconnectedGATT();

		void flashBtIcon(boolean isActive);

		void displayRssi(int rssi);

		void setConnectionStatue(boolean b);
	}

	private static final String LOGTAG = BleService.class.getSimpleName();

	/**
	 * Passed to startActivityForResult in enableBt, so the calling activity sees this code in
	 * onActivityResult when the user answers the enable prompt.
	 */
	public final static int REQUEST_CODE_ENABLE_BLUETOOTH = 10010;

	/**
	 * The legacy (API 18) callback accepts any advertised name that starts with this prefix before
	 * it checks MACs; the six exact names below build the API 21 scan filters, pick the slot list
	 * in addBleDevice2ScannedList and tag the data passed to processTMPSData_only_broadcast.
	 */
	public final static String DEVICE_NAME_ML_TPMS_PREFIX = "ML_TPMS";
	public final static String DEVICE_NAME_ML_TPMS_1 = "ML_TPMS_1";
	public final static String DEVICE_NAME_ML_TPMS_2 = "ML_TPMS_2";
	public final static String DEVICE_NAME_ML_TPMS_3 = "ML_TPMS_3";
	public final static String DEVICE_NAME_ML_TPMS_4 = "ML_TPMS_4";
	public final static String DEVICE_NAME_ML_TPMS_5 = "ML_TPMS_5";
	public final static String DEVICE_NAME_ML_TPMS_6 = "ML_TPMS_6";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	private ScanSettings mScanSetting;
	private ArrayList<ScanFilter> mList_scanFilter;
	/**
	 * Static so that isBleScanning() can be read without a service instance; set when a scan
	 * starts and cleared by a manual stop or by the delayed follow-up of
	 * BtScanningFinishedRunnable.
	 */
	private static boolean isBleScanning = false;

	/**
	 * Passed as startBleScan's scanMode to choose the automatic stop period; any other value
	 * starts the scan with no automatic stop, so it runs until startBleScan is called with
	 * isActive false.
	 */
	public static final int SCAN_MODE_FOR_UPDATE = 10001;
	public static final int SCAN_MODE_FOR_REG = 10002;

	public static int CURRENT_SCAN_MODE = SCAN_MODE_FOR_UPDATE;

	private static final int TPMS_DATA_UPDATE_DELAY_PERIOD = 3000;
	private static final long SCAN_PERIOD_FOR_UPDATE = 30000;
	private static final long SCAN_PERIOD_FOR_REG = 4888;

	/**
	 * Each API 21 scan filter requires this service UUID together with a slot name, so on API 21+
	 * only advertisements that carry both reach mScanCallback_21.
	 */
	private static final UUID TPMS_ROOT_UUID = UUID
			.fromString("00001c00-d102-11e1-9b23-00025b00c1c1");
	public final static UUID UUID_TPMS_Services = UUID
			.fromString("00084444-1212-efde-1523-785feabcd123");
	public final static UUID UUID_TPMS_NOTIFY = UUID
			.fromString("00086666-1212-efde-1523-785feabcd123");
	public final static UUID UUID_BATTERY_Services = UUID
			.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_BATTERY_LEVEL_Notify = UUID
			.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Set only through setBleServiceCallback, which ignores null, so once a callback is registered
	 * it cannot be cleared from this class.
	 */
	private BleServiceCallback mBleServiceCallback = null;

	/**
	 * In-process binder; onBind hands out this one instance and clients call getService() to reach
	 * the service object directly.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	/**
	 * Runs when the scan period ends. It stops the scan, then 3000 ms later clears the scanning
	 * flag and sends MSG_BT_SCAN_FINISHED. Until then isBleScanning() still reports true,
	 * although the radio has stopped. From start: 30000 + 3000 = 33000 ms for an update scan, and 4888 + 3000 =
	 * 7888 ms for a registration scan.
	 */
	private Runnable BtScanningFinishedRunnable = new Runnable() {
		@Override
		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mBluetoothLeScanner == null)
					mBluetoothLeScanner = mBluetoothAdapter
							.getBluetoothLeScanner();
				if (App.gBleService.isBtEnabled()) {
					mBluetoothLeScanner.stopScan(mScanCallback_21);
				}
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback_18);
			}
			// Also with Bluetooth off on API 21+, where no stop is issued, the flag is cleared and
			// MSG_BT_SCAN_FINISHED is sent, so the next cycle can start.
			App.gMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isBleScanning = false;
					App.sendMsg2UI(App.gMainHandler, MainHandler.MSG_BT_SCAN_FINISHED,
							MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
				}
			}, TPMS_DATA_UPDATE_DELAY_PERIOD);
		}
	};

	/**
	 * initialize() builds only one of these two, chosen by SDK level; the other stays null, and
	 * the start and stop paths use the same SDK check so that each one touches only the callback
	 * that was built.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback_18;
	private ScanCallback mScanCallback_21;

	/**
	 * Builds the pre-Lollipop callback, which gets every advertisement because startLeScan is
	 * called without filters; the name and MAC checks below do the filtering.
	 */
	private void initScanCallBack_18() {
		mLeScanCallback_18 = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi,
								 final byte[] scanData) {
				// Every result goes to the slot lists first, before the prefix check; that method
				// does its own exact-name match.
				addDeviceData2List_18(device, rssi, scanData);
				String deviceName = device.getName();
                // getName() is null when the system has no cached name for the device, so the name
                // is then taken by parsing the raw advertisement bytes.
                if (deviceName == null) {
                    BleAdvertisedData badata = BleUtil.parseAdertisedData(scanData);
                    deviceName = badata.getName();
                }
				// The slot is then chosen by MAC only, so the advertised suffix need not match the
				// slot number.
				if (deviceName != null
						&& deviceName.startsWith(DEVICE_NAME_ML_TPMS_PREFIX)) {
					String deviceMac = device.getAddress();

					// With no current vehicle selected, nothing is forwarded, although the slot
					// lists were still updated above.
					if (App.gCurrent_vehicle_info != null) {

						// Tests all six registered MACs in turn; a MAC stored in more than one
						// slot posts one runnable per matching slot, each tagged with that slot's
						// name.
						for (int device_index = 1; device_index <= 6; device_index++) {
							String currentRegDeviceMac = null;

							switch (device_index) {
								case 1:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_1();
									// The length test skips null, empty or short entries, so an
									// unregistered slot never matches; a full colon-separated MAC
									// is 17 characters.
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											// The hex formatting and processing run on
											// App.gMainHandler's thread rather than on the scan
											// callback thread; scanData is captured as a final
											// array.
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														// Each byte becomes two uppercase hex digits and a
														// space, so bytes {0x02, 0x1A} give "02 1A " with a
														// trailing space.
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_1);
													}
												}
											});
										}
									}
									break;
								// Cases 2 to 6 repeat case 1 with getVehicle_mac_N and
								// DEVICE_NAME_ML_TPMS_N for slot N.
								case 2:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_2();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_2);
													}
												}
											});
										}
									}
									break;
								case 3:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_3();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_3);
													}
												}
											});
										}
									}
									break;
								case 4:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_4();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_4);
													}
												}
											});
										}
									}
									break;
								case 5:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_5();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_5);
													}
												}
											});
										}
									}
									break;
								case 6:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_6();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_6);
													}
												}
											});
										}
									}
									break;
								default:
									break;
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the Lollipop callback, the scanner, the balanced scan settings and the six filters
	 * that startBleScan passes to startScan; unlike the legacy path, there is no name check here
	 * because the filters already restrict results.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initScanCallback_21() {
		mScanCallback_21 = new ScanCallback() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onScanResult(final int callbackType,
									 final ScanResult result) {
				// Stores the result in the slot lists before any MAC matching, as the legacy path
				// does.
				addDeviceData2List_21(result);
				final String deviceMac = result.getDevice()
						.getAddress();
				// A result without a scan record adds nothing to the lists and forwards nothing.
				ScanRecord scanRecord = result.getScanRecord();
				if (scanRecord != null) {
					final byte[] scanData = scanRecord.getBytes();
					if (App.gCurrent_vehicle_info != null) {
						// Same slot-by-slot MAC matching as the legacy callback; a match posts the
						// hex text tagged with that slot's name.
						for (int device_index = 1; device_index <= 6; device_index++) {
							String currentRegDeviceMac = null;
							switch (device_index) {
								case 1:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_1();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_1);
													}
												}
											});
										}
									}
									break;
								// Cases 2 to 6 repeat case 1 with getVehicle_mac_N and
								// DEVICE_NAME_ML_TPMS_N for slot N.
								case 2:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_2();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_2);
													}
												}
											});
										}
									}
									break;
								case 3:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_3();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_3);
													}
												}
											});
										}
									}
									break;
								case 4:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_4();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_4);
													}
												}
											});
										}
									}
									break;
								case 5:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_5();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_5);
													}
												}
											});
										}
									}
									break;
								case 6:
									currentRegDeviceMac = App.gCurrent_vehicle_info.getVehicle_mac_6();
									if (currentRegDeviceMac != null && currentRegDeviceMac.length() > 5) {
										if (deviceMac.equalsIgnoreCase(currentRegDeviceMac)) {
											App.gMainHandler.post(new Runnable() {
												@Override
												public void run() {
													if (scanData.length > 0) {
														final StringBuilder stringBuilder = new StringBuilder(
																scanData.length);
														for (byte byteChar : scanData)
															stringBuilder.append(String.format("%02X ",
																	byteChar));
														DataOperator_TPMS.processTMPSData_only_broadcast(
																stringBuilder.toString(), DEVICE_NAME_ML_TPMS_6);
													}
												}
											});
										}
									}
									break;
								default:
									break;
							}
						}
					}
				}
			}

			// A failed start is not reported; isBleScanning keeps the value startBleScan gave it
			// until a stop or the delayed follow-up clears it.
			@Override
			public void onScanFailed(int errorCode) {
			}
		};
		// getBluetoothLeScanner() returns null while Bluetooth is off, which is why the start and
		// stop paths fetch it again when this field is still null.
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		mScanSetting = new ScanSettings.Builder().setScanMode(
				ScanSettings.SCAN_MODE_BALANCED).build();
		// A result is delivered when it matches any one filter, and each filter needs both its
		// exact device name and TPMS_ROOT_UUID; the loop and switch add one filter per slot, 1 to
		// 6.
		mList_scanFilter = new ArrayList<ScanFilter>();
		for (int i = 1; i <= 6; i++) {
			switch (i) {
				case 1:
					mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(
							DEVICE_NAME_ML_TPMS_1)
							.setServiceUuid(new ParcelUuid(TPMS_ROOT_UUID)).build());
					break;
				case 2:
					mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(
							DEVICE_NAME_ML_TPMS_2)
							.setServiceUuid(new ParcelUuid(TPMS_ROOT_UUID)).build());
					break;
				case 3:
					mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(
							DEVICE_NAME_ML_TPMS_3)
							.setServiceUuid(new ParcelUuid(TPMS_ROOT_UUID)).build());
					break;
				case 4:
					mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(
							DEVICE_NAME_ML_TPMS_4)
							.setServiceUuid(new ParcelUuid(TPMS_ROOT_UUID)).build());
					break;
				case 5:
					mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(
							DEVICE_NAME_ML_TPMS_5)
							.setServiceUuid(new ParcelUuid(TPMS_ROOT_UUID)).build());
					break;
				case 6:
					mList_scanFilter.add(new ScanFilter.Builder().setDeviceName(
							DEVICE_NAME_ML_TPMS_6)
							.setServiceUuid(new ParcelUuid(TPMS_ROOT_UUID)).build());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Of these GATT callbacks, only onReadRemoteRssi acts: it passes the reading on to the
	 * registered UI callback.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String device_name = gatt.getDevice().getName();
				if (device_name.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_1)
						|| device_name
						.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_2)
						|| device_name
						.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_3)
						|| device_name
						.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_4)) {
					final List<BluetoothGattService> services = gatt
							.getServices();
					for (BluetoothGattService service : services) {
						if (!service.getUuid().equals(UUID_TPMS_Services)) {
							if (service.getUuid().equals(
									UUID_BATTERY_Services)) {
							}
						} else {
						}
					}
				}
			} else {

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(UUID_BATTERY_LEVEL_Notify)) {

				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {

		}

		// The reading is dropped when no BleServiceCallback has been registered.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (mBleServiceCallback != null)
				mBleServiceCallback.displayRssi(rssi);
		}

	};

	/**
	 * One binder for the service's lifetime; every bind gets this same instance.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lollipop and later get the white launcher icon as the small icon; older versions get the
	 * normal launcher icon.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_launcher_white
				: R.drawable.ic_launcher;
	}

	/**
	 * Builds a notification whose tap opens MainUI_TPMS through a launcher intent, then makes the
	 * service a foreground service; initialize() calls this first on every call, so the
	 * notification is up even when initialize then returns false.
	 */
	private void startNotificationIcon() {
		final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setClass(this, MainUI_TPMS.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and no flags; FLAG_ACTIVITY_NEW_TASK is set on the intent because it
		// starts from outside an activity.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification notification = new Notification.Builder(this)
				.setContentTitle(getText(R.string.notification_title))
				.setContentText(getText(R.string.notification_text))
				.setTicker(getText(R.string.notification_text))
				.setSmallIcon(getNotificationIcon())
				.setLargeIcon(
						BitmapFactory.decodeResource(this.getResources(),
								R.drawable.ic_launcher)).setAutoCancel(false)
				.setContentIntent(pendingIntent).build();

		// The fixed id 1 means repeated calls replace the same notification rather than adding
		// more; onUnbind removes it.
		startForeground(1, notification);
	}

	/**
	 * Passes the raw advertisement bytes on to addBleDevice2ScannedList only when a scan record
	 * exists and is not empty; returns true in every case.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean addDeviceData2List_21(final ScanResult result) {
		String deviceName = result.getDevice().getName();
		String deviceMac = result.getDevice().getAddress();
		int rssi = result.getRssi();
		ScanRecord scanRecord = result.getScanRecord();
		if (scanRecord != null) {
			final byte[] scanData = scanRecord.getBytes();
			if (scanData.length > 0)
				addBleDevice2ScannedList(result.getDevice(), scanData);
		}
		return true;
	}

	/**
	 * Passes the legacy callback's bytes on unchanged; null or empty arrays are handled by
	 * addBleDevice2ScannedList, which then stores nothing.
	 */
	private boolean addDeviceData2List_18(final BluetoothDevice device,
										  final int rssi, final byte[] scanData) {
		addBleDevice2ScannedList(device, scanData);
		return true;
	}

	/**
	 * Inserts or updates an entry in the slot chosen by the exact device name:
	 * App.gArrayList_TPMS_N holds MACs and App.gArrayList_TPMS_N_raw_data holds hex text at the
	 * same index, so the two lists must stay the same length. Returns false when an existing MAC's
	 * entry is overwritten and true otherwise, including when nothing is stored.
	 */
	private boolean addBleDevice2ScannedList(final BluetoothDevice device,
											 final byte[] scanData) {
		boolean isSuccess = false;
		StringBuilder stringBuilder = null;
		// Null or empty scanData leaves stringBuilder null, and every branch below then stores
		// nothing.
		if (scanData != null && scanData.length > 0) {
			stringBuilder = new StringBuilder(scanData.length);
			for (byte byteChar : scanData)
				stringBuilder.append(String.format("%02X ", byteChar));
		}

		String device_name = device.getName();
        if (device_name == null) {
            BleAdvertisedData badata = BleUtil.parseAdertisedData(scanData);
            device_name = badata.getName();
        }
		// The match is exact and ignores case, so names such as "ML_TPMS" or "ML_TPMS_7" fall
		// through every branch without storing anything.
		if (device_name != null
				&& device_name.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_1)) {
			if (stringBuilder != null) {
				// Both branches append a new pair when the MAC is new; the MAC scan below only
				// runs when the list already has entries.
				if (App.gArrayList_TPMS_1.size() > 0) {
					int index = 0;
					for (String mac : App.gArrayList_TPMS_1) {
						// MACs are compared ignoring case, so the same device always maps to one
						// index; a repeat advertisement replaces that index's raw data.
						if (device.getAddress().equalsIgnoreCase(mac)) {
							// The same index is written in the raw-data list, which relies on both
							// lists having been appended together.
							App.gArrayList_TPMS_1_raw_data.set(index,
									stringBuilder.toString());
							return isSuccess;
						}
						index++;
					}
					App.gArrayList_TPMS_1.add(device.getAddress());
					App.gArrayList_TPMS_1_raw_data.add(stringBuilder
							.toString());
					isSuccess = true;
				} else {
					App.gArrayList_TPMS_1.add(device.getAddress());
					App.gArrayList_TPMS_1_raw_data.add(stringBuilder
							.toString());
				}
			}
		} else {
			// Slots 2 to 6 follow in this else chain with the same insert-or-update logic, each on
			// its own pair of App lists.
			if (device_name != null
					&& device_name.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_2)) {
				if (stringBuilder != null) {
					if (App.gArrayList_TPMS_2.size() > 0) {
						int index = 0;
						for (String mac : App.gArrayList_TPMS_2) {
							if (device.getAddress().equalsIgnoreCase(mac)) {
								App.gArrayList_TPMS_2_raw_data.set(index,
										stringBuilder.toString());
								return isSuccess;
							}
							index++;
						}
						App.gArrayList_TPMS_2.add(device.getAddress());
						App.gArrayList_TPMS_2_raw_data.add(stringBuilder
								.toString());
						isSuccess = true;
					} else {
						App.gArrayList_TPMS_2.add(device.getAddress());
						App.gArrayList_TPMS_2_raw_data.add(stringBuilder
								.toString());
					}
				}
			} else {
				if (device_name != null
						&& device_name.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_3)) {
					if (stringBuilder != null) {
						if (App.gArrayList_TPMS_3.size() > 0) {
							int index = 0;
							for (String mac : App.gArrayList_TPMS_3) {
								if (device.getAddress()
										.equalsIgnoreCase(mac)) {
									App.gArrayList_TPMS_3_raw_data.set(index,
											stringBuilder.toString());
									return isSuccess;
								}
								index++;
							}
							App.gArrayList_TPMS_3.add(device.getAddress());
							App.gArrayList_TPMS_3_raw_data.add(stringBuilder
									.toString());
							isSuccess = true;
						} else {
							App.gArrayList_TPMS_3.add(device.getAddress());
							App.gArrayList_TPMS_3_raw_data.add(stringBuilder
									.toString());
						}
					}
				} else {
					if (device_name != null
							&& device_name
							.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_4)) {
						if (stringBuilder != null) {
							if (App.gArrayList_TPMS_4.size() > 0) {
								int index = 0;
								for (String mac : App.gArrayList_TPMS_4) {
									if (device.getAddress()
											.equalsIgnoreCase(mac)) {
										App.gArrayList_TPMS_4_raw_data
												.set(index,
														stringBuilder.toString());
										return isSuccess;
									}
									index++;
								}
								App.gArrayList_TPMS_4.add(device.getAddress());
								App.gArrayList_TPMS_4_raw_data.add(stringBuilder
										.toString());
								isSuccess = true;
							} else {
								App.gArrayList_TPMS_4.add(device.getAddress());
								App.gArrayList_TPMS_4_raw_data.add(stringBuilder
										.toString());
							}
						}
					} else {
						if (device_name != null
								&& device_name
								.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_5)) {
							if (stringBuilder != null) {
								if (App.gArrayList_TPMS_5.size() > 0) {
									int index = 0;
									for (String mac : App.gArrayList_TPMS_5) {
										if (device.getAddress()
												.equalsIgnoreCase(mac)) {
											App.gArrayList_TPMS_5_raw_data
													.set(index,
															stringBuilder.toString());
											return isSuccess;
										}
										index++;
									}
									App.gArrayList_TPMS_5
											.add(device.getAddress());
									App.gArrayList_TPMS_5_raw_data
											.add(stringBuilder.toString());
									isSuccess = true;
								} else {
									App.gArrayList_TPMS_5
											.add(device.getAddress());
									App.gArrayList_TPMS_5_raw_data
											.add(stringBuilder.toString());
								}
							}
						} else {
							if (device_name != null
									&& device_name
									.equalsIgnoreCase(DEVICE_NAME_ML_TPMS_6)) {
								if (stringBuilder != null) {
									if (App.gArrayList_TPMS_6.size() > 0) {
										int index = 0;
										for (String mac : App.gArrayList_TPMS_6) {
											if (device.getAddress()
													.equalsIgnoreCase(mac)) {
												App.gArrayList_TPMS_6_raw_data
														.set(index,
																stringBuilder
																		.toString());
												return isSuccess;
											}
											index++;
										}
										App.gArrayList_TPMS_6
												.add(device.getAddress());
										App.gArrayList_TPMS_6_raw_data
												.add(stringBuilder.toString());
										isSuccess = true;
									} else {
										App.gArrayList_TPMS_6
												.add(device.getAddress());
										App.gArrayList_TPMS_6_raw_data
												.add(stringBuilder.toString());
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Reports true from the start of a scan until the 3000 ms follow-up after the automatic stop,
	 * or until a manual stop clears it.
	 */
	public static boolean isBleScanning() {
		return isBleScanning;
	}

	/**
	 * With isActive true, starts a scan and schedules BtScanningFinishedRunnable on mainHandler
	 * after the mode's period; with false, stops at once. Later calls must pass the same handler,
	 * because removeCallbacks only cancels runnables posted to that handler.
	 */
	public void startBleScan(final MainHandler mainHandler, boolean isActive,
							 int scanMode) {
		if (isActive) {
			// An automatic stop still pending from an earlier start would end this scan early.
			mainHandler.removeCallbacks(BtScanningFinishedRunnable);
			// API 21 and later scan with the six filters and balanced settings built in
			// initScanCallback_21, so initialize() must have run first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mBluetoothLeScanner == null)
					mBluetoothLeScanner = mBluetoothAdapter
							.getBluetoothLeScanner();
				// With Bluetooth off, no scan starts and isBleScanning keeps its previous value,
				// but the automatic stop below is still scheduled.
				if (App.gBleService.isBtEnabled()) {
					mBluetoothLeScanner.startScan(mList_scanFilter,
							mScanSetting, mScanCallback_21);
					isBleScanning = true;
				}
			} else {
				// The legacy scan has no filters, so every nearby advertisement reaches
				// mLeScanCallback_18.
				mBluetoothAdapter.startLeScan(mLeScanCallback_18);
				isBleScanning = true;
			}
			// MSG_BT_START_SCANNING goes out only when the flag is set. With Bluetooth off on API
			// 21+, no scan starts here.
			if(isBleScanning)
				App.sendMsg2UI(mainHandler, MainHandler.MSG_BT_START_SCANNING,
						MainHandler.ARG_NOTHING, MainHandler.ARG_NOTHING, null);
			
			// For example, SCAN_MODE_FOR_UPDATE stops the radio after 30000 ms and
			// SCAN_MODE_FOR_REG after 4888 ms, each followed by the 3000 ms delay before the flag
			// is cleared.
			switch (scanMode) {
			case SCAN_MODE_FOR_UPDATE:
				mainHandler.postDelayed(BtScanningFinishedRunnable,
						SCAN_PERIOD_FOR_UPDATE);
				break;
			case SCAN_MODE_FOR_REG:
				mainHandler.postDelayed(BtScanningFinishedRunnable,
						SCAN_PERIOD_FOR_REG);
				break;
			default:
				break;
			}

		} else {
			// Cancels the pending automatic stop so it cannot end a later scan early; every queued
			// post of this runnable is dropped. If the stop has already run, its 3000 ms follow-up
			// on App.gMainHandler is not removed and will still clear the flag and send
			// MSG_BT_SCAN_FINISHED.
			mainHandler.removeCallbacks(BtScanningFinishedRunnable);
			// On API 21+ with Bluetooth off, no stop is issued and isBleScanning is left
			// unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mBluetoothLeScanner == null)
					mBluetoothLeScanner = mBluetoothAdapter
							.getBluetoothLeScanner();
				if (App.gBleService.isBtEnabled()) {
					mBluetoothLeScanner.stopScan(mScanCallback_21);
					isBleScanning = false;
				}
			} else {
				// The legacy path clears the flag whatever the adapter state, before asking the
				// adapter to stop.
				isBleScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback_18);
			}
		}
	}

	/**
	 * Shows a long toast and returns false when the system lacks the Bluetooth LE feature; it uses
	 * the application context, so it does not depend on initialize().
	 */
	public boolean isBleSupported() {
		boolean isBleSupported = true;
		if (!App.getApplication().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(App.getApplication().getApplicationContext(),
					"Bluetooth LE is not supported on this device",
					Toast.LENGTH_LONG).show();
			isBleSupported = false;
		}
		return isBleSupported;
	}

	/**
	 * Reads mBluetoothAdapter, which initialize() sets, so it must not be called before a
	 * successful initialize().
	 */
	public boolean isBtEnabled() {
		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Does nothing when Bluetooth is already on; otherwise the system shows the enable prompt and
	 * the answer arrives in the activity's onActivityResult with REQUEST_CODE_ENABLE_BLUETOOTH.
	 */
	public void enableBt(Activity activity) {
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent,
					REQUEST_CODE_ENABLE_BLUETOOTH);
		}
	}

	/**
	 * Turns the adapter off directly, without a user prompt.
	 */
	public void disableBt() {
		mBluetoothAdapter.disable();
	}

	private void startReadRssi() {
	}

	private void stopReadRssi() {
	}

	/**
	 * A null argument is ignored, so the previous callback stays in place.
	 */
	public void setBleServiceCallback(BleServiceCallback cb) {
		if (cb != null)
			mBleServiceCallback = cb;
	}

	/**
	 * Must run before any scan or adapter call. It starts the foreground notification, caches the
	 * BluetoothManager, reads the adapter again on every call, and rebuilds the scan callback for
	 * the SDK level. Returns false when either the manager or the adapter is missing, and then no
	 * scan callback is built.
	 */
	public boolean initialize() {
		startNotificationIcon();
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
				return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
			return false;
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				initScanCallback_21();
			else
				initScanCallBack_18();
		}
		return true;
	}

	/**
	 * Public no-argument constructor, which Android needs to create the service.
	 */
	public BleService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * initialize() is the only caller of startForeground here, so after an unbind the service
	 * stays in the background until initialize() runs again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		stopForeground(true);// 去掉Service的前台属性，使当前Service变为后台Service,true:从状态栏移除Notification
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
