/*
 * Stand-in for a TPMS tyre sensor, a BLE device. It builds the advertisement a sensor sends (its
 * name ML_TPMS_N, the TPMS service UUID, pressure, temperature and battery where
 * DataOperator_TPMS reads them) and hands it to the scans running on the Bluetooth adapter's LE
 * scanner through Robolectric's Bluetooth shadows, as a sensor in range would.
 */
package com.galmetix.tpms.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class TpmsSensor {

    public static final UUID TPMS_SERVICE_UUID = UUID.fromString("00001c00-d102-11e1-9b23-00025b00c1c1");

    /**
     * Where DataOperator_TPMS reads the readings in the scan record.
     */
    private static final int PRESSURE_INDEX = 41;
    private static final int TEMPERATURE_INDEX = 43;
    private static final int BATTERY_INDEX = 45;
    private static final int SCAN_RECORD_LENGTH = 46;

    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int AD_TYPE_COMPLETE_128_BIT_UUIDS = 0x07;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    public final String address;
    public final String name;
    /** Pressure in 0.1 psi. */
    public int pressure;
    /** Temperature in degrees C. */
    public int temperature;
    /** Battery level, 0 to 100. */
    public int battery;

    public TpmsSensor(String address, int number, int pressure, int temperature, int battery) {
        this.address = address;
        this.name = "ML_TPMS_" + number;
        this.pressure = pressure;
        this.temperature = temperature;
        this.battery = battery;
    }

    /**
     * The advertisement and scan response as one scan record: flags, the complete local name, the
     * TPMS service UUID, then manufacturer data that ends in the readings.
     */
    public byte[] scanRecord() {
        byte[] record = new byte[SCAN_RECORD_LENGTH];
        int i = 0;
        record[i++] = 2;
        record[i++] = AD_TYPE_FLAGS;
        record[i++] = 0x06;

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = AD_TYPE_COMPLETE_LOCAL_NAME;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;

        record[i++] = 17;
        record[i++] = AD_TYPE_COMPLETE_128_BIT_UUIDS;
        long low = TPMS_SERVICE_UUID.getLeastSignificantBits();
        long high = TPMS_SERVICE_UUID.getMostSignificantBits();
        for (int b = 0; b < 8; b++)
            record[i++] = (byte) (low >>> (8 * b));
        for (int b = 0; b < 8; b++)
            record[i++] = (byte) (high >>> (8 * b));

        record[i] = (byte) (SCAN_RECORD_LENGTH - i - 1);
        record[i + 1] = (byte) AD_TYPE_MANUFACTURER_DATA;

        record[PRESSURE_INDEX] = (byte) (pressure >> 8);
        record[PRESSURE_INDEX + 1] = (byte) pressure;
        // A temperature below zero has 0x80 in the high byte and its size in the low byte.
        record[TEMPERATURE_INDEX] = (byte) (temperature < 0 ? 0x80 : temperature >> 8);
        record[TEMPERATURE_INDEX + 1] = (byte) Math.abs(temperature);
        record[BATTERY_INDEX] = (byte) battery;
        return record;
    }

    /**
     * Sends the advertisement once. Each scan running on the adapter whose filters let it through
     * gets it as a scan result; returns how many did.
     */
    public int advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(scanRecord()), -60, SystemClock.elapsedRealtimeNanos());
        int delivered = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && passes(scan, result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                delivered++;
            }
        }
        return delivered;
    }

    private static boolean passes(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty())
            return true;
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result))
                return true;
        }
        return false;
    }
}
