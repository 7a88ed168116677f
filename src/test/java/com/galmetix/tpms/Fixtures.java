/*
 * Helpers for the tests: they build vehicles, store and read them through App.gDbOperator, and
 * click views and pop-up menu items. Each click is followed by Host.idle, so the work it posts has
 * run before the test checks anything.
 */
package com.galmetix.tpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.host.Host;

import org.robolectric.shadows.ShadowPopupMenu;

/** Vehicles stored through the app's own database, and taps on its pop-up menus. */
final class Fixtures {

    private Fixtures() {
    }

    /**
     * Only the name, type and units are set; every other field keeps its VehicleInfo default.
     */
    static VehicleInfo vehicle(String name, int type, String pressureUnit, String temperatureUnit) {
        VehicleInfo vehicle = new VehicleInfo();
        vehicle.setVehicle_name(name);
        vehicle.setVehicle_type(type);
        vehicle.setPressure_unit(pressureUnit);
        vehicle.setTemperature_unit(temperatureUnit);
        return vehicle;
    }

    /** Stores the vehicle as the app would before it starts, and returns it as stored. */
    static VehicleInfo store(VehicleInfo vehicle) {
        // The insert is refused when another vehicle has the same name in any case, and the test
        // fails here.
        if (!App.gDbOperator.insertVehicleInfo2Db(vehicle))
            throw new IllegalStateException("not stored: " + vehicle.getVehicle_name());
        App.refresh_gArrayList_vehicle_info();
        // Relies on the refreshed list ending with the row just inserted, which carries the id the
        // database assigned.
        return App.gArraylist_vehicle_info.get(App.gArraylist_vehicle_info.size() - 1);
    }

    /**
     * Reads the table directly rather than App's list, so it shows what was written to the
     * database; returns null when no row has the id.
     */
    static VehicleInfo stored(int id) {
        for (VehicleInfo vehicle : App.gDbOperator.getAllVehicleInfoFromDb())
            if (vehicle.getId() == id)
                return vehicle;
        return null;
    }

    /** Taps the item with the given title in the pop-up menu shown last. */
    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                if (!item.isEnabled())
                    throw new AssertionError(title + " can't be picked");
                // The shadow hands back the listener the app registered, and it is called with the
                // matching item.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }
}
