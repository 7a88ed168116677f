/*
 * Robolectric tests of the vehicle settings form opened from the main screen: adding, editing,
 * abandoning and deleting vehicles, the form's input rules and the e-mail check. Each test
 * launches the main screen, opens the form with a tap followed by Host.openStarted, fills it by
 * typing, presses back, answers any confirmation alert with answer, then passes the result back
 * through Host.returnResult so the main screen reacts. The order matters, because returnResult
 * throws for a form that is not finishing. Results are checked both in the rows App.gDbOperator
 * returns and in what the main screen shows.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.host.Host;
import com.galmetix.tpms.ui.MainUI_TPMS;
import com.galmetix.tpms.ui.SettingActivity;
import com.galmetix.tpms.util.DataOperator_TPMS;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Casts to TextView, so it reads labels and EditText fields alike, since EditText is a
     * TextView.
     */
    private static String shown(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Uses setText, so whatever the form attaches to the field acts on the text just as it would
     * on typed input.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Only the latest alert dialog is answered, and it must be showing. Idling afterwards runs the
     * work the button posted, such as finishing the form, before the caller goes on.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.idle();
        return dialog;
    }

    /**
     * Goes through the user-settings menu, which opens the form for the current vehicle.
     * openStarted throws if no SettingActivity was started.
     */
    private static ActivityController<SettingActivity> openSettings(MainUI_TPMS main) {
        tap(main, R.id.imageBtn_user_settings);
        pick(main.getString(R.string.action_settings));
        return Host.openStarted(main, SettingActivity.class);
    }

    /**
     * For a new vehicle the form has no delete button, and backing out with an empty name asks
     * first. Once a name is entered, back closes the form without the test answering a dialog, and
     * the saved vehicle becomes current.
     */
    @Test
    public void addingAVehicleSavesItAndShowsIt() {
        MainUI_TPMS main = Host.launch().get();
        tap(main, R.id.textView_vehicle_add);
        ActivityController<SettingActivity> controller = Host.openStarted(main, SettingActivity.class);
        SettingActivity form = controller.get();
        // GONE because there is no stored vehicle yet to delete.
        assertEquals(View.GONE, form.findViewById(R.id.imgBtn_delete).getVisibility());

        // An empty name: No goes on editing.
        form.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Still not finishing, so No kept the form open.
        assertFalse(form.isFinishing());

        // The surrounding spaces are trimmed on save, as the stored name "Truck" shows.
        type(form, R.id.editText_vehicle_name, " Truck ");
        tap(form, R.id.imgView_6_wheels);
        // Bar is chosen; the temperature buttons are never touched, and the vehicle is stored with
        // C.
        tap(form, R.id.textViewBtn_bar);
        type(form, R.id.editText_tire1, "2.2");
        type(form, R.id.editText_tire6, "2.5");
        ((CheckBox) form.findViewById(R.id.chkBox_audio)).setChecked(true);
        type(form, R.id.editText_warning_setting_send_to_num1, "5550100");
        type(form, R.id.editText_warning_setting_mail_reception1, "fleet@example.com");
        form.onBackPressed();
        // returnResult throws unless the form is finishing, so this also checks that back closed
        // it.
        Host.returnResult(controller, main);

        List<VehicleInfo> all = App.gDbOperator.getAllVehicleInfoFromDb();
        assertEquals(1, all.size());
        VehicleInfo truck = all.get(0);
        assertEquals("Truck", truck.getVehicle_name());
        assertEquals(App.VEHICLE_TYPE_6_WHEELS, truck.getVehicle_type());
        assertEquals(App.PRESSURE_UNIT_BAR, truck.getPressure_unit());
        assertEquals(App.TEMPERATURE_UNIT_C, truck.getTemperature_unit());
        assertEquals("2.2", truck.getGoal_pressure_tire_1());
        assertEquals("2.5", truck.getGoal_pressure_tire_6());
        assertEquals(1, truck.getWarning_audio());
        assertEquals(0, truck.getWarning_vibration());
        assertEquals("5550100", truck.getMobile_number_1());
        assertEquals("fleet@example.com", truck.getMailbox_addr_1());
        // The saved vehicle is now the current one; the two are compared by id.
        assertEquals(truck.getId(), App.gCurrent_vehicle_info.getId());
        assertEquals("Truck", shown(main, R.id.textView_vehicle_name));
        // The main screen now has a sixth pressure view to match the six-wheel type.
        assertNotNull(main.findViewById(R.id.textView_psi_6));
    }

    /**
     * With no vehicles, tapping the vehicle name opens an empty form. Backing out asks with the
     * vehicle-empty message, and Yes closes the form without saving anything.
     */
    @Test
    public void abandoningAnEmptyVehicleSavesNothing() {
        MainUI_TPMS main = Host.launch().get();
        tap(main, R.id.textView_vehicle_name);
        ActivityController<SettingActivity> controller = Host.openStarted(main, SettingActivity.class);

        controller.get().onBackPressed();
        assertEquals(main.getString(R.string.setting_dialog_vehicle_empty_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(controller, main);

        assertTrue(App.gDbOperator.getAllVehicleInfoFromDb().isEmpty());
        // The main screen keeps its hint, because no vehicle exists.
        assertEquals(main.getString(R.string.hint_please_input_vehicle_name), shown(main, R.id.textView_vehicle_name));
    }

    /**
     * The form shows the stored values. A name that clashes with another vehicle's is refused with
     * a toast and the form stays open; Yes saves the changes and No discards them.
     */
    @Test
    public void editingTheVehicle() {
        // KPA and F, so the later switch to PSI can be seen to change only the pressure unit.
        VehicleInfo car = vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_KPA, App.TEMPERATURE_UNIT_F);
        car.setGoal_pressure_tire_1("220");
        car.setWarning_vibration(1);
        car.setMailbox_account("owner@example.com");
        car = store(car);
        // Van is stored second, so the main screen opens Car and the settings menu edits Car.
        store(vehicle("Van", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        MainUI_TPMS main = Host.launch().get();

        // The form shows what is stored; a name another vehicle has is refused.
        ActivityController<SettingActivity> controller = openSettings(main);
        SettingActivity form = controller.get();
        assertEquals("Car", shown(form, R.id.editText_vehicle_name));
        assertEquals("220", shown(form, R.id.editText_tire1));
        assertEquals("owner@example.com", shown(form, R.id.editText_warning_setting_send_email_account));
        assertTrue(((CheckBox) form.findViewById(R.id.chkBox_vibration)).isChecked());
        // Visible because this form edits a stored vehicle.
        assertEquals(View.VISIBLE, form.findViewById(R.id.imgBtn_delete).getVisibility());
        // "VAN" differs from "Van" only in case, and it still counts as a clash.
        type(form, R.id.editText_vehicle_name, "VAN");
        form.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(form.getString(R.string.toast_duplicate_vehicle_name), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // After the refused save, the row still holds the old name.
        assertEquals("Car", stored(car.getId()).getVehicle_name());

        // Yes saves the changes and the main screen shows them.
        type(form, R.id.editText_vehicle_name, "Family car");
        // Only the pressure unit is switched; the temperature unit stays F, as checked below.
        tap(form, R.id.textViewBtn_psi);
        form.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(controller, main);
        assertEquals("Family car", stored(car.getId()).getVehicle_name());
        assertEquals(App.PRESSURE_UNIT_PSI, stored(car.getId()).getPressure_unit());
        assertEquals(App.TEMPERATURE_UNIT_F, stored(car.getId()).getTemperature_unit());
        assertEquals("Family car", shown(main, R.id.textView_vehicle_name));

        // No discards them.
        controller = openSettings(main);
        form = controller.get();
        // Changed only on the form; the No below must leave "Family car" stored and shown.
        type(form, R.id.editText_vehicle_name, "Old car");
        form.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        Host.returnResult(controller, main);
        assertEquals("Family car", stored(car.getId()).getVehicle_name());
        assertEquals("Family car", shown(main, R.id.textView_vehicle_name));
    }

    /**
     * With no vehicles, the settings menu entry shows the please-input-vehicle-name alert instead
     * of starting the form, so openSettings could not be used here.
     */
    @Test
    public void settingsWithoutVehiclesShowTheErrorDialog() {
        MainUI_TPMS main = Host.launch().get();
        tap(main, R.id.imageBtn_user_settings);
        pick(main.getString(R.string.action_settings));

        assertEquals(main.getString(R.string.setting_dialog_msg_please_input_vehicle_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No next started activity means no form was launched.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Deleting the current vehicle makes the remaining one current. Deleting the last one returns
     * the main screen to its no-vehicle state.
     */
    @Test
    public void deletingVehicles() {
        store(vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        // Stored second, so Car is current first, and after Car is deleted, Bike is the only
        // vehicle left.
        VehicleInfo bike = store(vehicle("Bike", App.VEHICLE_TYPE_2_WHEELS_BICYCLE, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C));
        MainUI_TPMS main = Host.launch().get();

        ActivityController<SettingActivity> controller = openSettings(main);
        tap(controller.get(), R.id.imgBtn_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(controller, main);
        assertEquals(1, App.gDbOperator.getAllVehicleInfoFromDb().size());
        assertEquals(bike.getId(), App.gCurrent_vehicle_info.getId());
        assertEquals("Bike", shown(main, R.id.textView_vehicle_name));
        // The bicycle layout has no third pressure view.
        assertNull(main.findViewById(R.id.textView_psi_3));

        controller = openSettings(main);
        tap(controller.get(), R.id.imgBtn_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(controller, main);
        assertTrue(App.gDbOperator.getAllVehicleInfoFromDb().isEmpty());
        assertNull(App.gCurrent_vehicle_info);
        assertEquals(main.getString(R.string.hint_please_input_vehicle_name), shown(main, R.id.textView_vehicle_name));
        // With no vehicle, wheel 1 shows the scanning text again and its pairing icon is visible.
        assertEquals(main.getString(R.string.state_scanning), shown(main, R.id.textView_psi_1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgView_bt_icon_1).getVisibility());
    }

    /**
     * Each vehicle type enables a number of tyre boxes and empties the boxes it disables. Tyre
     * input is cleaned as it is typed, and the last type tapped is the one saved.
     */
    @Test
    public void formRules() {
        MainUI_TPMS main = Host.launch().get();
        tap(main, R.id.textView_vehicle_add);
        ActivityController<SettingActivity> controller = Host.openStarted(main, SettingActivity.class);
        SettingActivity form = controller.get();
        // In wheel order, so index i is tyre i+1.
        int[] tyres = {R.id.editText_tire1, R.id.editText_tire2, R.id.editText_tire3,
                R.id.editText_tire4, R.id.editText_tire5, R.id.editText_tire6};

        // Which tyre boxes each vehicle type enables; a box it disables is emptied.
        tap(form, R.id.imgView_6_wheels);
        for (int tyre : tyres) {
            assertTrue(form.findViewById(tyre).isEnabled());
            type(form, tyre, "3");
        }
        // Each pair is a type button and the number of boxes it enables. After the 2-wheel trailer
        // empties boxes 3 to 6, the 4-wheel trailer enables 3 and 4 again; only disabled boxes are
        // checked for being empty.
        Object[][] types = {{R.id.imgView_3_wheels_v, 3}, {R.id.imgView_2_wheels_trailer, 2}, {R.id.imgView_4_wheels_trailer, 4}};
        for (Object[] type : types) {
            tap(form, (Integer) type[0]);
            for (int i = 0; i < tyres.length; i++) {
                // For example, a count of 3 enables indices 0 to 2, which are tyres 1 to 3.
                boolean enabled = i < (Integer) type[1];
                assertEquals(enabled, form.findViewById(tyres[i]).isEnabled());
                if (!enabled)
                    assertEquals("", shown(form, tyres[i]));
            }
        }
        // Box 1 stays enabled under every type, so its "3" survives all the switches.
        assertEquals("3", shown(form, R.id.editText_tire1));

        // A tyre box keeps one decimal and no leading dot.
        type(form, R.id.editText_tire1, "12.345");
        assertEquals("12.3", shown(form, R.id.editText_tire1));
        type(form, R.id.editText_tire2, ".5");
        assertEquals("5", shown(form, R.id.editText_tire2));

        // A trailing dot is dropped on save.
        type(form, R.id.editText_vehicle_name, "Trailer");
        // A trailing dot, which is dropped on save to give "32".
        type(form, R.id.editText_tire3, "32.");
        form.onBackPressed();
        // No dialog is answered: a new vehicle that has a name finishes on back.
        Host.returnResult(controller, main);
        VehicleInfo saved = App.gDbOperator.getAllVehicleInfoFromDb().get(0);
        // Stored with the 4-wheel trailer type, the last one tapped.
        assertEquals(App.VEHICLE_TYPE_4_WHEELS_TRAILER, saved.getVehicle_type());
        assertEquals("12.3", saved.getGoal_pressure_tire_1());
        assertEquals("32", saved.getGoal_pressure_tire_3());
        // Box 5 was disabled and emptied, and it is stored as null.
        assertNull(saved.getGoal_pressure_tire_5());
    }

    @Test
    public void emailCheckEndsQuicklyOnALongNameWithoutAtSign() {
        // A well-formed address must pass, so the check below cannot pass just by refusing
        // everything.
        assertTrue(DataOperator_TPMS.chkEmailAddr("john.doe-x@mail.example.com"));
        long start = System.nanoTime();
        // 24000 characters, "abc123" repeated 4000 times, with no at sign.
        assertFalse(DataOperator_TPMS.chkEmailAddr("abc123".repeat(4000)));
        // Wall time is measured with nanoTime and must stay under 2 s, so the rejection also has
        // to come fast.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
    }
}
