/*
 * Shows a live tire-pressure dashboard for the vehicle currently selected in
 * App.gCurrent_vehicle_info. It inflates one wheel layout per vehicle type into a container and
 * binds up to six slots, each with a sensor icon, pressure text, temperature text and battery
 * icon; fields for slots the layout lacks are set to null. Readings arrive as psi strings through
 * setPsiAndBatteryLevel and setTemp. They are converted to the vehicle's unit and compared with
 * per-tire goal pressures, and can raise alarm dialogs, email and SMS through App, gated by the
 * shared App.isInWarningCycle flag. Popup menus switch vehicles or bind a scanned sensor MAC to a
 * slot, and both choices are saved. The BLE service is bound in onCreate, and scanning starts once
 * it connects or on a later resume.
 */
package com.galmetix.tpms.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.tpms.R;
import com.galmetix.tpms.ble.BleService;
import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.util.DataOperator_TPMS;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for every slot view, the title views and the add and name texts,
 * and as the item listener for the main settings menu only. Vehicle menus and sensor menus use the
 * inner listener classes instead, so their group ids never reach onMenuItemClick below.
 */
public class MainUI_TPMS extends Activity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private static final String LOGTAG = MainUI_TPMS.class.getSimpleName();

    /**
     * Group id for vehicle menu items. Item ids in that group are positions in
     * App.gArraylist_vehicle_info, which VehicleName_onMenuItemClickListener uses directly as a
     * list index.
     */
    private static final int MENU_GROUPID_VEHICLES = 10001;
    /**
     * The six slot groups evaluate to 10010, 10020, 10030, 10040, 10050 and 10060. They differ
     * from each other and from the vehicle group, so the shared DeviceMac listener can tell which
     * slot a chosen sensor belongs to. Item ids inside a group are positions in the matching
     * App.gArrayList_TPMS_n.
     */
    private static final int MENU_GROUPID_TPMS1 = 10005 + 5;
    private static final int MENU_GROUPID_TPMS2 = 10005 + 15;
    private static final int MENU_GROUPID_TPMS3 = 10005 + 25;
    private static final int MENU_GROUPID_TPMS4 = 10005 + 35;
    private static final int MENU_GROUPID_TPMS5 = 10005 + 45;
    private static final int MENU_GROUPID_TPMS6 = 10005 + 55;

    private ImageButton mImgBtn_user_settings;
    TextView mTextView_app_title;
    /**
     * Custom action bar view built in setUpActionBar; the title text and the settings button are
     * looked up inside it, not in the activity layout.
     */
    AppTitleLayout mAppTitleLayout;
    /**
     * Host for the per-vehicle layout. initLayout_vehicle empties it and adds the newly inflated
     * layout, so only one vehicle layout is attached at a time.
     */
    private RelativeLayout mRelativeLayout_vehicle_container;
    TextView mTextView_vehicle_add;

    /**
     * The slot fields below are reassigned on every initLayout_vehicle call. Slots 1 and 2 exist
     * in every layout; fields for slots 3 to 6 are null when the layout has fewer wheels, and most
     * methods check the pressure text or icon field before touching those slots.
     */
    private RelativeLayout mRelativeLayout_vehicle;
    private ImageView mImgView_bt_icon_1;
    private ImageView mImgView_bt_icon_2;
    private ImageView mImgView_bt_icon_3;
    private ImageView mImgView_bt_icon_4;
    private ImageView mImgView_bt_icon_5;
    private ImageView mImgView_bt_icon_6;
    private ImageView mImgView_battery_1;
    private ImageView mImgView_battery_2;
    private ImageView mImgView_battery_3;
    private ImageView mImgView_battery_4;
    private ImageView mImgView_battery_5;
    private ImageView mImgView_battery_6;
    private TextView mTextView_vehicle_name;
    private TextView mTextView_psi_1;
    private TextView mTextView_psi_2;
    private TextView mTextView_psi_3;
    private TextView mTextView_psi_4;
    private TextView mTextView_psi_5;
    private TextView mTextView_psi_6;
    private TextView mTextView_temp_1;
    private TextView mTextView_temp_2;
    private TextView mTextView_temp_3;
    private TextView mTextView_temp_4;
    private TextView mTextView_temp_5;
    private TextView mTextView_temp_6;

    /**
     * Vehicle menu is anchored on the vehicle name text and the main menu on the settings button.
     * The six slot menus are anchored on the sensor icons and are rebuilt by createPopupMenu_tpms
     * each time the layout changes, because the icons change with it.
     */
    private PopupMenu mPopupMenu_vehicles;
    private PopupMenu mPopupMenu_main;
    private PopupMenu mPopupMenu_tpms_1;
    private PopupMenu mPopupMenu_tpms_2;
    private PopupMenu mPopupMenu_tpms_3;
    private PopupMenu mPopupMenu_tpms_4;
    private PopupMenu mPopupMenu_tpms_5;
    private PopupMenu mPopupMenu_tpms_6;
    /**
     * Set in init from this activity and used by initLayout_vehicle; being static, it stays shared
     * by every instance of the activity.
     */
    private static LayoutInflater mInflater;

    /**
     * One listener instance serves all six slot menus and picks the slot from the item's group id.
     */
    DeviceMac_onMenuItemClickListener mDeviceMac_onMenuItemClickListener;
    private VehicleName_onMenuItemClickListener mVehicleName_onMenuItemClickListener;

    /**
     * Set by the first back press and cleared by a Runnable 2000 ms later; a second press while it
     * is still true finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Battery levels at or below this value get the lowest icon, start flashing and may raise the
     * low-battery alarm in setBatteryLevel.
     */
    private static final int WARNING_VALUE_BATTERY_LOW = 40;
    /**
     * Result codes of determinePressureWarning (117, 118 and 119). They are only compared with
     * each other to choose the pressure text color: data_blue, yellow or red.
     */
    private static final int NORMAL_STATE = 0xE + 103;
    private static final int PRE_WARNING_STATE = 0xE + 104;
    private static final int WARNING_STATE = 0xE + 105;

    /**
     * Each coefficient multiplies the goal pressure. At or above 1.2x, or at or below 0.8x, is a
     * warning. From 1.1x up to just under 1.2x, or from just above 0.8x down to 0.9x, is a
     * pre-warning. Example with goal 30 psi: warning at 36 or more, or 24 or less; pre-warning
     * from 33 to under 36, or above 24 up to 27.
     */
    private static final float MAXIMUM_TIRE_PRESSURE_COEFFICIENT = 1.2f;
    private static final float MINIMUM_TIRE_PRESSURE_COEFFICIENT = 0.8f;
    private static final float WARNING_MAX_TIRE_PRESSURE_COEFFICIENT = 1.1f;
    private static final float WARNING_MIN_TIRE_PRESSURE_COEFFICIENT = 0.9f;

    /**
     * Compared with the raw psi reading before any unit conversion. A value above 92.0 replaces
     * the pressure text with the over-range string; exactly 92.0 is still shown.
     */
    private static final float PRESSURE_OVER_RANGE = 92.0f;

    /**
     * Factors applied to psi readings. Example for 32 psi: 220.64 kPa, 2.2048 bar, 2.2496 kg/cm²,
     * before the rounding in the conversion methods.
     */
    private static final float KPA_PER_PSI = 6.895f;
    private static final float BAR_PER_PSI = 0.0689f;
    private static final float KGCM2_PER_PSI = 0.0703f;

    /**
     * Created lazily by flashingBatteryIcon and then reused. Every low battery icon runs this same
     * animation object, and being static it survives a new activity instance.
     */
    private static AlphaAnimation mAlphaAnimation_flashBatteryIcon = null;

    /**
     * Called only on API 23 and later, right before a BLE scan starts, from onResume and
     * onServiceConnected. If the GPS provider is off, it shows a toast and opens the location
     * settings screen with FLAG_ACTIVITY_SINGLE_TOP. A SecurityException or
     * IllegalArgumentException is swallowed, so a failure just means no prompt. When the
     * LocationManager is null nothing happens.
     */
    void checkGpsEnabled()
    {
        LocationManager locationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);

        boolean result = false;
        try {
            if (locationManager != null) {
                result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!result) {
                    Toast.makeText(this, getResources().getString(R.string.toast_pls_enable_gps), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        } catch (SecurityException e) {
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Puts the screen back to its unbound state after the last vehicle is deleted. Every present
     * slot goes to the scanning text, the name shows the input hint, and all existing sensor icons
     * become visible again so sensors can be bound. Icons are null-checked because the last
     * inflated layout may have fewer than six slots.
     */
    private void restoreTpmsDefaultUI()
    {
        clearTPMS_data(0);
        mTextView_vehicle_name.setText(R.string.hint_please_input_vehicle_name);
        if(mImgView_bt_icon_1!=null)
            mImgView_bt_icon_1.setVisibility(View.VISIBLE);
        if(mImgView_bt_icon_2!=null)
            mImgView_bt_icon_2.setVisibility(View.VISIBLE);
        if(mImgView_bt_icon_3!=null)
            mImgView_bt_icon_3.setVisibility(View.VISIBLE);
        if(mImgView_bt_icon_4!=null)
            mImgView_bt_icon_4.setVisibility(View.VISIBLE);
        if(mImgView_bt_icon_5!=null)
            mImgView_bt_icon_5.setVisibility(View.VISIBLE);
        if(mImgView_bt_icon_6!=null)
            mImgView_bt_icon_6.setVisibility(View.VISIBLE);
    }

    /**
     * App.gCurrent_vehicle_info must be non-null when this runs, since its type is read before any
     * check.
     */
    public void setTpmsAliveUI_new() {
        // Greys out slots whose sensor is not alive, keeping their last values. Vehicle types map
        // to slot counts as in initLayout_vehicle. The alive array is 0-based while slots are
        // 1-based. An unknown type changes nothing.
        int vehicle_type = App.gCurrent_vehicle_info.getVehicle_type();
        switch (vehicle_type) {
            case App.VEHICLE_TYPE_4_WHEELS:
                if (!App.gArray_tpms_index_alive[0])
                    showLastDataWhenLost(1);
                if (!App.gArray_tpms_index_alive[1])
                    showLastDataWhenLost(2);
                if (!App.gArray_tpms_index_alive[2])
                    showLastDataWhenLost(3);
                if (!App.gArray_tpms_index_alive[3])
                    showLastDataWhenLost(4);
                break;
            case App.VEHICLE_TYPE_2_WHEELS_BICYCLE:
            case App.VEHICLE_TYPE_2_WHEELS_MOTO:
            case App.VEHICLE_TYPE_2_WHEELS_TRAILER:
                if (!App.gArray_tpms_index_alive[0])
                    showLastDataWhenLost(1);
                if (!App.gArray_tpms_index_alive[1])
                    showLastDataWhenLost(2);
                break;
            case App.VEHICLE_TYPE_3_WHEELS_A:
            case App.VEHICLE_TYPE_3_WHEELS_V:
                if (!App.gArray_tpms_index_alive[0])
                    showLastDataWhenLost(1);
                if (!App.gArray_tpms_index_alive[1])
                    showLastDataWhenLost(2);
                if (!App.gArray_tpms_index_alive[2])
                    showLastDataWhenLost(3);
                break;
            case App.VEHICLE_TYPE_6_WHEELS:
                if (!App.gArray_tpms_index_alive[0])
                    showLastDataWhenLost(1);
                if (!App.gArray_tpms_index_alive[1])
                    showLastDataWhenLost(2);
                if (!App.gArray_tpms_index_alive[2])
                    showLastDataWhenLost(3);
                if (!App.gArray_tpms_index_alive[3])
                    showLastDataWhenLost(4);
                if (!App.gArray_tpms_index_alive[4])
                    showLastDataWhenLost(5);
                if (!App.gArray_tpms_index_alive[5])
                    showLastDataWhenLost(6);
                break;
            case App.VEHICLE_TYPE_4_WHEELS_TRAILER:
                if (!App.gArray_tpms_index_alive[0])
                    showLastDataWhenLost(1);
                if (!App.gArray_tpms_index_alive[1])
                    showLastDataWhenLost(2);
                if (!App.gArray_tpms_index_alive[2])
                    showLastDataWhenLost(3);
                if (!App.gArray_tpms_index_alive[3])
                    showLastDataWhenLost(4);
                break;
        }
    }

    /**
     * Uses the same type-to-slot mapping as setTpmsAliveUI_new, but resets each lost slot to the
     * scanning state through clearTPMS_data. This drops the last pressure and temperature and
     * hides the battery icon instead of greying the values. Slot n is tested against alive index
     * n-1. The current vehicle must be non-null, and an unknown vehicle type changes nothing.
     */
    public void setTpmsAliveUI() {
        int vehicle_type = App.gCurrent_vehicle_info.getVehicle_type();
        switch (vehicle_type) {
            case App.VEHICLE_TYPE_4_WHEELS:
                if (!App.gArray_tpms_index_alive[0])
                    clearTPMS_data(1);
                if (!App.gArray_tpms_index_alive[1])
                    clearTPMS_data(2);
                if (!App.gArray_tpms_index_alive[2])
                    clearTPMS_data(3);
                if (!App.gArray_tpms_index_alive[3])
                    clearTPMS_data(4);
                break;
            case App.VEHICLE_TYPE_2_WHEELS_BICYCLE:
            case App.VEHICLE_TYPE_2_WHEELS_MOTO:
            case App.VEHICLE_TYPE_2_WHEELS_TRAILER:
                if (!App.gArray_tpms_index_alive[0])
                    clearTPMS_data(1);
                if (!App.gArray_tpms_index_alive[1])
                    clearTPMS_data(2);
                break;
            case App.VEHICLE_TYPE_3_WHEELS_A:
            case App.VEHICLE_TYPE_3_WHEELS_V:
                if (!App.gArray_tpms_index_alive[0])
                    clearTPMS_data(1);
                if (!App.gArray_tpms_index_alive[1])
                    clearTPMS_data(2);
                if (!App.gArray_tpms_index_alive[2])
                    clearTPMS_data(3);
                break;
            case App.VEHICLE_TYPE_6_WHEELS:
                if (!App.gArray_tpms_index_alive[0])
                    clearTPMS_data(1);
                if (!App.gArray_tpms_index_alive[1])
                    clearTPMS_data(2);
                if (!App.gArray_tpms_index_alive[2])
                    clearTPMS_data(3);
                if (!App.gArray_tpms_index_alive[3])
                    clearTPMS_data(4);
                if (!App.gArray_tpms_index_alive[4])
                    clearTPMS_data(5);
                if (!App.gArray_tpms_index_alive[5])
                    clearTPMS_data(6);
                break;
            case App.VEHICLE_TYPE_4_WHEELS_TRAILER:
                if (!App.gArray_tpms_index_alive[0])
                    clearTPMS_data(1);
                if (!App.gArray_tpms_index_alive[1])
                    clearTPMS_data(2);
                if (!App.gArray_tpms_index_alive[2])
                    clearTPMS_data(3);
                if (!App.gArray_tpms_index_alive[3])
                    clearTPMS_data(4);
                break;
        }
    }

    /**
     * Used when a slot's scanned sensor list is empty. It shows a non-cancelable "scanning"
     * progress dialog, then after 5800 ms on App.gMainHandler it dismisses the dialog and shows
     * the not-found toast for slots 1 to 6. Other slot numbers only dismiss the dialog.
     */
    private void showDeviceNotFoundDialog(final int whichTpms)
    {
        final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.setting_dialog_title_info),
                getResources().getString(R.string.state_scanning));
        dialog.setCancelable(false);
        App.gMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                switch (whichTpms) {
                    case 1:
                        Toast.makeText(MainUI_TPMS.this, MainUI_TPMS.this.getResources().getString(R.string.toast_tpms1_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(MainUI_TPMS.this, MainUI_TPMS.this.getResources().getString(R.string.toast_tpms2_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(MainUI_TPMS.this, MainUI_TPMS.this.getResources().getString(R.string.toast_tpms3_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(MainUI_TPMS.this, MainUI_TPMS.this.getResources().getString(R.string.toast_tpms4_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(MainUI_TPMS.this, MainUI_TPMS.this.getResources().getString(R.string.toast_tpms5_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        Toast.makeText(MainUI_TPMS.this, MainUI_TPMS.this.getResources().getString(R.string.toast_tpms6_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }, 5800L);
    }

    /**
     * Shown when the chosen menu position is no longer inside the slot's scanned list, which can
     * shrink between building the menu and the tap. Slots outside 1 to 6 show nothing.
     */
    private void showNotFoundSpecificDeviceToast(int whichTpms) {
        switch (whichTpms) {
            case 1:
                Toast.makeText(this, getResources().getString(R.string.toast_specific_tpms1_not_found), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, getResources().getString(R.string.toast_specific_tpms2_not_found), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, getResources().getString(R.string.toast_specific_tpms3_not_found), Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, getResources().getString(R.string.toast_specific_tpms4_not_found), Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(this, getResources().getString(R.string.toast_specific_tpms5_not_found), Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Toast.makeText(this, getResources().getString(R.string.toast_specific_tpms6_not_found), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Greys the pressure and temperature texts of one slot and leaves their text as it is. Slots 1
     * and 2 are not null-checked because every layout has them; slots 3 to 6 are skipped when
     * absent, and the temperature view is assumed present whenever the pressure view is, as
     * initLayout_vehicle assigns them together.
     */
    private void showLastDataWhenLost(int whichTpms)
    {
        switch (whichTpms) {
            case 1:
                mTextView_psi_1.setTextColor(Color.GRAY);
                mTextView_temp_1.setTextColor(Color.GRAY);
                break;
            case 2:
                mTextView_psi_2.setTextColor(Color.GRAY);
                mTextView_temp_2.setTextColor(Color.GRAY);
                break;
            case 3:
                if (mTextView_psi_3 != null)
                {
                    mTextView_psi_3.setTextColor(Color.GRAY);
                    mTextView_temp_3.setTextColor(Color.GRAY);
                }
                break;
            case 4:
                if (mTextView_psi_4 != null)
                {
                    mTextView_psi_4.setTextColor(Color.GRAY);
                    mTextView_temp_4.setTextColor(Color.GRAY);
                }
                break;
            case 5:
                if (mTextView_psi_5 != null)
                {
                    mTextView_psi_5.setTextColor(Color.GRAY);
                    mTextView_temp_5.setTextColor(Color.GRAY);
                }
                break;
            case 6:
                if (mTextView_psi_6 != null)
                {
                    mTextView_psi_6.setTextColor(Color.GRAY);
                    mTextView_temp_6.setTextColor(Color.GRAY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Argument 0 resets every slot the layout has; 1 to 6 resets only that slot, and any other
     * value does nothing. A reset slot shows the scanning text in data_blue, an empty temperature
     * and a hidden battery icon. setBatteryLevel makes the icon visible again on the next reading.
     * For slots 3 to 6, the pressure view is the presence check for the temperature and battery
     * views of the same slot.
     */
    private void clearTPMS_data(int whichTpms)
    {
        if(whichTpms==0)
        {
            mTextView_psi_1.setText(R.string.state_scanning);
            mTextView_psi_1.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
            mTextView_temp_1.setText("");
            mImgView_battery_1.setVisibility(View.INVISIBLE);

            mTextView_psi_2.setText(R.string.state_scanning);
            mTextView_psi_2.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
            mTextView_temp_2.setText("");
            mImgView_battery_2.setVisibility(View.INVISIBLE);

            if(mTextView_psi_3!=null)
            {
                mTextView_psi_3.setText(R.string.state_scanning);
                mTextView_psi_3.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                mTextView_temp_3.setText("");
                mImgView_battery_3.setVisibility(View.INVISIBLE);
            }
            if(mTextView_psi_4!=null)
            {
                mTextView_psi_4.setText(R.string.state_scanning);
                mTextView_psi_4.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                mTextView_temp_4.setText("");
                mImgView_battery_4.setVisibility(View.INVISIBLE);
            }
            if(mTextView_psi_5!=null)
            {
                mTextView_psi_5.setText(R.string.state_scanning);
                mTextView_psi_5.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                mTextView_temp_5.setText("");
                mImgView_battery_5.setVisibility(View.INVISIBLE);
            }
            if(mTextView_psi_6!=null)
            {
                mTextView_psi_6.setText(R.string.state_scanning);
                mTextView_psi_6.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                mTextView_temp_6.setText("");
                mImgView_battery_6.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            switch (whichTpms) {
                case 1:
                    mTextView_psi_1.setText(R.string.state_scanning);
                    mTextView_psi_1.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_1.setText("");
                    mImgView_battery_1.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    mTextView_psi_2.setText(R.string.state_scanning);
                    mTextView_psi_2.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_2.setText("");
                    mImgView_battery_2.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    if(mTextView_psi_3!=null)
                    {
                        mTextView_psi_3.setText(R.string.state_scanning);
                        mTextView_psi_3.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_3.setText("");
                        mImgView_battery_3.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 4:
                    if(mTextView_psi_4!=null)
                    {
                        mTextView_psi_4.setText(R.string.state_scanning);
                        mTextView_psi_4.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_4.setText("");
                        mImgView_battery_4.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 5:
                    if(mTextView_psi_5!=null)
                    {
                        mTextView_psi_5.setText(R.string.state_scanning);
                        mTextView_psi_5.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_5.setText("");
                        mImgView_battery_5.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 6:
                    if(mTextView_psi_6!=null)
                    {
                        mTextView_psi_6.setText(R.string.state_scanning);
                        mTextView_psi_6.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_6.setText("");
                        mImgView_battery_6.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Rebuilds the vehicle menu without showing it, so it is ready before the name listener is
     * called in code. Each item's id is its list position. Any item whose name equals the current
     * vehicle's name, ignoring case, is disabled so the active vehicle cannot be chosen again.
     * App.gCurrent_vehicle_info must be non-null.
     */
    private void refreshPopupMenu_vehicles()
    {
        mPopupMenu_vehicles.getMenu().clear();
        int index = 0;
        for (VehicleInfo aGArraylist_vehicle_info : App.gArraylist_vehicle_info) {
            String item_title = aGArraylist_vehicle_info.getVehicle_name();
            // index++ inside the call means the item just added sits at index - 1, which is what
            // the disable step below reads.
            mPopupMenu_vehicles.getMenu().add(MENU_GROUPID_VEHICLES, index++, 0, item_title);
            if (item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_name())) {
                mPopupMenu_vehicles.getMenu().getItem(index - 1).setEnabled(false);
            }
        }
    }

    /**
     * Tapping the name with no stored vehicles jumps straight to adding one. Otherwise the menu is
     * rebuilt exactly as in refreshPopupMenu_vehicles and then shown, so it always reflects the
     * current list.
     */
    private void showPopupMenu_vehicles()
    {
        // With no vehicles, the settings screen opens under REQUEST_CODE_ADD_VEHICLE, the same
        // request as the add button.
        if (App.gArraylist_vehicle_info.size() == 0)
        {
            startSettingActivity(SettingActivity.REQUEST_CODE_ADD_VEHICLE);
        }
        else
        {
            mPopupMenu_vehicles.getMenu().clear();
            int index = 0;

            for (VehicleInfo aGArraylist_vehicle_info : App.gArraylist_vehicle_info)
            {
                String item_title = aGArraylist_vehicle_info.getVehicle_name();
                mPopupMenu_vehicles.getMenu().add(MENU_GROUPID_VEHICLES, index++, 0, item_title);
                if (item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_name())) {
                    mPopupMenu_vehicles.getMenu().getItem(index - 1).setEnabled(false);
                }
            }
            mPopupMenu_vehicles.show();
        }
    }

    /**
     * Binds the vehicle name text and creates its empty menu. Items are added only by the two
     * methods above, so this must run before either of them or before init selects a vehicle.
     */
    private void createPopupMenu_vehicles()
    {
        mTextView_vehicle_name = findViewById(R.id.textView_vehicle_name);
        mTextView_vehicle_name.setOnClickListener(this);

        mPopupMenu_vehicles = new PopupMenu(this, mTextView_vehicle_name);
        mVehicleName_onMenuItemClickListener = new VehicleName_onMenuItemClickListener();
        mPopupMenu_vehicles.setOnMenuItemClickListener(mVehicleName_onMenuItemClickListener);
    }

    /**
     * Handles a tap on any view of slot whichTpms. With no vehicles it shows an error dialog,
     * because a sensor can only be bound to an existing vehicle. Otherwise it rebuilds that slot's
     * menu from the matching App.gArrayList_TPMS_n and shows it. Item ids are list positions,
     * which DeviceMac_onMenuItemClickListener uses to index both the MAC list and the raw data
     * list. The MAC already bound to the slot is disabled. With an empty list it shows the timed
     * scanning dialog instead.
     */
    private void showPopupMenu_tpms(int whichTpms)
    {
        if (App.gArraylist_vehicle_info.size() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.setting_dialog_title_err);
            builder.setMessage(R.string.setting_dialog_msg_please_input_vehicle_name);
            builder.setPositiveButton(R.string.setting_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        } else {
            switch (whichTpms) {
                case 1:
                    mPopupMenu_tpms_1.getMenu().clear();
                    // Items are added only when the scanned list has entries; an empty list takes
                    // the not-found path below instead of showing an empty menu.
                    if(App.gArrayList_TPMS_1.size()>0)
                    {
                        for(int i=0; i<App.gArrayList_TPMS_1.size(); i++)
                        {
                            String item_title = App.gArrayList_TPMS_1.get(i);
                            mPopupMenu_tpms_1.getMenu().add(MENU_GROUPID_TPMS1, i, 0, item_title);
                            // Compared with the slot's stored MAC ignoring case; a null stored MAC
                            // never matches, so nothing is disabled for an unbound slot.
                            if(item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_mac_1())) {
                                mPopupMenu_tpms_1.getMenu().getItem(i).setEnabled(false);
                            }
                        }
                        mPopupMenu_tpms_1.show();
                    }
                    else
                    {
                        showDeviceNotFoundDialog(1);
                    }
                    break;
                case 2:
                    mPopupMenu_tpms_2.getMenu().clear();
                    if(App.gArrayList_TPMS_2.size()>0)
                    {
                        for(int i=0; i<App.gArrayList_TPMS_2.size(); i++)
                        {
                            String item_title = App.gArrayList_TPMS_2.get(i);
                            mPopupMenu_tpms_2.getMenu().add(MENU_GROUPID_TPMS2, i, 0, item_title);
                            if(item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_mac_2())) {
                                mPopupMenu_tpms_2.getMenu().getItem(i).setEnabled(false);
                            }
                        }
                        mPopupMenu_tpms_2.show();
                    }
                    else
                    {
                        showDeviceNotFoundDialog(2);
                    }
                    break;
                case 3:
                    mPopupMenu_tpms_3.getMenu().clear();
                    if(App.gArrayList_TPMS_3.size()>0)
                    {
                        for(int i=0; i<App.gArrayList_TPMS_3.size(); i++)
                        {
                            String item_title = App.gArrayList_TPMS_3.get(i);
                            mPopupMenu_tpms_3.getMenu().add(MENU_GROUPID_TPMS3, i, 0, item_title);
                            if(item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_mac_3())) {
                                mPopupMenu_tpms_3.getMenu().getItem(i).setEnabled(false);
                            }
                        }
                        mPopupMenu_tpms_3.show();
                    }
                    else
                    {
                        showDeviceNotFoundDialog(3);
                    }
                    break;
                case 4:
                    mPopupMenu_tpms_4.getMenu().clear();
                    if(App.gArrayList_TPMS_4.size()>0)
                    {
                        for(int i=0; i<App.gArrayList_TPMS_4.size(); i++)
                        {
                            String item_title = App.gArrayList_TPMS_4.get(i);
                            mPopupMenu_tpms_4.getMenu().add(MENU_GROUPID_TPMS4, i, 0, item_title);
                            if(item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_mac_4())) {
                                mPopupMenu_tpms_4.getMenu().getItem(i).setEnabled(false);
                            }
                        }
                        mPopupMenu_tpms_4.show();
                    }
                    else
                    {
                        showDeviceNotFoundDialog(4);
                    }
                    break;
                case 5:
                    mPopupMenu_tpms_5.getMenu().clear();
                    if(App.gArrayList_TPMS_5.size()>0)
                    {
                        for(int i=0; i<App.gArrayList_TPMS_5.size(); i++)
                        {
                            String item_title = App.gArrayList_TPMS_5.get(i);
                            mPopupMenu_tpms_5.getMenu().add(MENU_GROUPID_TPMS5, i, 0, item_title);
                            if(item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_mac_5())) {
                                mPopupMenu_tpms_5.getMenu().getItem(i).setEnabled(false);
                            }
                        }
                        mPopupMenu_tpms_5.show();
                    }
                    else
                    {
                        showDeviceNotFoundDialog(5);
                    }
                    break;
                case 6:
                    mPopupMenu_tpms_6.getMenu().clear();
                    if(App.gArrayList_TPMS_6.size()>0)
                    {
                        for(int i=0; i<App.gArrayList_TPMS_6.size(); i++)
                        {
                            String item_title = App.gArrayList_TPMS_6.get(i);
                            mPopupMenu_tpms_6.getMenu().add(MENU_GROUPID_TPMS6, i, 0, item_title);
                            if(item_title.equalsIgnoreCase(App.gCurrent_vehicle_info.getVehicle_mac_6())) {
                                mPopupMenu_tpms_6.getMenu().getItem(i).setEnabled(false);
                            }
                        }
                        mPopupMenu_tpms_6.show();
                    }
                    else
                    {
                        showDeviceNotFoundDialog(6);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called at the end of every initLayout_vehicle because each menu anchors on the current icon
     * fields, which are replaced with every new layout. For slots the layout lacks, the anchor
     * field is null at this point. All six menus share one listener.
     */
    private void createPopupMenu_tpms() {
        mDeviceMac_onMenuItemClickListener = new DeviceMac_onMenuItemClickListener();

        mPopupMenu_tpms_1 = new PopupMenu(this, mImgView_bt_icon_1);
        mPopupMenu_tpms_1.setOnMenuItemClickListener(mDeviceMac_onMenuItemClickListener);

        mPopupMenu_tpms_2 = new PopupMenu(this, mImgView_bt_icon_2);
        mPopupMenu_tpms_2.setOnMenuItemClickListener(mDeviceMac_onMenuItemClickListener);

        mPopupMenu_tpms_3 = new PopupMenu(this, mImgView_bt_icon_3);
        mPopupMenu_tpms_3.setOnMenuItemClickListener(mDeviceMac_onMenuItemClickListener);

        mPopupMenu_tpms_4 = new PopupMenu(this, mImgView_bt_icon_4);
        mPopupMenu_tpms_4.setOnMenuItemClickListener(mDeviceMac_onMenuItemClickListener);

        mPopupMenu_tpms_5 = new PopupMenu(this, mImgView_bt_icon_5);
        mPopupMenu_tpms_5.setOnMenuItemClickListener(mDeviceMac_onMenuItemClickListener);

        mPopupMenu_tpms_6 = new PopupMenu(this, mImgView_bt_icon_6);
        mPopupMenu_tpms_6.setOnMenuItemClickListener(mDeviceMac_onMenuItemClickListener);

    }

    /**
     * Inflates R.menu.main into a popup on the settings button, with this activity as its click
     * handler. It then finds PopupMenu's private field named mPopup by reflection and calls
     * setForceShowIcon(true) on the helper it holds, so item icons are drawn. Any reflection
     * failure is printed and the menu still works, just without icons. mImgBtn_user_settings must
     * already be set, which is why init calls setUpActionBar first.
     */
    private void createPopupMainMenu() {
        mPopupMenu_main = new PopupMenu(this, mImgBtn_user_settings);
        mPopupMenu_main.getMenuInflater().inflate(R.menu.main, mPopupMenu_main.getMenu());
        mPopupMenu_main.setOnMenuItemClickListener(this);

        registerForContextMenu(mImgBtn_user_settings);
        try {
            Field[] fields = mPopupMenu_main.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(mPopupMenu_main);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initLayout_vehicle(int vehicle_type) {
        // Every layout has the root id layout_vehicle_4 and the same child ids, so the lookups are
        // identical across types. Slots a layout lacks are set to null, which other methods check
        // for slots 3 to 6. An unknown type keeps the previous views.
        switch (vehicle_type) {
            case App.VEHICLE_TYPE_4_WHEELS:
                // The new RelativeLayout only supplies layout params during inflation. With
                // attachToRoot false the inflated tree is not added to it, so the found view can
                // be added to the container at the end of this method.
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_4_wheels,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_3);
                mImgView_bt_icon_4 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_4);
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                // Icons, pressure texts and temperature texts all send clicks to onClick, which
                // routes every view of slot n to showPopupMenu_tpms(n).
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_3.setClickable(true);
                mImgView_bt_icon_4.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_bt_icon_3.setOnClickListener(this);
                mImgView_bt_icon_4.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_3);
                mImgView_battery_4 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_4);
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_3);
                mTextView_psi_3.setClickable(true);
                mTextView_psi_3.setOnClickListener(this);
                mTextView_temp_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_3);
                mTextView_temp_3.setClickable(true);
                mTextView_temp_3.setOnClickListener(this);
                mTextView_psi_4 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_4);
                mTextView_psi_4.setClickable(true);
                mTextView_psi_4.setOnClickListener(this);
                mTextView_temp_4 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_4);
                mTextView_temp_4.setClickable(true);
                mTextView_temp_4.setOnClickListener(this);
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            case App.VEHICLE_TYPE_2_WHEELS_BICYCLE:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_2_wheels_bicycle,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = null;
                mImgView_bt_icon_4 = null;
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = null;
                mImgView_battery_4 = null;
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = null;
                mTextView_temp_3 = null;
                mTextView_psi_4 = null;
                mTextView_temp_4 = null;
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            case App.VEHICLE_TYPE_2_WHEELS_MOTO:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_2_wheels_moto,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = null;
                mImgView_bt_icon_4 = null;
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = null;
                mImgView_battery_4 = null;
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = null;
                mTextView_temp_3 = null;
                mTextView_psi_4 = null;
                mTextView_temp_4 = null;
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            case App.VEHICLE_TYPE_3_WHEELS_A:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_3_wheels_a,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_3);
                mImgView_bt_icon_4 = null;
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_3.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_bt_icon_3.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_3);
                mImgView_battery_4 = null;
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_3);
                mTextView_psi_3.setClickable(true);
                mTextView_psi_3.setOnClickListener(this);
                mTextView_temp_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_3);
                mTextView_temp_3.setClickable(true);
                mTextView_temp_3.setOnClickListener(this);
                mTextView_psi_4 = null;
                mTextView_temp_4 = null;
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            case App.VEHICLE_TYPE_3_WHEELS_V:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_3_wheels_v,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_3);
                mImgView_bt_icon_4 = null;
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_3.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_bt_icon_3.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_3);
                mImgView_battery_4 = null;
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_3);
                mTextView_psi_3.setClickable(true);
                mTextView_psi_3.setOnClickListener(this);
                mTextView_temp_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_3);
                mTextView_temp_3.setClickable(true);
                mTextView_temp_3.setOnClickListener(this);
                mTextView_psi_4 = null;
                mTextView_temp_4 = null;
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            case App.VEHICLE_TYPE_6_WHEELS:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_6_wheels,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_3);
                mImgView_bt_icon_4 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_4);
                mImgView_bt_icon_5 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_5);
                mImgView_bt_icon_6 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_6);
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_3.setClickable(true);
                mImgView_bt_icon_4.setClickable(true);
                mImgView_bt_icon_5.setClickable(true);
                mImgView_bt_icon_6.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_bt_icon_3.setOnClickListener(this);
                mImgView_bt_icon_4.setOnClickListener(this);
                mImgView_bt_icon_5.setOnClickListener(this);
                mImgView_bt_icon_6.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_3);
                mImgView_battery_4 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_4);
                mImgView_battery_5 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_5);
                mImgView_battery_6 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_6);
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_3);
                mTextView_psi_3.setClickable(true);
                mTextView_psi_3.setOnClickListener(this);
                mTextView_temp_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_3);
                mTextView_temp_3.setClickable(true);
                mTextView_temp_3.setOnClickListener(this);
                mTextView_psi_4 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_4);
                mTextView_psi_4.setClickable(true);
                mTextView_psi_4.setOnClickListener(this);
                mTextView_temp_4 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_4);
                mTextView_temp_4.setClickable(true);
                mTextView_temp_4.setOnClickListener(this);
                mTextView_psi_5 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_5);
                mTextView_psi_5.setClickable(true);
                mTextView_psi_5.setOnClickListener(this);
                mTextView_temp_5 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_5);
                mTextView_temp_5.setClickable(true);
                mTextView_temp_5.setOnClickListener(this);
                mTextView_psi_6 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_6);
                mTextView_psi_6.setClickable(true);
                mTextView_psi_6.setOnClickListener(this);
                mTextView_temp_6 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_6);
                mTextView_temp_6.setClickable(true);
                mTextView_temp_6.setOnClickListener(this);
                break;
            case App.VEHICLE_TYPE_2_WHEELS_TRAILER:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_2_wheels_trailer,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = null;
                mImgView_bt_icon_4 = null;
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = null;
                mImgView_battery_4 = null;
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = null;
                mTextView_temp_3 = null;
                mTextView_psi_4 = null;
                mTextView_temp_4 = null;
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            case App.VEHICLE_TYPE_4_WHEELS_TRAILER:
                mRelativeLayout_vehicle = mInflater.inflate(R.layout.layout_vehicle_4_wheels_trailer,
                        new RelativeLayout(mRelativeLayout_vehicle_container.getContext()), false).findViewById(R.id.layout_vehicle_4);
                mImgView_bt_icon_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_1);
                mImgView_bt_icon_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_2);
                mImgView_bt_icon_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_3);
                mImgView_bt_icon_4 = mRelativeLayout_vehicle.findViewById(R.id.imgView_bt_icon_4);
                mImgView_bt_icon_5 = null;
                mImgView_bt_icon_6 = null;
                mImgView_bt_icon_1.setClickable(true);
                mImgView_bt_icon_2.setClickable(true);
                mImgView_bt_icon_3.setClickable(true);
                mImgView_bt_icon_4.setClickable(true);
                mImgView_bt_icon_1.setOnClickListener(this);
                mImgView_bt_icon_2.setOnClickListener(this);
                mImgView_bt_icon_3.setOnClickListener(this);
                mImgView_bt_icon_4.setOnClickListener(this);
                mImgView_battery_1 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_1);
                mImgView_battery_2 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_2);
                mImgView_battery_3 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_3);
                mImgView_battery_4 = mRelativeLayout_vehicle.findViewById(R.id.imgView_battery_4);
                mImgView_battery_5 = null;
                mImgView_battery_6 = null;
                mTextView_psi_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_1);
                mTextView_psi_1.setClickable(true);
                mTextView_psi_1.setOnClickListener(this);
                mTextView_temp_1 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_1);
                mTextView_temp_1.setClickable(true);
                mTextView_temp_1.setOnClickListener(this);
                mTextView_psi_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_2);
                mTextView_psi_2.setClickable(true);
                mTextView_psi_2.setOnClickListener(this);
                mTextView_temp_2 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_2);
                mTextView_temp_2.setClickable(true);
                mTextView_temp_2.setOnClickListener(this);
                mTextView_psi_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_3);
                mTextView_psi_3.setClickable(true);
                mTextView_psi_3.setOnClickListener(this);
                mTextView_temp_3 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_3);
                mTextView_temp_3.setClickable(true);
                mTextView_temp_3.setOnClickListener(this);
                mTextView_psi_4 = mRelativeLayout_vehicle.findViewById(R.id.textView_psi_4);
                mTextView_psi_4.setClickable(true);
                mTextView_psi_4.setOnClickListener(this);
                mTextView_temp_4 = mRelativeLayout_vehicle.findViewById(R.id.textView_temp_4);
                mTextView_temp_4.setClickable(true);
                mTextView_temp_4.setOnClickListener(this);
                mTextView_psi_5 = null;
                mTextView_temp_5 = null;
                mTextView_psi_6 = null;
                mTextView_temp_6 = null;
                break;
            default:
                break;
        }
        // The menus must be rebuilt after the icon fields are assigned, because they anchor on
        // them. The container is emptied before adding, so switching vehicles replaces the old
        // layout. For an unknown type the previous layout view is removed and added again.
        createPopupMenu_tpms();
        mRelativeLayout_vehicle_container.removeAllViews();
        mRelativeLayout_vehicle_container.addView(mRelativeLayout_vehicle);
    }

    //-----------------------------------------------------------------------
    private String psi2bar(String psi)
    {
        // Converts a psi string to bar and snaps the second decimal to a 0.05 step. The product is
        // rounded half up to 2 places, then a last digit of 0 to 2 becomes 0, 3 to 7 becomes 5,
        // and 8 or 9 adds 0.1 and sets the last digit to 0. Examples: 35 psi gives 2.4115, rounded
        // to 2.41, shown as 2.40. 36 psi gives 2.48, then 2.58, then 2.50. The input may use a
        // comma decimal separator.
        DecimalFormat df= new DecimalFormat("#0.00");
        String result;
        float psi_float = Float.valueOf(psi.replace(",", "."));
        float result_float = 0f;
        result_float = new BigDecimal(BAR_PER_PSI *psi_float).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // DecimalFormat uses the default locale, so the text may contain a comma; the last
        // character is still the second decimal digit either way.
        String str_result = df.format(result_float);
        String str_num=str_result.substring(str_result.length()-1);
        int num=0;
        num=Integer.valueOf(str_num);
        StringBuilder final_result;
        final_result = new StringBuilder(str_result);
        if(num<=2)
        {
            final_result.setCharAt(str_result.length()-1, '0');
        }
        else if(num>2&&num<8)
        {
            final_result.setCharAt(str_result.length()-1, '5');
        }
        else if(num>=8)
        {
            result_float = new BigDecimal(0.1f + result_float).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            final_result= new StringBuilder(String.valueOf(result_float));
            final_result.setCharAt(str_result.length() - 1, '0');
        }
        result = final_result.toString();
        // The comma is replaced before parsing, and the final format applies the locale again. The
        // returned string can therefore contain a comma, which determinePressureWarning handles.
        return df.format(Float.parseFloat((result+'f').replace(",", ".")));
    }
    //-----------------------------------------------------------------------
    private String psi2kpa(String psi)
    {
        // Converts a psi string to whole kPa and snaps the units digit to 0 or 5, using the same
        // digit rules as psi2bar. Examples: 32 psi gives 220.64, rounded to 221, shown as 220. 31
        // psi gives 214, shown as 215. 33 psi gives 228, plus 10 is 238, shown as 230. 14.4 psi
        // gives 99, plus 10 is 109, shown as 100.
        String result;
        float psi_float = Float.valueOf(psi.replace(",", "."));
        int result_int=0;
        result_int = new BigDecimal(KPA_PER_PSI*psi_float).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        String str_result = String.valueOf(result_int);
        String str_num=str_result.substring(str_result.length()-1);
        int num=0;
        num=Integer.valueOf(str_num);
        StringBuilder final_result;
        final_result = new StringBuilder(String.valueOf(result_int));
        if(num<=2)
        {
            final_result.setCharAt(str_result.length()-1, '0');
        }
        else if(num>2&&num<8)
        {
            final_result.setCharAt(str_result.length()-1, '5');
        }
        else if(num>=8)
        {
            result_int = result_int+10;
            final_result= new StringBuilder(String.valueOf(result_int));
            // the sum may have one digit more than the original value
            final_result.setCharAt(final_result.length()-1, '0');
        }
        result = final_result.toString();
        return result;
    }
    //-----------------------------------------------------------------------
    private String psi2kgcm2(String psi)
    {
        // Converts psi to kg/cm² with the same two-decimal rounding and 0.05 snapping as psi2bar.
        // Examples: 32 psi gives 2.2496, rounded to 2.25, which stays 2.25. 30 psi gives 2.109,
        // rounded to 2.11, shown as 2.10. The result may use the locale's comma separator.
        DecimalFormat df = new DecimalFormat("#0.00");
        String result;
        float psi_float = Float.parseFloat(psi.replace(",", "."));
        float result_float;
        result_float = new BigDecimal(KGCM2_PER_PSI * psi_float).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        String str_result = df.format(result_float);
        String str_num = str_result.substring(str_result.length() - 1);
        int num;
        num = Integer.valueOf(str_num);
        StringBuilder final_result;
        final_result = new StringBuilder(str_result);
        if (num <= 2) {
            final_result.setCharAt(str_result.length() - 1, '0');
        } else if (num > 2 && num < 8) {
            final_result.setCharAt(str_result.length() - 1, '5');
        } else if (num >= 8) {
            result_float = new BigDecimal(0.1f + result_float).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            final_result = new StringBuilder(String.valueOf(result_float));
            final_result.setCharAt(str_result.length() - 1, '0');
        }
        result = final_result.toString();
        return df.format(Float.parseFloat((result + 'f').replace(",", ".")));
    }
    //-----------------------------------------------------------------------
    private int determinePressureWarning(String goal_pressure, String current_pressure_str, int decimal_index)
    {
        // The goal pressure is read in the vehicle's display unit and compared with the already
        // converted reading. A null or empty goal returns NORMAL_STATE without parsing the
        // reading. Each threshold is rounded half up to decimal_index places. Example in bar, goal
        // 2.20 with 2 decimals: warning at 2.64 or more, or 1.76 or less; pre-warning from 2.42 or
        // from 1.98. A reading of 2.45 is pre-warning and 2.70 is warning. Only the first warning
        // while the shared cycle flag is false raises the alarm.
        int pressure_warning = NORMAL_STATE;

        if(goal_pressure==null||goal_pressure.length()<=0)
        {
            pressure_warning = NORMAL_STATE;
        }
        else
        {
            float current_pressure = Float.valueOf(current_pressure_str.replace(",", "."));
            float goal_pressure_float = Float.valueOf(goal_pressure.replace(",", "."));

            float max_pressure = new BigDecimal(MAXIMUM_TIRE_PRESSURE_COEFFICIENT*goal_pressure_float).setScale(decimal_index, BigDecimal.ROUND_HALF_UP).floatValue();
            float min_pressure = new BigDecimal(MINIMUM_TIRE_PRESSURE_COEFFICIENT*goal_pressure_float).setScale(decimal_index, BigDecimal.ROUND_HALF_UP).floatValue();

            float warning_max_pressure = new BigDecimal(WARNING_MAX_TIRE_PRESSURE_COEFFICIENT*goal_pressure_float).setScale(decimal_index, BigDecimal.ROUND_HALF_UP).floatValue();
            float warning_min_pressure = new BigDecimal(WARNING_MIN_TIRE_PRESSURE_COEFFICIENT*goal_pressure_float).setScale(decimal_index, BigDecimal.ROUND_HALF_UP).floatValue();

            if(current_pressure>=max_pressure)
            {
                pressure_warning = WARNING_STATE;
                // App.isInWarningCycle is shared with the low-battery path and is never cleared in
                // this class. While it stays true, later warnings only turn the text red, without
                // a dialog or messages.
                if(!App.isInWarningCycle) {
                    App.isInWarningCycle = true;
                    // The too-high code goes to the dialog and to both messages.
                    App.showAlarmDialog(this, App.WARNING_TYPE_PRESSURE_HIGH);

                    String sms_sent_date;
                    // Email and SMS go out at most once per stored date. A sent date that is null
                    // or has 5 characters or fewer counts as never sent. Otherwise the messages
                    // are sent only when the date differs, ignoring case, from
                    // DataOperator_TPMS.getCurrentDate().
                    sms_sent_date = App.gCurrent_vehicle_info.getSms_warning_sent_date();
                    boolean need2SendWarning = false;
                    if (sms_sent_date != null &&
                            sms_sent_date.length() > 5) {
                        if (!sms_sent_date.equalsIgnoreCase(DataOperator_TPMS.getCurrentDate()))
                            need2SendWarning = true;
                    } else
                        need2SendWarning = true;

                    if (need2SendWarning) {

                        boolean sentEmail = App.sendEmailWarning(App.WARNING_TYPE_PRESSURE_HIGH);
                        boolean sentSms = App.sendSmsWarning(App.WARNING_TYPE_PRESSURE_HIGH);

                        // The date is stored only if at least one channel reports success, so a
                        // failed attempt is retried at the next warning cycle.
                        if (sentEmail || sentSms) {
                            App.gDbOperator.updateSentDate(App.gCurrent_vehicle_info);
                            App.refresh_gArrayList_vehicle_info();
                        }
                    }
                }
            }
            else if(current_pressure<=min_pressure)
            {
                pressure_warning = WARNING_STATE;
                if(!App.isInWarningCycle) {
                    App.isInWarningCycle = true;
                    // Same flow as the high case, with the too-low code.
                    App.showAlarmDialog(this, App.WARNING_TYPE_PRESSURE_LOW);

                    String sms_sent_date;
                    sms_sent_date = App.gCurrent_vehicle_info.getSms_warning_sent_date();
                    boolean need2SendWarning = false;
                    if (sms_sent_date != null &&
                            sms_sent_date.length() > 5) {
                        if (!sms_sent_date.equalsIgnoreCase(DataOperator_TPMS.getCurrentDate()))
                            need2SendWarning = true;
                    } else
                        need2SendWarning = true;

                    if (need2SendWarning) {

                        boolean sentEmail = App.sendEmailWarning(App.WARNING_TYPE_PRESSURE_LOW);
                        boolean sentSms = App.sendSmsWarning(App.WARNING_TYPE_PRESSURE_LOW);

                        if (sentEmail || sentSms) {
                            App.gDbOperator.updateSentDate(App.gCurrent_vehicle_info);
                            App.refresh_gArrayList_vehicle_info();
                        }
                    }
                }
            }
            else
            {
                // current pressure is in normal range, now check whether it is within pre-warning range
                if(current_pressure>=warning_max_pressure&&current_pressure<max_pressure)
                {
                    pressure_warning = PRE_WARNING_STATE;
                }
                else if(current_pressure<=warning_min_pressure&&current_pressure>min_pressure)
                {
                    pressure_warning = PRE_WARNING_STATE;
                }
            }
        }
        return pressure_warning;
    }
    //-----------------------------------------------------------------------
    private boolean pressuerOverRange(String current_pressure_str)
    {
        // Works on the raw psi string before conversion; a comma separator is accepted. A
        // non-numeric string makes Float.valueOf throw NumberFormatException.
        boolean overRange = false;
        float current_pressure = Float.valueOf(current_pressure_str.replace(",", "."));
        if(current_pressure>PRESSURE_OVER_RANGE)
            overRange = true;

        return overRange;
    }
    //-----------------------------------------------------------------------
    public void setPsiAndBatteryLevel(String result, int device, int batteryLevel)
    {
        // Takes a raw psi reading for slot device (1 to 6) and a battery level. Over-range is
        // decided on the psi value before conversion. PSI keeps the text and compares with 1
        // decimal; bar and kg/cm² use 2 decimals, kPa uses 0. An unrecognised unit leaves the psi
        // text unchanged and compares with 0 decimals. App.gCurrent_vehicle_info and its pressure
        // unit must be non-null.
        String pressure_unit = App.gCurrent_vehicle_info.getPressure_unit();
        int pressure_warning;
        int decimal_index = 0;
        boolean pressureOverRange = pressuerOverRange(result);

        if(pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_PSI))
        {
            decimal_index = 1;
        }
        else if(pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_BAR))
        {
            result = psi2bar(result);
            decimal_index = 2;
        }
        else if(pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_KPA))
        {
            result = psi2kpa(result);
            decimal_index = 0;
        }
        else if(pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_KGCM2))
        {
            result = psi2kgcm2(result);
            decimal_index = 2;
        }

        switch (device) {
            case 1:
                String goal_pressure = App.gCurrent_vehicle_info.getGoal_pressure_tire_1();
                // Pressure is evaluated before the battery. A pressure alarm therefore takes the
                // shared warning-cycle flag first, and a low battery in the same reading then gets
                // no dialog or messages.
                pressure_warning = determinePressureWarning(goal_pressure, result, decimal_index);
                // When the battery is low, setBatteryLevel writes placeholders into this slot's
                // pressure and temperature texts. The pressure text is overwritten just below,
                // while the temperature placeholder stays until setTemp runs.
                setBatteryLevel(mImgView_battery_1, batteryLevel, 1);
                if(pressureOverRange) {
                    mTextView_psi_1.setTextColor(Color.RED);
                    mTextView_psi_1.setText(getResources().getString(R.string.pressure_over_range));
                }
                else
                {
                    // The unit is appended only for display; the bare number was already passed to
                    // determinePressureWarning. Example: "2.40" in bar becomes "2.40 bar" if that
                    // is how the unit string reads.
                    result = result + " " + pressure_unit;
                    mTextView_psi_1.setText(result);
                    if(pressure_warning==WARNING_STATE)
                    {
                        mTextView_psi_1.setTextColor(Color.RED);
                    }
                    else if(pressure_warning==PRE_WARNING_STATE)
                    {
                        mTextView_psi_1.setTextColor(Color.YELLOW);
                    }
                    else
                    {
                        mTextView_psi_1.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    }
                }
                break;
            case 2:
                goal_pressure = App.gCurrent_vehicle_info.getGoal_pressure_tire_2();
                pressure_warning = determinePressureWarning(goal_pressure, result, decimal_index);
                setBatteryLevel(mImgView_battery_2, batteryLevel, 2);
                if(pressureOverRange) {
                    mTextView_psi_2.setTextColor(Color.RED);
                    mTextView_psi_2.setText(getResources().getString(R.string.pressure_over_range));
                }
                else
                {
                    result = result + " " + pressure_unit;
                    mTextView_psi_2.setText(result);
                    if(pressure_warning==WARNING_STATE)
                    {
                        mTextView_psi_2.setTextColor(Color.RED);
                    }
                    else if(pressure_warning==PRE_WARNING_STATE)
                    {
                        mTextView_psi_2.setTextColor(Color.YELLOW);
                    }
                    else
                    {
                        mTextView_psi_2.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    }
                }
                break;
            case 3:
                // A reading for a slot the current layout lacks is dropped without any effect,
                // including no battery update.
                if(mTextView_psi_3!=null)
                {
                    goal_pressure = App.gCurrent_vehicle_info.getGoal_pressure_tire_3();
                    pressure_warning = determinePressureWarning(goal_pressure, result, decimal_index);
                    setBatteryLevel(mImgView_battery_3, batteryLevel, 3);
                    if(pressureOverRange) {
                        mTextView_psi_3.setTextColor(Color.RED);
                        mTextView_psi_3.setText(getResources().getString(R.string.pressure_over_range));
                    }
                    else
                    {
                        result = result + " " + pressure_unit;
                        mTextView_psi_3.setText(result);
                        if(pressure_warning==WARNING_STATE)
                        {
                            mTextView_psi_3.setTextColor(Color.RED);
                        }
                        else if(pressure_warning==PRE_WARNING_STATE)
                        {
                            mTextView_psi_3.setTextColor(Color.YELLOW);
                        }
                        else
                        {
                            mTextView_psi_3.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        }
                    }
                }
                break;
            case 4:
                if(mTextView_psi_4!=null)
                {
                    goal_pressure = App.gCurrent_vehicle_info.getGoal_pressure_tire_4();
                    pressure_warning = determinePressureWarning(goal_pressure, result, decimal_index);
                    setBatteryLevel(mImgView_battery_4, batteryLevel, 4);
                    if(pressureOverRange) {
                        mTextView_psi_4.setTextColor(Color.RED);
                        mTextView_psi_4.setText(getResources().getString(R.string.pressure_over_range));
                    }
                    else
                    {
                        result = result + " " + pressure_unit;
                        mTextView_psi_4.setText(result);
                        if(pressure_warning==WARNING_STATE)
                        {
                            mTextView_psi_4.setTextColor(Color.RED);
                        }
                        else if(pressure_warning==PRE_WARNING_STATE)
                        {
                            mTextView_psi_4.setTextColor(Color.YELLOW);
                        }
                        else
                        {
                            mTextView_psi_4.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        }
                    }
                }
                break;
            case 5:
                if(mTextView_psi_5!=null)
                {
                    goal_pressure = App.gCurrent_vehicle_info.getGoal_pressure_tire_5();
                    pressure_warning = determinePressureWarning(goal_pressure, result, decimal_index);
                    setBatteryLevel(mImgView_battery_5, batteryLevel, 5);
                    if(pressureOverRange) {
                        mTextView_psi_5.setTextColor(Color.RED);
                        mTextView_psi_5.setText(getResources().getString(R.string.pressure_over_range));
                    }
                    else
                    {
                        result = result + " " + pressure_unit;
                        mTextView_psi_5.setText(result);
                        if(pressure_warning==WARNING_STATE)
                        {
                            mTextView_psi_5.setTextColor(Color.RED);
                        }
                        else if(pressure_warning==PRE_WARNING_STATE)
                        {
                            mTextView_psi_5.setTextColor(Color.YELLOW);
                        }
                        else
                        {
                            mTextView_psi_5.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        }
                    }
                }
                break;
            case 6:
                if(mTextView_psi_6!=null)
                {
                    goal_pressure = App.gCurrent_vehicle_info.getGoal_pressure_tire_6();
                    pressure_warning = determinePressureWarning(goal_pressure, result, decimal_index);
                    setBatteryLevel(mImgView_battery_6, batteryLevel, 6);
                    if(pressureOverRange) {
                        mTextView_psi_6.setTextColor(Color.RED);
                        mTextView_psi_6.setText(getResources().getString(R.string.pressure_over_range));
                    }
                    else
                    {
                        result = result + " " + pressure_unit;
                        mTextView_psi_6.setText(result);
                        if(pressure_warning==WARNING_STATE)
                        {
                            mTextView_psi_6.setTextColor(Color.RED);
                        }
                        else if(pressure_warning==PRE_WARNING_STATE)
                        {
                            mTextView_psi_6.setTextColor(Color.YELLOW);
                        }
                        else
                        {
                            mTextView_psi_6.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    //-----------------------------------------------------------------------
    private void setBatteryLevel(ImageView imgView, int batteryLevel, int device)
    {
        // Maps a level to an icon: 40 or less gives battery_20 with flashing, 41 to 49 gives
        // battery_40, 50 to 69 battery_60, 70 to 89 battery_80, and 90 or more battery_100.
        // Example: 45 shows battery_40 and stops any flashing. imgView must be non-null; callers
        // check the slot's pressure view first.
        if(batteryLevel<=WARNING_VALUE_BATTERY_LOW)
        {
            imgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.battery_20));
            batteryLevelLow(device);
            flashingBatteryIcon(true, device);
            // Unlike the pressure alarms, the low-battery alarm sends email and SMS without
            // checking or saving the sent date. It is still limited by the shared warning-cycle
            // flag.
            if(!App.isInWarningCycle) {
                App.isInWarningCycle = true;
                App.showAlarmDialog(this, App.WARNING_TYPE_BATTERY_LOW);

                App.sendEmailWarning(App.WARNING_TYPE_BATTERY_LOW);
                App.sendSmsWarning(App.WARNING_TYPE_BATTERY_LOW);
            }
        }
        else if(batteryLevel>WARNING_VALUE_BATTERY_LOW&&batteryLevel<50)
        {
            flashingBatteryIcon(false, device);
            imgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.battery_40));
        }
        else if(batteryLevel>=50&&batteryLevel<70)
        {
            flashingBatteryIcon(false, device);
            imgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.battery_60));
        }
        else if(batteryLevel>=70&&batteryLevel<90)
        {
            flashingBatteryIcon(false, device);
            imgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.battery_80));
        }
        else if(batteryLevel>=90)
        {
            flashingBatteryIcon(false, device);
            imgView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.battery_100));
        }
        // Always made visible, since clearTPMS_data hides the icon until a reading arrives.
        imgView.setVisibility(View.VISIBLE);
    }
    //-----------------------------------------------------------------------
    public void setTemp(String result, int device)
    {
        // The out-of-range temperature strings are shown as they are, in red, with no unit. Any
        // other value must be an integer in Celsius, or Integer.valueOf throws.
        boolean isValidTemp;
        // Checked before any unit conversion so the out-of-range strings never reach
        // Integer.valueOf.
        if(result.equalsIgnoreCase(DataOperator_TPMS.OVERHEAT_TEMP_STRING))
            isValidTemp = false;
        else if(result.equalsIgnoreCase(DataOperator_TPMS.OVERCOOL_TEMP_STRING))
            isValidTemp = false;
        else
            isValidTemp = true;

        String temp_unit = App.gCurrent_vehicle_info.getTemperature_unit();
        // A vehicle without a temperature unit shows Celsius. Any unit string other than the
        // Celsius sign is converted to Fahrenheit.
        if(temp_unit==null)
            temp_unit = App.TEMPERATURE_UNIT_C;
        else if(!temp_unit.equalsIgnoreCase(App.TEMPERATURE_UNIT_C)&&isValidTemp)
            result = tempC2F(Integer.valueOf(result));

        // Slots 1 and 2 are written without a null check; slots 3 to 6 are skipped when the layout
        // lacks them.
        switch (device) {
            case 1:
                if(isValidTemp) {
                    result = result + " " + temp_unit;
                    mTextView_temp_1.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_1.setText(result);
                }
                else
                {
                    mTextView_temp_1.setTextColor(Color.RED);
                    mTextView_temp_1.setText(result);
                }
                break;
            case 2:
                if(isValidTemp) {
                    result = result + " " + temp_unit;
                    mTextView_temp_2.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_2.setText(result);
                }
                else
                {
                    mTextView_temp_2.setTextColor(Color.RED);
                    mTextView_temp_2.setText(result);
                }
                break;
            case 3:
                if(mTextView_temp_3!=null) {
                    if(isValidTemp) {
                        result = result + " " + temp_unit;
                        mTextView_temp_3.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_3.setText(result);
                    }
                    else
                    {
                        mTextView_temp_3.setTextColor(Color.RED);
                        mTextView_temp_3.setText(result);
                    }
                }
                break;
            case 4:
                if(mTextView_temp_4!=null) {
                    if(isValidTemp) {
                        result = result + " " + temp_unit;
                        mTextView_temp_4.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_4.setText(result);
                    }
                    else
                    {
                        mTextView_temp_4.setTextColor(Color.RED);
                        mTextView_temp_4.setText(result);
                    }
                }
                break;
            case 5:
                if(mTextView_temp_5!=null) {
                    if(isValidTemp) {
                        result = result + " " + temp_unit;
                        mTextView_temp_5.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_5.setText(result);
                    }
                    else
                    {
                        mTextView_temp_5.setTextColor(Color.RED);
                        mTextView_temp_5.setText(result);
                    }
                }
                break;
            case 6:
                if(mTextView_temp_6!=null){
                    if(isValidTemp) {
                        result = result + " " + temp_unit;
                        mTextView_temp_6.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                        mTextView_temp_6.setText(result);
                    }
                    else
                    {
                        mTextView_temp_6.setTextColor(Color.RED);
                        mTextView_temp_6.setText(result);
                    }
                }
                break;
            default:
                break;
        }
    }
    //-----------------------------------------------------------------------
    private String tempC2F(int tempC)
    {
        // Computes C × 1.8 + 32 in double, casts to float, then rounds half up to a whole degree.
        // Examples: 25 gives 77; 37 gives 98.6, shown as 99; -3 gives 26.6, shown as 27.
        int result_int=0;
        result_int =new BigDecimal((float) ((tempC * 1.8) + 32)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        String result=String.valueOf(result_int);
        return result;
    }
    //-----------------------------------------------------------------------
    private void batteryLevelLow(int device)
    {
        // Replaces the pressure and temperature of a low-battery slot with placeholders in
        // data_blue. Slots 3 to 6 are skipped when absent.
        switch (device) {
            case 1:
                mTextView_psi_1.setText("...");
                mTextView_psi_1.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                mTextView_temp_1.setText("...");
                break;
            case 2:
                mTextView_psi_2.setText("...");
                mTextView_psi_2.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                mTextView_temp_2.setText("...");

                break;
            case 3:
                if(mTextView_psi_3!=null) {
                    mTextView_psi_3.setText("...");
                    mTextView_psi_3.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_3.setText("...");
                }
                break;
            case 4:
                if(mTextView_psi_4!=null) {
                    mTextView_psi_4.setText("...");
                    mTextView_psi_4.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_4.setText("...");
                }
                break;
            case 5:
                if(mTextView_psi_5!=null) {
                    mTextView_psi_5.setText("...");
                    mTextView_psi_5.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_5.setText("...");
                }
                break;
            case 6:
                if(mTextView_psi_6!=null) {
                    mTextView_psi_6.setText("...");
                    mTextView_psi_6.setTextColor(ContextCompat.getColor(this, R.color.data_blue));
                    mTextView_temp_6.setText("...");
                }
                break;
            default:
                break;
        }
    }
    //-----------------------------------------------------------------------
    private void flashingBatteryIcon(boolean enable, int device)
    {
        // Starting reuses the one static animation: alpha from 0.1 to 1.0 over 200 ms, reversing
        // and repeating forever. clearAnimation before startAnimation restarts it on that icon.
        // The start branch has no null checks and is reached only from setBatteryLevel, after the
        // same battery view has been used. The stop branch null-checks slots 3 to 6, because it
        // runs for every reading above the threshold.
        if(enable)
        {
            if (mAlphaAnimation_flashBatteryIcon == null) {
                mAlphaAnimation_flashBatteryIcon = new AlphaAnimation(0.1f, 1.0f);
                mAlphaAnimation_flashBatteryIcon.setDuration(200);
                mAlphaAnimation_flashBatteryIcon.setRepeatCount(Animation.INFINITE);
                mAlphaAnimation_flashBatteryIcon.setRepeatMode(Animation.REVERSE);
                mAlphaAnimation_flashBatteryIcon.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            switch (device) {
                case 1:
                    mImgView_battery_1.clearAnimation();
                    mImgView_battery_1.startAnimation(mAlphaAnimation_flashBatteryIcon);
                    break;
                case 2:
                    mImgView_battery_2.clearAnimation();
                    mImgView_battery_2.startAnimation(mAlphaAnimation_flashBatteryIcon);
                    break;
                case 3:
                    mImgView_battery_3.clearAnimation();
                    mImgView_battery_3.startAnimation(mAlphaAnimation_flashBatteryIcon);
                    break;
                case 4:
                    mImgView_battery_4.clearAnimation();
                    mImgView_battery_4.startAnimation(mAlphaAnimation_flashBatteryIcon);
                    break;
                case 5:
                    mImgView_battery_5.clearAnimation();
                    mImgView_battery_5.startAnimation(mAlphaAnimation_flashBatteryIcon);
                    break;
                case 6:
                    mImgView_battery_6.clearAnimation();
                    mImgView_battery_6.startAnimation(mAlphaAnimation_flashBatteryIcon);
                    break;
                default:
                    break;
            }

        }
        else
        {
            switch (device) {
                case 1:
                    mImgView_battery_1.clearAnimation();
                    break;
                case 2:
                    mImgView_battery_2.clearAnimation();
                    break;
                case 3:
                    if(mImgView_battery_3!=null)
                        mImgView_battery_3.clearAnimation();
                    break;
                case 4:
                    if(mImgView_battery_4!=null)
                        mImgView_battery_4.clearAnimation();
                    break;
                case 5:
                    if(mImgView_battery_5!=null)
                        mImgView_battery_5.clearAnimation();
                    break;
                case 6:
                    if(mImgView_battery_6!=null)
                        mImgView_battery_6.clearAnimation();
                    break;
                default:
                    break;
            }
        }
    }
    //-----------------------------------------------------------------------
    private void init() {
        // Runtime permissions exist only from API 23.
        if (App.getSDKVersion() > Build.VERSION_CODES.LOLLIPOP_MR1)
            App.checkAndRequestRuntimePermissions(MainUI_TPMS.this);

        // setUpActionBar assigns the settings button that createPopupMainMenu anchors on, so this
        // order must be kept.
        setUpActionBar();
        createPopupMainMenu();

        // The inflater and the container must exist before any vehicle is selected, because
        // selecting calls initLayout_vehicle.
        mInflater = LayoutInflater.from(this);
        mRelativeLayout_vehicle_container = findViewById(R.id.relativeLayout_vehicle);
        createPopupMenu_vehicles();
        mTextView_vehicle_add = findViewById(R.id.textView_vehicle_add);
        mTextView_vehicle_add.setOnClickListener(this);

        if(App.gArraylist_vehicle_info.size()>0) {
            int index=0;

            // The id saved by the vehicle name listener; -1 when nothing was saved yet.
            int first_vehicle_id_in_profile = App.gSharedPreferences.getInt(App.KEY_LAST_VEHICLE_ID, -1);

            if(first_vehicle_id_in_profile!=-1) {
                // index counts the vehicles before the match. If no vehicle matches, the loop ends
                // with index equal to the list size, which the check below treats as not found.
                for (VehicleInfo vehicle : App.gArraylist_vehicle_info) {

                    if (vehicle.getId() == first_vehicle_id_in_profile) {
                        App.gCurrent_vehicle_info = vehicle;

                        break;
                    }

                    index++;
                }
            }
            else
            {
                App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(0);
                index = 0;
            }
            // A saved id that no stored vehicle has any more opens the first vehicle.
            if (index == App.gArraylist_vehicle_info.size()) {
                App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(0);
                index = 0;
            }

            // The menu is filled before a vehicle is selected, because selection goes through the
            // name listener. That listener needs the menu item for the chosen position and does
            // the layout, name, icon and saved-id work in one place.
            refreshPopupMenu_vehicles();
            mVehicleName_onMenuItemClickListener.onMenuItemClick(mPopupMenu_vehicles.getMenu().getItem(index));
        }
        else {
            // With no vehicles, a four-wheel layout is shown so the screen has slots, but no
            // vehicle becomes current.
            initLayout_vehicle(App.VEHICLE_TYPE_4_WHEELS);
        }
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before init, because init looks up views. bindService returns
        // at once, and the scan starts later in mConnection_ble.onServiceConnected.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.keepScreenOn(this, true);
        bindService(App.gIntent_ble, mConnection_ble, Context.BIND_AUTO_CREATE);

        // Registers this activity with App.gMainHandler before init, the handler the BLE scan is
        // started with.
        App.gMainHandler.setmMainUI_act(this);

        init();
    }

    private void setUpActionBar() {
        // Replaces the standard title with AppTitleLayout as the action bar's custom view. The
        // title text and settings button are then looked up inside that view, which exists even
        // when the action bar is null.
        mAppTitleLayout = new AppTitleLayout(this, null);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(mAppTitleLayout);
        }

        mTextView_app_title = mAppTitleLayout.findViewById(R.id.textView_app_title);
        mTextView_app_title.setText(R.string.app_name);
        mTextView_app_title.setClickable(true);
        mTextView_app_title.setOnClickListener(this);

        mImgBtn_user_settings = mAppTitleLayout.findViewById(R.id.imageBtn_user_settings);
        mImgBtn_user_settings.setVisibility(View.VISIBLE);
        mImgBtn_user_settings.setOnClickListener(this);
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // Restarts scanning when the service is connected, Bluetooth is on and no scan is running.
        // When App.gBleService is still null, nothing happens here and onServiceConnected starts
        // the scan. With Bluetooth off, the service is asked to enable it; a cancelled answer
        // under REQUEST_CODE_ENABLE_BLUETOOTH ends the activity in onActivityResult.
        super.onResume();
        if (App.gBleService != null)
        {
            if(App.gBleService.isBtEnabled()) {
                if (!BleService.isBleScanning()) {
                    if (App.getSDKVersion() >= Build.VERSION_CODES.M)
                    {
                        checkGpsEnabled();
                    }
                    App.gBleService.startBleScan(App.gMainHandler, true, BleService.SCAN_MODE_FOR_UPDATE);
                }
            }
            else
            {
                App.gBleService.enableBt(this);
            }
        }
    }
    //-----------------------------------------------------------------------
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Every activity started for a result gets its request code in the KEY_REQUEST_CODE extra,
        // so the started screen can tell which request opened it. The intent passed in is
        // modified.
        intent.putExtra(SettingActivity.KEY_REQUEST_CODE, requestCode);
        super.startActivityForResult(intent, requestCode);
    }
    //-----------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Both permissions start as granted, so one missing from this request's results counts as
        // granted, and any result in grantResults overrides it. If either is denied and a
        // rationale should be shown, a dialog offers to retry or to finish the activity. Otherwise
        // only a toast appears. An empty result array, as from an interrupted request, is ignored.
        switch (requestCode)
        {
            case App.REQUEST_RUNTIME_PERMISSIONS:
            {
                Map<String, Integer> perms = new HashMap<>();
                //Initial
                perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {

                    }
                    else
                    {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            showDialogOK("SMS, Location Permissions required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    App.checkAndRequestRuntimePermissions(MainUI_TPMS.this);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    finish();
                                                    break;
                                            }
                                        }
                                    });
                        }
                        else
                        {
                            Toast.makeText(this, getResources().getString(R.string.permission_dialog_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    //-----------------------------------------------------------------------
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {

        // The same listener handles both buttons, and the caller tells them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.setting_dialog_ok), okListener)
                .setNegativeButton(getResources().getString(R.string.setting_dialog_cancel), okListener)
                .create()
                .show();
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled request to turn Bluetooth on ends the activity after a toast.
        if (requestCode == BleService.REQUEST_CODE_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_CANCELED)
        {
            // Finishing here leaves onDestroy to unbind the service and call App.quitApp.
            Toast.makeText(this, getResources().getString(R.string.toast_pls_enable_bt), Toast.LENGTH_LONG).show();
            finish();
        }
        else if(requestCode == BleService.REQUEST_CODE_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK)
        {
        }
        else if(requestCode == SettingActivity.REQUEST_CODE_ADD_VEHICLE
                && resultCode == SettingActivity.RESULT_CODE_OKAY_ADD_VEHICLE)
        {
            // After a vehicle is added the menu is rebuilt and the current vehicle is applied
            // again.
            if(App.gArraylist_vehicle_info.size()>0) {
                refreshPopupMenu_vehicles();
                // The current vehicle is found by name, ignoring case, and the last matching
                // position wins. That position is also the menu item id, because the menu was just
                // rebuilt from the same list.
                int index=-1;
                for(int i=0;i<App.gArraylist_vehicle_info.size();i++)
                {
                    if (App.gCurrent_vehicle_info.getVehicle_name().equalsIgnoreCase(App.gArraylist_vehicle_info.get(i).getVehicle_name()))
                        index = i;
                }
                mVehicleName_onMenuItemClickListener.onMenuItemClick(mPopupMenu_vehicles.getMenu().getItem(index));
            }
        }
        else if(requestCode == SettingActivity.REQUEST_CODE_ADD_VEHICLE
                && resultCode == SettingActivity.RESULT_CODE_CANCEL_ADD_VEHICLE)
        {

        }
        else if(requestCode == SettingActivity.REQUEST_CODE_SETTING
                && resultCode == SettingActivity.RESULT_CODE_OKAY_MOD_VEHICLE)
        {
            // After the settings launched from the main menu are saved, the current vehicle is
            // applied again in the same way.
            if(App.gArraylist_vehicle_info.size()>0) {
                refreshPopupMenu_vehicles();
                int index=-1;
                for(int i=0;i<App.gArraylist_vehicle_info.size();i++)
                {
                    if (App.gCurrent_vehicle_info.getVehicle_name().equalsIgnoreCase(App.gArraylist_vehicle_info.get(i).getVehicle_name()))
                        index = i;
                }
                mVehicleName_onMenuItemClickListener.onMenuItemClick(mPopupMenu_vehicles.getMenu().getItem(index));
            }
        }
        else if(requestCode == SettingActivity.REQUEST_CODE_SETTING
                && resultCode == SettingActivity.RESULT_CODE_CANCEL_MOD_VEHICLE)
        {

        }
        else if(requestCode == SettingActivity.REQUEST_CODE_SETTING
                && resultCode == SettingActivity.RESULT_CODE_OKAY_DELETE_VEHICLE)
        {
            // After a delete, the first vehicle becomes current again, or the screen is reset when
            // none is left.
            if(App.gArraylist_vehicle_info.size()>0) {
                // The first vehicle is set as current before the menu is rebuilt, so the rebuild
                // disables the right item and the listener then selects position 0.
                App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(0);
                refreshPopupMenu_vehicles();
                mVehicleName_onMenuItemClickListener.onMenuItemClick(mPopupMenu_vehicles.getMenu().getItem(0));

            }
            else
            {
                // Cleared so nothing points at the deleted vehicle. Methods that read the current
                // vehicle, such as the alive and reading updates, must not run until one is set
                // again.
                App.gCurrent_vehicle_info = null;
                restoreTpmsDefaultUI();
            }
        }
        // Called for every request, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //-----------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.twice_on_back_to_quit), Toast.LENGTH_SHORT).show();

        // A Handler created on the main thread clears the flag after 2000 ms, so two presses must
        // fall within that window.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
    //-----------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // unbindService throws IllegalArgumentException when the connection is not bound, which is
        // caught so App.quitApp still runs.
        try {
            if (mConnection_ble != null) {
                unbindService(mConnection_ble);
            }
        } catch (IllegalArgumentException e) {
        }

        App.quitApp();

        super.onDestroy();
    }

    /**
     * Routes by view id. All three views of slot n open that slot's sensor menu. The add text and
     * the name text open the add screen or the vehicle menu. Ids without a case, such as the title
     * text, do nothing.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imageBtn_user_settings:
                mPopupMenu_main.show();
                break;
            case R.id.imgView_bt_icon_1:
                showPopupMenu_tpms(1);
                break;
            case R.id.imgView_bt_icon_2:
                showPopupMenu_tpms(2);
                break;
            case R.id.imgView_bt_icon_3:
                showPopupMenu_tpms(3);
                break;
            case R.id.imgView_bt_icon_4:
                showPopupMenu_tpms(4);
                break;
            case R.id.imgView_bt_icon_5:
                showPopupMenu_tpms(5);
                break;
            case R.id.imgView_bt_icon_6:
                showPopupMenu_tpms(6);
                break;
            case R.id.textView_psi_1:
                showPopupMenu_tpms(1);
                break;
            case R.id.textView_psi_2:
                showPopupMenu_tpms(2);
                break;
            case R.id.textView_psi_3:
                showPopupMenu_tpms(3);
                break;
            case R.id.textView_psi_4:
                showPopupMenu_tpms(4);
                break;
            case R.id.textView_psi_5:
                showPopupMenu_tpms(5);
                break;
            case R.id.textView_psi_6:
                showPopupMenu_tpms(6);
                break;
            case R.id.textView_temp_1:
                showPopupMenu_tpms(1);
                break;
            case R.id.textView_temp_2:
                showPopupMenu_tpms(2);
                break;
            case R.id.textView_temp_3:
                showPopupMenu_tpms(3);
                break;
            case R.id.textView_temp_4:
                showPopupMenu_tpms(4);
                break;
            case R.id.textView_temp_5:
                showPopupMenu_tpms(5);
                break;
            case R.id.textView_temp_6:
                showPopupMenu_tpms(6);
                break;
            case R.id.textView_vehicle_add:
                startSettingActivity(SettingActivity.REQUEST_CODE_ADD_VEHICLE);
                break;
            case R.id.textView_vehicle_name:
                showPopupMenu_vehicles();
                break;
            default:
                break;
        }
    }
    //-----------------------------------------------------------------------
    private void startSettingActivity(int requestCode) {
        // Goes through the overridden startActivityForResult, so the request code also travels as
        // the KEY_REQUEST_CODE extra.
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        startActivityForResult(intent, requestCode);
    }
    //-----------------------------------------------------------------------
    private void startAboutActivity() {
        // Started with plain startActivity, so no result comes back and no request code extra is
        // added.
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }
    //-----------------------------------------------------------------------
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Returns true for handled main-menu items and false for any other id. Settings needs at
        // least one vehicle; otherwise the same error dialog as a slot tap is shown.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.action_about:
                startAboutActivity();
                break;
            case R.id.action_settings:
                if(App.gArraylist_vehicle_info.size()==0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.setting_dialog_title_err);
                    builder.setMessage(R.string.setting_dialog_msg_please_input_vehicle_name);
                    builder.setPositiveButton(R.string.setting_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
                else
                    startSettingActivity(SettingActivity.REQUEST_CODE_SETTING);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }
    //-----------------------------------------------------------------------
    private class VehicleName_onMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
    {

        /**
         * Makes the vehicle at the item's position current, inflates its layout and shows its
         * name. It hides the sensor icon of each slot whose stored MAC has more than 5 characters,
         * so only unbound slots keep the icon. Finally it saves the vehicle id under
         * KEY_LAST_VEHICLE_ID, which init reads on the next start. Items from other groups are
         * ignored but still reported as handled.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int groupID = item.getGroupId();
            int itemID = item.getItemId();

            if (groupID == MENU_GROUPID_VEHICLES) {
                // Item ids equal list positions only while the list is unchanged since the menu
                // was built, which is why callers rebuild the menu right before calling this.
                App.gCurrent_vehicle_info = App.gArraylist_vehicle_info.get(itemID);
                initLayout_vehicle(App.gCurrent_vehicle_info.getVehicle_type());
                mTextView_vehicle_name.setText(App.gCurrent_vehicle_info.getVehicle_name());

                String mac1 = App.gCurrent_vehicle_info.getVehicle_mac_1();
                String mac2 = App.gCurrent_vehicle_info.getVehicle_mac_2();
                String mac3 = App.gCurrent_vehicle_info.getVehicle_mac_3();
                String mac4 = App.gCurrent_vehicle_info.getVehicle_mac_4();
                String mac5 = App.gCurrent_vehicle_info.getVehicle_mac_5();
                String mac6 = App.gCurrent_vehicle_info.getVehicle_mac_6();
                // Slots 1 and 2 always exist, so their icons are hidden without a null check;
                // slots 3 to 6 check the icon first.
                if (mac1 != null && mac1.length() > 5)
                    mImgView_bt_icon_1.setVisibility(View.GONE);
                if (mac2 != null && mac2.length() > 5)
                    mImgView_bt_icon_2.setVisibility(View.GONE);
                if (mac3 != null && mac3.length() > 5) {
                    if (mImgView_bt_icon_3 != null)
                        mImgView_bt_icon_3.setVisibility(View.GONE);
                }
                if (mac4 != null && mac4.length() > 5) {
                    if (mImgView_bt_icon_4 != null)
                        mImgView_bt_icon_4.setVisibility(View.GONE);
                }
                if (mac5 != null && mac5.length() > 5) {
                    if (mImgView_bt_icon_5 != null)
                        mImgView_bt_icon_5.setVisibility(View.GONE);
                }
                if (mac6 != null && mac6.length() > 5) {
                    if (mImgView_bt_icon_6 != null)
                        mImgView_bt_icon_6.setVisibility(View.GONE);
                }

                if(App.gCurrent_vehicle_info!=null)
                    App.gSharedPreferences.edit().putInt(App.KEY_LAST_VEHICLE_ID, App.gCurrent_vehicle_info.getId()).apply();
            }
            return true;
        }
    }
    //-----------------------------------------------------------------------
    private class DeviceMac_onMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
    {

        /**
         * Binds a scanned sensor to the slot given by the item's group id. The slot is reset
         * first. If the position is still inside the slot's scanned list, the stored raw data at
         * that position is passed to DataOperator_TPMS.processTMPSData_only_broadcast with the
         * slot's device name. The MAC is then set on the current vehicle and saved with
         * updateVehicleMac for that slot number. The raw data list and the MAC list are read at
         * the same index. The icon is hidden in both branches.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int groupID = item.getGroupId();
            int itemID = item.getItemId();

            if(groupID==MENU_GROUPID_TPMS1)
            {
                clearTPMS_data(1);
                // The list can shrink between showing the menu and the tap, so a stale position
                // shows a toast instead of indexing out of range.
                if(itemID>=App.gArrayList_TPMS_1.size())
                {
                    showNotFoundSpecificDeviceToast(1);
                }
                else
                {
                    DataOperator_TPMS.processTMPSData_only_broadcast(App.gArrayList_TPMS_1_raw_data.get(itemID), BleService.DEVICE_NAME_ML_TPMS_1);
                    App.gCurrent_vehicle_info.setVehicle_mac_1(App.gArrayList_TPMS_1.get(itemID));
                    App.gDbOperator.updateVehicleMac(App.gCurrent_vehicle_info.getId(), 1);
                }
                mImgView_bt_icon_1.setVisibility(View.GONE);
            }
            else if(groupID==MENU_GROUPID_TPMS2)
            {
                clearTPMS_data(2);
                if(itemID>=App.gArrayList_TPMS_2.size())
                {
                    showNotFoundSpecificDeviceToast(2);
                }
                else
                {
                    DataOperator_TPMS.processTMPSData_only_broadcast(App.gArrayList_TPMS_2_raw_data.get(itemID), BleService.DEVICE_NAME_ML_TPMS_2);
                    App.gCurrent_vehicle_info.setVehicle_mac_2(App.gArrayList_TPMS_2.get(itemID));
                    App.gDbOperator.updateVehicleMac(App.gCurrent_vehicle_info.getId(), 2);
                }
                mImgView_bt_icon_2.setVisibility(View.GONE);
            }
            else if(groupID==MENU_GROUPID_TPMS3)
            {
                clearTPMS_data(3);
                if(itemID>=App.gArrayList_TPMS_3.size())
                {
                    showNotFoundSpecificDeviceToast(3);
                }
                else
                {
                    DataOperator_TPMS.processTMPSData_only_broadcast(App.gArrayList_TPMS_3_raw_data.get(itemID), BleService.DEVICE_NAME_ML_TPMS_3);
                    App.gCurrent_vehicle_info.setVehicle_mac_3(App.gArrayList_TPMS_3.get(itemID));
                    App.gDbOperator.updateVehicleMac(App.gCurrent_vehicle_info.getId(), 3);
                }
                mImgView_bt_icon_3.setVisibility(View.GONE);
            }
            else if(groupID==MENU_GROUPID_TPMS4)
            {
                clearTPMS_data(4);
                if(itemID>=App.gArrayList_TPMS_4.size())
                {
                    showNotFoundSpecificDeviceToast(4);
                }
                else
                {
                    DataOperator_TPMS.processTMPSData_only_broadcast(App.gArrayList_TPMS_4_raw_data.get(itemID), BleService.DEVICE_NAME_ML_TPMS_4);
                    App.gCurrent_vehicle_info.setVehicle_mac_4(App.gArrayList_TPMS_4.get(itemID));
                    App.gDbOperator.updateVehicleMac(App.gCurrent_vehicle_info.getId(), 4);
                }
                mImgView_bt_icon_4.setVisibility(View.GONE);
            }
            else if(groupID==MENU_GROUPID_TPMS5)
            {
                clearTPMS_data(5);
                if(itemID>=App.gArrayList_TPMS_5.size())
                {
                    showNotFoundSpecificDeviceToast(5);
                }
                else
                {
                    DataOperator_TPMS.processTMPSData_only_broadcast(App.gArrayList_TPMS_5_raw_data.get(itemID), BleService.DEVICE_NAME_ML_TPMS_5);
                    App.gCurrent_vehicle_info.setVehicle_mac_5(App.gArrayList_TPMS_5.get(itemID));
                    App.gDbOperator.updateVehicleMac(App.gCurrent_vehicle_info.getId(), 5);
                }
                mImgView_bt_icon_5.setVisibility(View.GONE);
            }
            else if(groupID==MENU_GROUPID_TPMS6)
            {
                clearTPMS_data(6);
                if(itemID>=App.gArrayList_TPMS_6.size())
                {
                    showNotFoundSpecificDeviceToast(6);
                }
                else
                {
                    DataOperator_TPMS.processTMPSData_only_broadcast(App.gArrayList_TPMS_6_raw_data.get(itemID), BleService.DEVICE_NAME_ML_TPMS_6);
                    App.gCurrent_vehicle_info.setVehicle_mac_6(App.gArrayList_TPMS_6.get(itemID));
                    App.gDbOperator.updateVehicleMac(App.gCurrent_vehicle_info.getId(), 6);
                }
                mImgView_bt_icon_6.setVisibility(View.GONE);
            }
            return true;
        }
    }
    //-----------------------------------------------------------------------
    private class DCServiceCb implements BleService.BleServiceCallback
    {

        /**
         * Implements the service callback interface; none of these methods change the screen in
         * this class.
         */
        @Override
        public void displayRssi(int rssi) {

        }

        @Override
        public void displayData(String data) {

        }

        @Override
        public void notifyConnectedGATT() {
        }

        @Override
        public void notifyDisconnectedGATT() {
        }

        @Override
        public void displayGATTServices() {

        }

        @Override
        public void flashBtIcon(boolean enable) {
            MainUI_TPMS.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }

        @Override
        public void setBtIcon(boolean enable) {

        }

        @Override
        public void setConnectionStatue(boolean enable) {
            MainUI_TPMS.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
    //-----------------------------------------------------------------------
    private DCServiceCb mDCServiceCb = new DCServiceCb();

    //-----------------------------------------------------------------------
    private ServiceConnection mConnection_ble = new ServiceConnection() {
        // Saves the service in App.gBleService, where onResume and other code look for it, and
        // sets the callback and initializes it before any scan. If BLE is supported, scanning
        // starts when Bluetooth is on (after the GPS check on API 23 and later); otherwise
        // Bluetooth enabling is requested. Without BLE support only a toast is shown, using the
        // application context.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to BleService.LocalBinder requires the service to run in this process.
            App.gBleService = ((BleService.LocalBinder) service).getService();
            App.gBleService.setBleServiceCallback(mDCServiceCb);
            App.gBleService.initialize();

            if(App.gBleService.isBleSupported()) {
                if (App.gBleService.isBtEnabled()) {
                    if (App.getSDKVersion() >= Build.VERSION_CODES.M) {
                        checkGpsEnabled();
                    }
                    App.gBleService.startBleScan(App.gMainHandler, true, BleService.SCAN_MODE_FOR_UPDATE);
                } else {
                    App.gBleService.enableBt(MainUI_TPMS.this);
                }
            }
            else
            {
                Toast.makeText(App.getApplication(), App.getApplication().getResources().getString(R.string.toast_not_support_ble), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so onResume skips scanning until the service is connected again.
            App.gBleService = null;
        }
    };
}
