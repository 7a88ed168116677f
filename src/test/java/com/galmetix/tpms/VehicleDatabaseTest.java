/*
 * Robolectric tests of vehicle storage through App.gDbOperator and of which vehicle the main
 * screen opens on. Host.relaunch reruns App.onCreate and launches with fresh static state, which
 * shows that the chosen vehicle is kept in App.gSharedPreferences under KEY_LAST_VEHICLE_ID and
 * that the first stored vehicle is opened when that id no longer exists. The database rules are
 * checked directly: names are unique regardless of case, updates return result codes, the sent
 * dates are set, a single MAC slot is written at a time, and deleting twice fails.
 */
package com.galmetix.tpms;

import static com.galmetix.tpms.Fixtures.pick;
import static com.galmetix.tpms.Fixtures.store;
import static com.galmetix.tpms.Fixtures.stored;
import static com.galmetix.tpms.Fixtures.tap;
import static com.galmetix.tpms.Fixtures.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.host.Host;
import com.galmetix.tpms.ui.MainUI_TPMS;
import com.galmetix.tpms.util.DataOperator_TPMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VehicleDatabaseTest {

    @Test
    public void switchedVehicleShowsAndIsReopenedAtTheNextStart() {
        // Stored first, so it is the vehicle a start with no saved choice opens.
        store(vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        VehicleInfo truck = store(vehicle("Truck", App.VEHICLE_TYPE_6_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        ActivityController<MainUI_TPMS> controller = Host.launch();
        MainUI_TPMS screen = controller.get();
        assertEquals("Car", ((TextView) screen.findViewById(R.id.textView_vehicle_name)).getText().toString());
        // The four-wheel car has no sixth pressure view.
        assertNull(screen.findViewById(R.id.textView_psi_6));

        tap(screen, R.id.textView_vehicle_name);
        pick("Truck");

        assertEquals("Truck", ((TextView) screen.findViewById(R.id.textView_vehicle_name)).getText().toString());
        assertNotNull(screen.findViewById(R.id.textView_psi_6));
        // The -1 default is what a missing key would return; the switch wrote Truck's id.
        assertEquals(truck.getId(), App.gSharedPreferences.getInt(App.KEY_LAST_VEHICLE_ID, -1));

        // The old screen is destroyed before the relaunch, as when the app quits.
        controller.pause().stop().destroy();
        controller = Host.relaunch();
        screen = controller.get();
        assertEquals("Truck", ((TextView) screen.findViewById(R.id.textView_vehicle_name)).getText().toString());
        assertNotNull(screen.findViewById(R.id.textView_psi_6));

        // A saved choice that no stored vehicle has any more opens the first vehicle.
        controller.pause().stop().destroy();
        // Deleted straight from the database while no screen is running, so the saved id now
        // points at nothing.
        App.gDbOperator.deleteVehicleInfo(truck.getId());
        screen = Host.relaunch().get();
        assertEquals("Car", ((TextView) screen.findViewById(R.id.textView_vehicle_name)).getText().toString());
    }

    @Test
    public void databaseRules() {
        VehicleInfo car = store(vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        VehicleInfo bike = store(vehicle("Bike", App.VEHICLE_TYPE_2_WHEELS_BICYCLE, App.PRESSURE_UNIT_BAR, App.TEMPERATURE_UNIT_F));

        // A name that another vehicle has, in any case, is refused by insert and by update.
        assertFalse(App.gDbOperator.insertVehicleInfo2Db(vehicle("cAR", 1, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C)));
        // The count is still 2, so the refused insert added no row.
        assertEquals(2, App.gDbOperator.getAllVehicleInfoFromDb().size());
        bike.setVehicle_name("CAR");
        // A refused update returns 10103, and the row keeps the name "Bike".
        assertEquals(10103, App.gDbOperator.updateVehicleInfo(bike));
        assertEquals("Bike", stored(bike.getId()).getVehicle_name());
        // Its own name in another case is no clash, and every field is saved.
        bike.setVehicle_name("BIKE");
        bike.setPressure_unit(App.PRESSURE_UNIT_KPA);
        // The successful update returns 10100 and also saves the changed pressure unit.
        assertEquals(10100, App.gDbOperator.updateVehicleInfo(bike));
        assertEquals("BIKE", stored(bike.getId()).getVehicle_name());
        assertEquals(App.PRESSURE_UNIT_KPA, stored(bike.getId()).getPressure_unit());

        // The sent date is today, on the vehicle and in its row.
        App.gDbOperator.updateSentDate(car);
        // updateSentDate sets the date on the passed object as well as in its row.
        assertEquals(DataOperator_TPMS.getCurrentDate(), car.getSms_warning_sent_date());
        assertEquals(DataOperator_TPMS.getCurrentDate(), stored(car.getId()).getSms_warning_sent_date());
        // A single call sets both the SMS and the e-mail sent date.
        assertEquals(DataOperator_TPMS.getCurrentDate(), stored(car.getId()).getEmail_warning_sent_date());

        // One MAC slot of the current vehicle is written, the others stay.
        App.gCurrent_vehicle_info = car;
        // These MACs are set only on the object. updateVehicleMac(id, 2) stores slot 2 of the
        // current vehicle, so slot 3 stays null in the row.
        car.setVehicle_mac_2("AA:BB:CC:DD:EE:02");
        car.setVehicle_mac_3("AA:BB:CC:DD:EE:03");
        App.gDbOperator.updateVehicleMac(car.getId(), 2);
        assertEquals("AA:BB:CC:DD:EE:02", stored(car.getId()).getVehicle_mac_2());
        assertNull(stored(car.getId()).getVehicle_mac_3());
        // Bike's row is not touched by the write to Car.
        assertNull(stored(bike.getId()).getVehicle_mac_2());

        assertTrue(App.gDbOperator.deleteVehicleInfo(car.getId()));
        // A second delete of the same id returns false, because no row is left to delete.
        assertFalse(App.gDbOperator.deleteVehicleInfo(car.getId()));
        assertEquals(1, App.gDbOperator.getAllVehicleInfoFromDb().size());
    }
}
