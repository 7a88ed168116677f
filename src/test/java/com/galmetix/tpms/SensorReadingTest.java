/*
 * Robolectric tests that feed simulated TPMS sensor advertisements to the main screen and check
 * what it shows: pressure and temperature text, colours, the battery icon and the pairing flow,
 * plus the advertisement name parser. Helpers store vehicles whose wheel MAC slots point at
 * sensors built with mac(n), switch between vehicles through the vehicle-name picker, advertise
 * sensors and run the main looper so the screen updates. Each test first calls Host.launch, which
 * resets the app's static state and runs its services, and only then advertises sensors, once the
 * scan is running.
 */
package com.galmetix.tpms;

import static com.galmetix.tpms.Fixtures.pick;
import static com.galmetix.tpms.Fixtures.store;
import static com.galmetix.tpms.Fixtures.stored;
import static com.galmetix.tpms.Fixtures.tap;
import static com.galmetix.tpms.Fixtures.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmetix.tpms.ble.BleUtil;
import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.host.Host;
import com.galmetix.tpms.host.TpmsSensor;
import com.galmetix.tpms.ui.MainUI_TPMS;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorReadingTest {

    /**
     * Main-looper time advanced on each pass of the loop in aLostSensorTurnsGreyAndKeepsItsValues;
     * after three passes the silent sensor must still be blue, and after six it must be grey.
     */
    private static final Duration SCAN_CYCLE = Duration.ofMillis(33010);

    /**
     * Views by wheel, where index i holds wheel i+1, so readingRules can pair each expected row
     * with the sensor for that wheel.
     */
    private static final int[] PSI = {R.id.textView_psi_1, R.id.textView_psi_2, R.id.textView_psi_3,
            R.id.textView_psi_4, R.id.textView_psi_5, R.id.textView_psi_6};
    private static final int[] TEMP = {R.id.textView_temp_1, R.id.textView_temp_2, R.id.textView_temp_3,
            R.id.textView_temp_4, R.id.textView_temp_5, R.id.textView_temp_6};

    /**
     * The wheel number is one digit after a fixed "0", so only n from 1 to 9 gives a well-formed
     * address; the tests use 1 to 6.
     */
    private static String mac(int n) {
        return "AA:BB:CC:DD:EE:0" + n;
    }

    /** A vehicle whose wheels 1..n are paired with the sensors at mac(1)..mac(n), goal 32. */
    private static VehicleInfo paired(String name, int type, int wheels, String pressureUnit, String temperatureUnit) {
        VehicleInfo vehicle = vehicle(name, type, pressureUnit, temperatureUnit);
        // Only a PSI vehicle gets the goal of 32, which the colour checks rely on; vehicles in
        // other units are used here only to check converted values.
        String goal = App.PRESSURE_UNIT_PSI.equals(pressureUnit) ? "32" : "";
        vehicle.setGoal_pressure_tire_1(goal);
        vehicle.setGoal_pressure_tire_2(goal);
        vehicle.setGoal_pressure_tire_3(goal);
        vehicle.setGoal_pressure_tire_4(goal);
        // Wheel 1 is paired whatever wheels is; with wheels 2, slots 1 and 2 hold mac(1) and
        // mac(2) and slots 3 to 6 stay unset.
        vehicle.setVehicle_mac_1(mac(1));
        if (wheels > 1) vehicle.setVehicle_mac_2(mac(2));
        if (wheels > 2) vehicle.setVehicle_mac_3(mac(3));
        if (wheels > 3) vehicle.setVehicle_mac_4(mac(4));
        if (wheels > 4) vehicle.setVehicle_mac_5(mac(5));
        if (wheels > 5) vehicle.setVehicle_mac_6(mac(6));
        // The returned vehicle is the one store gives back, whose getId the tests use to read the
        // row again through stored.
        return store(vehicle);
    }

    /** Vehicles "Bar" (with ℉), "Kpa" and "Kg", wheel 1 paired with the sensor at mac(1). */
    private static void pairedInOtherUnits() {
        // All three are two-wheel motorbikes that share mac(1), so a single sensor gives a reading
        // on whichever of them is current.
        paired("Bar", App.VEHICLE_TYPE_2_WHEELS_MOTO, 1, App.PRESSURE_UNIT_BAR, App.TEMPERATURE_UNIT_F);
        paired("Kpa", App.VEHICLE_TYPE_2_WHEELS_MOTO, 1, App.PRESSURE_UNIT_KPA, App.TEMPERATURE_UNIT_C);
        paired("Kg", App.VEHICLE_TYPE_2_WHEELS_MOTO, 1, App.PRESSURE_UNIT_KGCM2, App.TEMPERATURE_UNIT_C);
    }

    /** Switches to the vehicle, lets its wheel 1 sensor read the pressure at 25 C, and returns the text. */
    private static String readingOn(MainUI_TPMS screen, String vehicle, int pressure) {
        // The vehicle is switched before the sensor advertises, so the text read back is formatted
        // in the new vehicle's units.
        tap(screen, R.id.textView_vehicle_name);
        pick(vehicle);
        // A fresh sensor at 25 C, the temperature at which readingRules shows that 320 reads as
        // exactly 32.0 PSI, so only the unit conversion changes the text.
        advertise(new TpmsSensor(mac(1), 1, pressure, 25, 100));
        return shown(screen, R.id.textView_psi_1);
    }

    /**
     * Each sensor must reach exactly one scan, because advertise has to return 1; the main looper
     * is idled once after all of them, so the screen updates that are due run before the caller
     * reads any view.
     */
    private static void advertise(TpmsSensor... sensors) {
        for (TpmsSensor sensor : sensors)
            assertEquals(sensor.name + " reaches the scan", 1, sensor.advertise());
        Host.idle();
    }

    private static TextView text(MainUI_TPMS screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Reads the text as displayed, which includes the unit suffix or a status string.
     */
    private static String shown(MainUI_TPMS screen, int id) {
        return text(screen, id).getText().toString();
    }

    /**
     * A sensor that is already advertising is offered by its MAC when wheel 1's pairing icon is
     * tapped. Choosing it fills wheel 1, hides that icon and writes the MAC to the stored vehicle.
     * A wheel with no sensor in range ends with the not-found toast.
     */
    @Test
    public void pairingASensorShowsItsReadingAndStoresIt() {
        VehicleInfo car = store(vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        MainUI_TPMS screen = Host.launch().get();
        // Advertised before the tap, so the sensor is already known when the pairing list opens;
        // the car has no paired MACs yet.
        advertise(new TpmsSensor(mac(1), 1, 320, 25, 100));

        tap(screen, R.id.imgView_bt_icon_1);
        pick(mac(1));

        assertEquals("32.0 PSI", shown(screen, R.id.textView_psi_1));
        assertEquals("25 ℃", shown(screen, R.id.textView_temp_1));
        // Once the wheel is paired, its pairing icon is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.imgView_bt_icon_1).getVisibility());
        // Read back through stored rather than from car, so this checks the database row and not
        // just the object in memory.
        assertEquals(mac(1), stored(car.getId()).getVehicle_mac_1());

        // Nothing scanned for wheel 2: the scanning dialog, then the not-found toast.
        tap(screen, R.id.imgView_bt_icon_2);
        // The latest dialog after tapping wheel 2's icon is the scanning dialog.
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());
        // Advancing the main looper by 5800 ms lets the wheel-2 scan finish with no sensor found:
        // the dialog closes and the wheel-2 not-found toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5800));
        assertFalse(scanning.isShowing());
        assertEquals(screen.getString(R.string.toast_tpms2_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no stored vehicle, tapping a pairing icon shows the please-input-vehicle-name alert
     * instead of a sensor list, and no current vehicle is set.
     */
    @Test
    public void withoutAVehicleNoSensorCanBePaired() {
        MainUI_TPMS screen = Host.launch().get();
        advertise(new TpmsSensor(mac(1), 1, 320, 25, 100));

        tap(screen, R.id.imgView_bt_icon_1);

        assertEquals(screen.getString(R.string.setting_dialog_msg_please_input_vehicle_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(App.gCurrent_vehicle_info);
    }

    /**
     * With a goal of 32 PSI, 32.0 is shown in data_blue, 36.0 in yellow, 40.0 in red, and a
     * reading of 930 shows the over-range text in red. Other units are then checked by switching
     * vehicles.
     */
    @Test
    public void liveReadingsInTheVehiclesUnitsAndColours() {
        paired("Car", App.VEHICLE_TYPE_4_WHEELS, 4, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C);
        pairedInOtherUnits();
        MainUI_TPMS screen = Host.launch().get();
        int blue = screen.getColor(R.color.data_blue);

        // Pressure arguments read as tenths of a PSI: 320 is shown as 32.0, 360 as 36.0 and 400 as
        // 40.0.
        advertise(new TpmsSensor(mac(1), 1, 320, 25, 100), new TpmsSensor(mac(2), 2, 360, 25, 100),
                new TpmsSensor(mac(3), 3, 400, 25, 100), new TpmsSensor(mac(4), 4, 930, 25, 100));
        assertEquals("32.0 PSI", shown(screen, R.id.textView_psi_1));
        assertEquals("25 ℃", shown(screen, R.id.textView_temp_1));
        assertEquals(blue, text(screen, R.id.textView_psi_1).getCurrentTextColor());
        assertEquals("36.0 PSI", shown(screen, R.id.textView_psi_2));
        assertEquals(Color.YELLOW, text(screen, R.id.textView_psi_2).getCurrentTextColor());
        assertEquals("40.0 PSI", shown(screen, R.id.textView_psi_3));
        assertEquals(Color.RED, text(screen, R.id.textView_psi_3).getCurrentTextColor());
        // 930 would be 93.0 PSI; instead of a number, the over-range string is shown.
        assertEquals(screen.getString(R.string.pressure_over_range), shown(screen, R.id.textView_psi_4));
        assertEquals(Color.RED, text(screen, R.id.textView_psi_4).getCurrentTextColor());
        ImageView battery = screen.findViewById(R.id.imgView_battery_1);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // getCreatedFromResId tells which drawable resource was set; battery_100 matches the level
        // 100 that the sensors send.
        assertEquals(R.drawable.battery_100, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // Each row gives the vehicle, the pressure text and the temperature text for a 32.0 PSI,
        // 25 C reading. 32 psi is about 2.206 bar, 220.6 kPa and 2.2498 kg/cm2, shown as 2.20, 220
        // and 2.25. 25 C is 77 F, and only the Bar vehicle uses F.
        String[][] units = {{"Bar", "2.20 Bar", "77 ℉"}, {"Kpa", "220 Kpa", "25 ℃"}, {"Kg", "2.25 Kg/c㎡", "25 ℃"}};
        for (String[] unit : units) {
            // readingOn switches vehicle first, so the temperature read next is wheel 1's value in
            // that vehicle's unit.
            assertEquals(unit[1], readingOn(screen, unit[0], 320));
            assertEquals(unit[2], shown(screen, R.id.textView_temp_1));
        }
    }

    /**
     * Wheel 1's sensor stops advertising while wheel 2's goes on. After three scan cycles wheel 1
     * is still blue; after six it is grey but keeps its last values.
     */
    @Test
    public void aLostSensorTurnsGreyAndKeepsItsValues() {
        paired("Car", App.VEHICLE_TYPE_4_WHEELS, 2, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C);
        MainUI_TPMS screen = Host.launch().get();
        // Kept in a variable so the same sensor can advertise again on every cycle.
        TpmsSensor staying = new TpmsSensor(mac(2), 2, 320, 25, 100);
        advertise(new TpmsSensor(mac(1), 1, 320, 25, 100), staying);

        for (int cycle = 0; cycle < 6; cycle++) {
            // This check runs before the fourth idleFor, that is after three cycles in which wheel
            // 1 was silent.
            if (cycle == 3)
                assertEquals("seen in the last window", screen.getColor(R.color.data_blue),
                        text(screen, R.id.textView_psi_1).getCurrentTextColor());
            // One cycle passes, then only wheel 2 advertises again, so it stays fresh while wheel
            // 1 ages.
            shadowOf(Looper.getMainLooper()).idleFor(SCAN_CYCLE);
            advertise(staying);
        }

        // A lost sensor turns both of its texts grey; the texts themselves are not cleared.
        assertEquals(Color.GRAY, text(screen, R.id.textView_psi_1).getCurrentTextColor());
        assertEquals(Color.GRAY, text(screen, R.id.textView_temp_1).getCurrentTextColor());
        assertEquals("32.0 PSI", shown(screen, R.id.textView_psi_1));
        assertEquals("25 ℃", shown(screen, R.id.textView_temp_1));
        // Wheel 2, seen on every cycle, is still data_blue, so the greying applies to each sensor
        // separately.
        assertEquals(screen.getColor(R.color.data_blue), text(screen, R.id.textView_psi_2).getCurrentTextColor());
    }

    /**
     * Edge cases in turning a reading into text, the snapping of converted units, and the name
     * taken from an advertisement.
     */
    @Test
    public void readingRules() {
        // Six wheels, so one batch of advertisements covers six cases at once, one per wheel.
        paired("Truck", App.VEHICLE_TYPE_6_WHEELS, 6, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C);
        pairedInOtherUnits();
        MainUI_TPMS screen = Host.launch().get();

        // The 25 C correction (32.0 psi at 5 C is 31.015), the 0.5 psi rounding (32.7 and 32.9),
        // a reading under 5 psi as no pressure, and the temperature's sign and range marks.
        advertise(new TpmsSensor(mac(1), 1, 320, 5, 100), new TpmsSensor(mac(2), 2, 327, 25, 100),
                new TpmsSensor(mac(3), 3, 329, 25, 100), new TpmsSensor(mac(4), 4, 40, -18, 100),
                new TpmsSensor(mac(5), 5, 320, 81, 100), new TpmsSensor(mac(6), 6, 320, -26, 100));
        // Row i is wheel i+1. A null pressure skips the pressure check for wheels 5 and 6, whose
        // temperatures of 81 and -26 are out of range. Rounding goes to the nearest 0.5: 32.7 is
        // 0.2 from 32.5 and 32.9 is 0.1 from 33.0. Wheel 4's 40 is 4.0 psi, so it shows as 0.0.
        String[][] expected = {{"31.0 PSI", "5 ℃"}, {"32.5 PSI", "25 ℃"}, {"33.0 PSI", "25 ℃"},
                {"0.0 PSI", "-18 ℃"}, {null, "INVALID_H"}, {null, "INVALID_C"}};
        for (int i = 0; i < expected.length; i++) {
            if (expected[i][0] != null)
                assertEquals(expected[i][0], shown(screen, PSI[i]));
            assertEquals(expected[i][1], shown(screen, TEMP[i]));
        }
        // Out-of-range temperatures are marked by colour as well as by text.
        assertEquals(Color.RED, text(screen, TEMP[4]).getCurrentTextColor());
        assertEquals(Color.RED, text(screen, TEMP[5]).getCurrentTextColor());

        // The conversions snap to 0.05 bar, 5 kPa and 0.05 kg/cm2, carrying 8 and 9 upwards.
        String[][] units = {{"Bar", "360", "2.50 Bar"}, {"Kpa", "360", "250 Kpa"}, {"Kg", "300", "2.10 Kg/c㎡"}};
        // Each row gives the vehicle, the pressure argument and the expected text. 360 is 36.0
        // psi, about 2.482 bar and 248.2 kPa, which snap to 2.50 and 250; 300 is 30.0 psi, about
        // 2.109 kg/cm2, which gives 2.10.
        for (String[] unit : units)
            assertEquals(unit[2], readingOn(screen, unit[0], Integer.parseInt(unit[1])));

        // The advertised name stands in for a device without one; 0x09 wins over 0x08, and the
        // walk stops at a zero length.
        assertEquals("ML_TPMS_3", BleUtil.parseAdertisedData(new TpmsSensor(mac(3), 3, 320, 25, 100).scanRecord()).getName());
        byte[] shortAndComplete = {3, 0x08, 'M', 'L', 4, 0x09, 'M', 'L', '_'};
        assertEquals("ML_", BleUtil.parseAdertisedData(shortAndComplete).getName());
        byte[] stopsAtZero = {2, 0x01, 0x06, 0, 3, 0x09, 'M', 'L'};
        assertNull(BleUtil.parseAdertisedData(stopsAtZero).getName());
    }
}
