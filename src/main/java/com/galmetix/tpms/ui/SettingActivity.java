/*
 * Lets the user create a new vehicle profile or edit or delete the current one: vehicle type,
 * pressure and temperature units, per-tire target pressures, alert sound and vibration, and SMS
 * and e-mail recipients. The int request code in the launching Intent picks the mode. Edit mode
 * fills the form from App.gCurrent_vehicle_info, and add mode sets defaults. Clicks and checkbox
 * changes keep selection fields such as vehicle_type_selected and warning_audio up to date, and
 * the save methods read them along with the text boxes. The back key and the title's back arrow
 * are the save point: edit asks in a dialog and then updates through App.gDbOperator, while add
 * inserts directly. On success the shared vehicle list is refreshed and a result code is set
 * before finish.
 */
package com.galmetix.tpms.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.tpms.R;
import com.galmetix.tpms.entity.DatabaseOperator;
import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;

/**
 * The activity is the one click listener and checkbox listener for its controls, so both callbacks
 * choose their action by switching on the view id.
 */
public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
  private static final String LOGTAG = SettingActivity.class.getSimpleName();

  // Request codes (passed to SettingActivity or gotten from SettingActivity)
  public static final String KEY_REQUEST_CODE = "request_code";
  public static final int    REQUEST_CODE_ADD_VEHICLE = 10011;     // request code for adding a vehicle profile
  public static final int    REQUEST_CODE_SETTING = 10012;         // request code for setting an existing vehicle
  /**
   * These codes reach the caller through setResult just before finish; the cancel-add code is set
   * only when the user gives up on an empty name.
   */
  public static final int    RESULT_CODE_OKAY_ADD_VEHICLE =10021;  // a vehicle has been successfully added
  public static final int    RESULT_CODE_CANCEL_ADD_VEHICLE = 10022; // cancel adding a vehicle
  public static final int    RESULT_CODE_OKAY_MOD_VEHICLE = 10023; // a vehicle has been successfully modified
  public static final int    RESULT_CODE_CANCEL_MOD_VEHICLE = 10024; // cancel modifying a vehicle
  public static final int    RESULT_CODE_OKAY_DELETE_VEHICLE = 10025; // delete a vehicle profile

  // declare the UI components
  private ImageView mImgViewBtn_vehicle_4_wheels, mImgViewBtn_vehicle_2_wheels_bicycle, mImgViewBtn_vehicle_2_wheels_moto, mImgViewBtn_vehicle_3_wheels_a, mImgViewBtn_vehicle_3_wheels_v, mImgViewBtn_vehicle_6_wheels, mImgViewBtn_vehicle_2_wheels_trailer, mImgViewBtn_vehicle_4_wheels_trailer;
  /**
   * These labels act as toggle buttons: the selected one gets the pressed background and app
   * background text color, the others the normal background and light gray text.
   */
  private TextView mTextViewBtn_psi, mTextViewBtn_bar, mTextViewBtn_kpa, mTextViewBtn_kgcm2, mTextViewBtn_C, mTextViewBtn_F;
  private EditText mEditText_vehicle_name, mEditText_tire1, mEditText_tire2, mEditText_tire3, mEditText_tire4, mEditText_tire5, mEditText_tire6, mEditText_send_2_mobile_number1, mEditText_send_2_mobile_number2;
  private EditText mEditText_send_2_email_addr1, mEditText_send_2_email_addr2, mEditText_email_account, mEditText_email_pwd;
  /**
   * Made visible only in edit mode, by fillTheSettingData.
   */
  private ImageButton mImgBtn_delete;
  private CheckBox mChkBox_audio, mChkBox_vibration;         // warning settings

  /**
   * Set once in init; onBackPressed reads it to choose between the update dialog and a direct
   * insert.
   */
  private int requestCode = 0;                    // 上级页面传递进来的
  /**
   * Used only in add mode; it is created on the first save attempt and reused by later attempts
   * while the screen stays open.
   */
  private VehicleInfo mVehicleInfo = null;

  // 在 onBackPressed() 中使用
  private boolean  warning_audio = false, warning_vibration = false;
  /**
   * Taken from the name box at save time after trimming, so a name made only of spaces counts as
   * empty.
   */
  private String   vehicle_name;                  // vehicle name
  /**
   * Still holds the previous choice while setVehicleTypeUI runs, which is how that method knows
   * which icon to turn gray.
   */
  private int      vehicle_type_selected;         // vehicle type UI selected
  /**
   * Stays null in edit mode if the stored unit matches none of the four App constants.
   */
  private String   pressure_unit_selected;        // "PSI", "Bar", "Kpa", "Kg/c㎡", "PSI" as default
  private String   temperature_unit_selected;     // "℃" or "℉" , "℃" as default
  /**
   * Raw box text copied at save time; a trailing dot is cut before storing, so "32." is saved as
   * "32".
   */
  private String   goal_pressure_tire1, goal_pressure_tire2, goal_pressure_tire3, goal_pressure_tire4, goal_pressure_tire5, goal_pressure_tire6; // the goal pressure of tire
  private String   mobile_number1, mobile_number2;          // the mobile phone number that will receive warning SMS
  private String   mailbox_addr1, mailbox_addr2, email_account, email_pwd;               // the E-mail address that will receive warning message

  // 压力单位的索引
  private static final int INDEX_PSI = 1;
  /**
   * The indexes 1 to 4 are only switch keys for setPressureUnitUI; the string stored in the
   * profile comes from the App.PRESSURE_UNIT constants instead.
   */
  private static final int INDEX_BAR = 2;
  private static final int INDEX_KPA = 3;
  private static final int INDEX_KGCM2 = 4;

  /**
   * 在对话框中选择'是'删除车辆
   */
  private void showDialog_deleteVehicle()
  {
    // Not cancelable, so the dialog closes only through yes or no.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setCancelable(false);
    builder.setTitle(R.string.setting_dialog_title_info);
    builder.setMessage(R.string.setting_dialog_msg_delete_vehicle);

    builder.setPositiveButton(R.string.setting_dialog_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          // The delete uses the id of App.gCurrent_vehicle_info. Only a true return refreshes the
          // shared list, sets RESULT_CODE_OKAY_DELETE_VEHICLE and finishes. On false the dialog is
          // already dismissed and the screen stays open with no message.
          if( App.gDbOperator.deleteVehicleInfo(App.gCurrent_vehicle_info.getId()) ) {
            App.refresh_gArrayList_vehicle_info();
            SettingActivity.this.setResult(RESULT_CODE_OKAY_DELETE_VEHICLE);
            finish();
          }
        }
    });

    builder.setNegativeButton(R.string.setting_dialog_no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
    });

    builder.create().show();
  }

  /**
   * 填充从数据库中获取的车辆信息
   */
  private void fillTheSettingData()
  {
    // Edit mode needs a current profile; with none the activity finishes and no field is filled.
    if(App.gCurrent_vehicle_info == null) {
      finish();
    } else {
      mImgBtn_delete.setVisibility(View.VISIBLE);

      // fill the values
      String _vehicle_name = App.gCurrent_vehicle_info.getVehicle_name();
      int 	_vehicle_type = App.gCurrent_vehicle_info.getVehicle_type();
      String 	_pressure_unit = App.gCurrent_vehicle_info.getPressure_unit();
      String 	_temperature_unit = App.gCurrent_vehicle_info.getTemperature_unit();

      String  _goal_pressure_tire1 = App.gCurrent_vehicle_info.getGoal_pressure_tire_1();
      String  _goal_pressure_tire2 = App.gCurrent_vehicle_info.getGoal_pressure_tire_2();
      String  _goal_pressure_tire3 = App.gCurrent_vehicle_info.getGoal_pressure_tire_3();
      String  _goal_pressure_tire4 = App.gCurrent_vehicle_info.getGoal_pressure_tire_4();
      String  _goal_pressure_tire5 = App.gCurrent_vehicle_info.getGoal_pressure_tire_5();
      String  _goal_pressure_tire6 = App.gCurrent_vehicle_info.getGoal_pressure_tire_6();

      int _warning_audio 		= App.gCurrent_vehicle_info.getWarning_audio();
      int _warning_vibration 	= App.gCurrent_vehicle_info.getWarning_vibration();

      String  _mobile_number1 = App.gCurrent_vehicle_info.getMobile_number_1();
      String  _mobile_number2 = App.gCurrent_vehicle_info.getMobile_number_2();
      String  _mailbox_account = App.gCurrent_vehicle_info.getMailbox_account();
      String  _mailbox_pwd = App.gCurrent_vehicle_info.getMailbox_pwd();

      String  _mailbox_addr_1 = App.gCurrent_vehicle_info.getMailbox_addr_1();
      String  _mailbox_addr_2 = App.gCurrent_vehicle_info.getMailbox_addr_2();

      mEditText_vehicle_name.setText(_vehicle_name);
      // Sets vehicle_type_selected, which save reads, and enables or disables the tire boxes for
      // this type before the stored targets are written into them below.
      setVehicleTypeUI(_vehicle_type);

      // Units are compared ignoring case. A unit matching none of the four constants highlights no
      // button and leaves pressure_unit_selected unset.
      if(_pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_PSI)) {
        setPressureUnitUI(INDEX_PSI);
      } else if(_pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_BAR)) {
        setPressureUnitUI(INDEX_BAR);
      } else if(_pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_KPA)) {
        setPressureUnitUI(INDEX_KPA);
      } else if(_pressure_unit.equalsIgnoreCase(App.PRESSURE_UNIT_KGCM2)) {
        setPressureUnitUI(INDEX_KGCM2);
      }

      // Any stored temperature unit other than the Celsius constant selects Fahrenheit.
      if(_temperature_unit.equalsIgnoreCase(App.TEMPERATURE_UNIT_C)) {
        setTempUnitC_UI(true);
      } else {
        setTempUnitC_UI(false);
      }

      // Null targets are skipped, so such a box keeps whatever text it already had.
      if(_goal_pressure_tire1 != null) mEditText_tire1.setText(_goal_pressure_tire1);
      if(_goal_pressure_tire2 != null) mEditText_tire2.setText(_goal_pressure_tire2);
      if(_goal_pressure_tire3 != null) mEditText_tire3.setText(_goal_pressure_tire3);
      if(_goal_pressure_tire4 != null) mEditText_tire4.setText(_goal_pressure_tire4);
      if(_goal_pressure_tire5 != null) mEditText_tire5.setText(_goal_pressure_tire5);
      if(_goal_pressure_tire6 != null) mEditText_tire6.setText(_goal_pressure_tire6);

      // The checkbox listeners were registered in init, so setChecked here also updates
      // warning_audio and warning_vibration through onCheckedChanged. A stored 1 means on and any
      // other value means off.
      if(_warning_audio == 1) {
        mChkBox_audio.setChecked(true);
      } else {
        mChkBox_audio.setChecked(false);
      }

      if(_warning_vibration == 1) {
        mChkBox_vibration.setChecked(true);
      } else {
        mChkBox_vibration.setChecked(false);
      }

      if(_mobile_number1 != null) mEditText_send_2_mobile_number1.setText(_mobile_number1);
      if(_mobile_number2 != null) mEditText_send_2_mobile_number2.setText(_mobile_number2);
      if(_mailbox_account != null) mEditText_email_account.setText(_mailbox_account);
      if(_mailbox_pwd != null) mEditText_email_pwd.setText(_mailbox_pwd);

      if(_mailbox_addr_1 != null) mEditText_send_2_email_addr1.setText(_mailbox_addr_1);
      if(_mailbox_addr_2 != null) mEditText_send_2_email_addr2.setText(_mailbox_addr_2);
    }
  }

  /**
   * 根据所选车辆类型启用相应轮胎的输入框
   */
  private void enableTireInput()
  {
    // A box that gets disabled is also emptied, so its target is saved as "" on update and left
    // unset on add. A box that is enabled again starts empty, not with its earlier value. An
    // unknown type leaves every box as it is.
    switch (vehicle_type_selected)
    {
      // Tire boxes 1 and 2 are never touched in this switch, so they stay enabled for every type.
      case App.VEHICLE_TYPE_2_WHEELS_BICYCLE: // Tire 1 & Tire 2 available only
        mEditText_tire3.setEnabled(false);
        mEditText_tire3.setText(null);
        mEditText_tire4.setEnabled(false);
        mEditText_tire4.setText(null);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
      case App.VEHICLE_TYPE_2_WHEELS_MOTO: // Tire 1 & Tire 2 available only
        mEditText_tire3.setEnabled(false);
        mEditText_tire3.setText(null);
        mEditText_tire4.setEnabled(false);
        mEditText_tire4.setText(null);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
      case App.VEHICLE_TYPE_3_WHEELS_A: // Tire 1 & Tire 2 & Tire 3 available only
        // The isEnabled check only skips a redundant call; a box that stays enabled also keeps its
        // text.
        if( !mEditText_tire3.isEnabled() )  mEditText_tire3.setEnabled(true);
        mEditText_tire4.setEnabled(false);
        mEditText_tire4.setText(null);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
      case App.VEHICLE_TYPE_3_WHEELS_V:
        if( !mEditText_tire3.isEnabled() )  mEditText_tire3.setEnabled(true);
        mEditText_tire4.setEnabled(false);
        mEditText_tire4.setText(null);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
      case App.VEHICLE_TYPE_4_WHEELS:
        if( !mEditText_tire3.isEnabled() )  mEditText_tire3.setEnabled(true);
        if( !mEditText_tire4.isEnabled() )  mEditText_tire4.setEnabled(true);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
      // Six wheels is the only type that enables all six boxes.
      case App.VEHICLE_TYPE_6_WHEELS:
        if( !mEditText_tire3.isEnabled() )  mEditText_tire3.setEnabled(true);
        if( !mEditText_tire4.isEnabled() )  mEditText_tire4.setEnabled(true);
        if( !mEditText_tire5.isEnabled() )  mEditText_tire5.setEnabled(true);
        if( !mEditText_tire6.isEnabled() )  mEditText_tire6.setEnabled(true);
        break;
      case App.VEHICLE_TYPE_2_WHEELS_TRAILER: // Tire 1 & Tire 2 available only
        mEditText_tire3.setEnabled(false);
        mEditText_tire3.setText(null);
        mEditText_tire4.setEnabled(false);
        mEditText_tire4.setText(null);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
      case App.VEHICLE_TYPE_4_WHEELS_TRAILER: // Tire 3 & Tire 4 available too
        if( !mEditText_tire3.isEnabled() )  mEditText_tire3.setEnabled(true);
        if( !mEditText_tire4.isEnabled() )  mEditText_tire4.setEnabled(true);
        mEditText_tire5.setEnabled(false);
        mEditText_tire5.setText(null);
        mEditText_tire6.setEnabled(false);
        mEditText_tire6.setText(null);
        break;
    }
  }

  /**
   * 当前选择的车辆类型(4x,3v,3a,2moto,2bicycle, etc.)用亮色标识，用户可以输入标识项的
   * @param which_vehicle_type
   */
  private void setVehicleTypeUI(int which_vehicle_type)
  {
    // 确保其它的ImageView消除亮色
    switch (vehicle_type_selected)
    {
      // The first switch grays the icon of the earlier choice, using the old
      // vehicle_type_selected. On the first call the field holds its default value, which may
      // match no case, and then nothing is grayed.
      case App.VEHICLE_TYPE_4_WHEELS:
        mImgViewBtn_vehicle_4_wheels.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_4_wheels_gray));
        break;
      case App.VEHICLE_TYPE_2_WHEELS_BICYCLE:
        mImgViewBtn_vehicle_2_wheels_bicycle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_2_wheels_bicycle_gray));
        break;
      case App.VEHICLE_TYPE_2_WHEELS_MOTO:
        mImgViewBtn_vehicle_2_wheels_moto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_2_wheels_moto_gray));
        break;
      case App.VEHICLE_TYPE_3_WHEELS_A:
        mImgViewBtn_vehicle_3_wheels_a.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_3_wheels_a_gray));
        break;
      case App.VEHICLE_TYPE_3_WHEELS_V:
        mImgViewBtn_vehicle_3_wheels_v.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_3_wheels_v_gray));
        break;
      case App.VEHICLE_TYPE_6_WHEELS:
        mImgViewBtn_vehicle_6_wheels.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_6_wheels_gray));
        break;
      case App.VEHICLE_TYPE_2_WHEELS_TRAILER:
        mImgViewBtn_vehicle_2_wheels_trailer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_2_wheels_trailer_gray));
        break;
      case App.VEHICLE_TYPE_4_WHEELS_TRAILER:
        mImgViewBtn_vehicle_4_wheels_trailer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_4_wheels_trailer_gray));
        break;
    }
    // 对当次调用时用户选择的ImageView进行亮色标识
    switch (which_vehicle_type)
    {
      // The second switch lights the new choice. Picking the type that is already selected grays
      // its icon and then lights it again.
      case App.VEHICLE_TYPE_4_WHEELS:
        mImgViewBtn_vehicle_4_wheels.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_4_wheels_blue));
        break;
      case App.VEHICLE_TYPE_2_WHEELS_BICYCLE:
        mImgViewBtn_vehicle_2_wheels_bicycle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_2_wheels_bicycle_blue));
        break;
      case App.VEHICLE_TYPE_2_WHEELS_MOTO:
        mImgViewBtn_vehicle_2_wheels_moto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_2_wheels_moto_blue));
        break;
      case App.VEHICLE_TYPE_3_WHEELS_A:
        mImgViewBtn_vehicle_3_wheels_a.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_3_wheels_a_blue));
        break;
      case App.VEHICLE_TYPE_3_WHEELS_V:
        mImgViewBtn_vehicle_3_wheels_v.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_3_wheels_v_blue));
        break;
      case App.VEHICLE_TYPE_6_WHEELS:
        mImgViewBtn_vehicle_6_wheels.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_6_wheels_blue));
        break;
      case App.VEHICLE_TYPE_2_WHEELS_TRAILER:
        mImgViewBtn_vehicle_2_wheels_trailer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_2_wheels_trailer_blue));
        break;
      case App.VEHICLE_TYPE_4_WHEELS_TRAILER:
        mImgViewBtn_vehicle_4_wheels_trailer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vehicle_4_wheels_trailer_blue));
        break;
    }
    // The field is updated only after both switches, because the first one needs the old value. It
    // is set before enableTireInput, which reads the new value.
    vehicle_type_selected = which_vehicle_type;
    enableTireInput();
  }

  /**
   * 当前选择的压力单位(PSI,Bar,Kpa,Kg/c㎡)用亮色标识，用户可以输入标识项的
   * @param pressure_unit_param
   */
  private void setPressureUnitUI(int pressure_unit_param)
  {
    // Highlights one of the four unit buttons, grays the rest, and records the unit string that
    // gets saved. An index outside 1 to 4 changes nothing.
    switch (pressure_unit_param)
    {
      case INDEX_PSI:
        mTextViewBtn_psi.setBackgroundResource(R.color.btn_pressed_bg_color);
        mTextViewBtn_psi.setTextColor(ContextCompat.getColor(this, R.color.app_bg_color));
        mTextViewBtn_bar.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_bar.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_kpa.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_kpa.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_kgcm2.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_kgcm2.setTextColor(ContextCompat.getColor(this, R.color.light_gray));

        pressure_unit_selected = App.PRESSURE_UNIT_PSI;
        break;
      case INDEX_BAR:
        mTextViewBtn_psi.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_psi.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_bar.setBackgroundResource(R.color.btn_pressed_bg_color);
        mTextViewBtn_bar.setTextColor(ContextCompat.getColor(this, R.color.app_bg_color));
        mTextViewBtn_kpa.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_kpa.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_kgcm2.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_kgcm2.setTextColor(ContextCompat.getColor(this, R.color.light_gray));

        pressure_unit_selected = App.PRESSURE_UNIT_BAR;
        break;
      case INDEX_KPA:
        mTextViewBtn_psi.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_psi.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_bar.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_bar.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_kpa.setBackgroundResource(R.color.btn_pressed_bg_color);
        mTextViewBtn_kpa.setTextColor(ContextCompat.getColor(this, R.color.app_bg_color));
        mTextViewBtn_kgcm2.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_kgcm2.setTextColor(ContextCompat.getColor(this, R.color.light_gray));

        pressure_unit_selected = App.PRESSURE_UNIT_KPA;
        break;
      case INDEX_KGCM2:
        mTextViewBtn_psi.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_psi.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_bar.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_bar.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_kpa.setBackgroundResource(R.color.btn_normal_bg_color);
        mTextViewBtn_kpa.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
        mTextViewBtn_kgcm2.setBackgroundResource(R.color.btn_pressed_bg_color);
        mTextViewBtn_kgcm2.setTextColor(ContextCompat.getColor(this, R.color.app_bg_color));

        pressure_unit_selected = App.PRESSURE_UNIT_KGCM2;
        break;
    }
  }

  /**
   * @param isC true if want ℃，or choose ℉
   */
  private void setTempUnitC_UI(boolean isC)
  {
    // Swaps the pressed and normal colors between the two buttons and records the matching App
    // constant, which save writes into the profile.
    if(isC) {
      temperature_unit_selected = App.TEMPERATURE_UNIT_C;
      mTextViewBtn_C.setBackgroundResource(R.color.btn_pressed_bg_color);
      mTextViewBtn_C.setTextColor(ContextCompat.getColor(this, R.color.app_bg_color));
      mTextViewBtn_F.setBackgroundResource(R.color.btn_normal_bg_color);
      mTextViewBtn_F.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
    } else {
      temperature_unit_selected = App.TEMPERATURE_UNIT_F;
      mTextViewBtn_C.setBackgroundResource(R.color.btn_normal_bg_color);
      mTextViewBtn_C.setTextColor(ContextCompat.getColor(this, R.color.light_gray));
      mTextViewBtn_F.setBackgroundResource(R.color.btn_pressed_bg_color);
      mTextViewBtn_F.setTextColor(ContextCompat.getColor(this, R.color.app_bg_color));
    }
  }

  /**
   * 初始化Activity, 设置ActiionBar自定义的层
   */
  private void init()
  {
    // The custom title is built first; its back arrow is routed to onClick like the other
    // controls.
    setUpActionBar();

    mEditText_vehicle_name = findViewById(R.id.editText_vehicle_name);
    // Each vehicle icon and unit label sends its clicks to this activity's onClick, which maps the
    // view id to a type or unit.
    mImgViewBtn_vehicle_4_wheels = findViewById(R.id.imgView_4_wheels);
    mImgViewBtn_vehicle_4_wheels.setClickable(true);
    mImgViewBtn_vehicle_4_wheels.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_2_wheels_bicycle = findViewById(R.id.imgView_2_wheels_bicycle);
    mImgViewBtn_vehicle_2_wheels_bicycle.setClickable(true);
    mImgViewBtn_vehicle_2_wheels_bicycle.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_2_wheels_moto = findViewById(R.id.imgView_2_wheels_moto);
    mImgViewBtn_vehicle_2_wheels_moto.setClickable(true);
    mImgViewBtn_vehicle_2_wheels_moto.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_3_wheels_a = findViewById(R.id.imgView_3_wheels_a);
    mImgViewBtn_vehicle_3_wheels_a.setClickable(true);
    mImgViewBtn_vehicle_3_wheels_a.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_3_wheels_v = findViewById(R.id.imgView_3_wheels_v);
    mImgViewBtn_vehicle_3_wheels_v.setClickable(true);
    mImgViewBtn_vehicle_3_wheels_v.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_6_wheels = findViewById(R.id.imgView_6_wheels);
    mImgViewBtn_vehicle_6_wheels.setClickable(true);
    mImgViewBtn_vehicle_6_wheels.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_2_wheels_trailer = findViewById(R.id.imgView_2_wheels_trailer);
    mImgViewBtn_vehicle_2_wheels_trailer.setClickable(true);
    mImgViewBtn_vehicle_2_wheels_trailer.setOnClickListener(SettingActivity.this);
    mImgViewBtn_vehicle_4_wheels_trailer = findViewById(R.id.imgView_4_wheels_trailer);
    mImgViewBtn_vehicle_4_wheels_trailer.setClickable(true);
    mImgViewBtn_vehicle_4_wheels_trailer.setOnClickListener(SettingActivity.this);

    mTextViewBtn_psi = findViewById(R.id.textViewBtn_psi);
    mTextViewBtn_psi.setClickable(true);
    mTextViewBtn_psi.setOnClickListener(SettingActivity.this);
    mTextViewBtn_bar = findViewById(R.id.textViewBtn_bar);
    mTextViewBtn_bar.setClickable(true);
    mTextViewBtn_bar.setOnClickListener(SettingActivity.this);
    mTextViewBtn_kpa = findViewById(R.id.textViewBtn_kpa);
    mTextViewBtn_kpa.setClickable(true);
    mTextViewBtn_kpa.setOnClickListener(SettingActivity.this);
    mTextViewBtn_kgcm2 = findViewById(R.id.textViewBtn_kgcm2);
    mTextViewBtn_kgcm2.setClickable(true);
    mTextViewBtn_kgcm2.setOnClickListener(SettingActivity.this);

    mTextViewBtn_C = findViewById(R.id.textViewBtn_C);
    mTextViewBtn_C.setClickable(true);
    mTextViewBtn_C.setOnClickListener(SettingActivity.this);
    mTextViewBtn_F = findViewById(R.id.textViewBtn_F);
    mTextViewBtn_F.setClickable(true);
    mTextViewBtn_F.setOnClickListener(SettingActivity.this);

    mEditText_tire1 = findViewById(R.id.editText_tire1);
    mEditText_tire2 = findViewById(R.id.editText_tire2);
    mEditText_tire3 = findViewById(R.id.editText_tire3);
    mEditText_tire4 = findViewById(R.id.editText_tire4);
    mEditText_tire5 = findViewById(R.id.editText_tire5);
    mEditText_tire6 = findViewById(R.id.editText_tire6);
    // Each tire box gets its own TextWatcher_decimal, which removes a leading dot and keeps at
    // most one digit after the decimal point.
    mEditText_tire1.addTextChangedListener(new TextWatcher_decimal());
    mEditText_tire2.addTextChangedListener(new TextWatcher_decimal());
    mEditText_tire3.addTextChangedListener(new TextWatcher_decimal());
    mEditText_tire4.addTextChangedListener(new TextWatcher_decimal());
    mEditText_tire5.addTextChangedListener(new TextWatcher_decimal());
    mEditText_tire6.addTextChangedListener(new TextWatcher_decimal());

    mChkBox_audio = findViewById(R.id.chkBox_audio);
    // The listeners are registered before fillTheSettingData runs, so restoring the checkboxes
    // there also sets the warning flags.
    mChkBox_audio.setOnCheckedChangeListener(this);
    mChkBox_vibration = findViewById(R.id.chkBox_vibration);
    mChkBox_vibration.setOnCheckedChangeListener(this);

    mEditText_send_2_mobile_number1 = findViewById(R.id.editText_warning_setting_send_to_num1);
    mEditText_send_2_mobile_number2 = findViewById(R.id.editText_warning_setting_send_to_num2);
    mEditText_email_account = findViewById(R.id.editText_warning_setting_send_email_account);
    mEditText_email_pwd = findViewById(R.id.editText_warning_setting_send_email_pwd);
    mEditText_send_2_email_addr1 = findViewById(R.id.editText_warning_setting_mail_reception1);
    mEditText_send_2_email_addr2 = findViewById(R.id.editText_warning_setting_mail_reception2);

    mImgBtn_delete = findViewById(R.id.imgBtn_delete);
    // Delete clicks also go to onClick, which asks for confirmation first.
    mImgBtn_delete.setOnClickListener(this);

    // A missing extra reads as 0, which matches neither request code. The form then gets no
    // defaults and onBackPressed does nothing.
    requestCode = this.getIntent().getIntExtra(KEY_REQUEST_CODE, 0);
    if(requestCode == REQUEST_CODE_SETTING) {
      fillTheSettingData();
    } else if(requestCode == REQUEST_CODE_ADD_VEHICLE) {
      // 新增车辆时，设定默认值
      setVehicleTypeUI(App.VEHICLE_TYPE_4_WHEELS);
      setPressureUnitUI(INDEX_PSI);
      setTempUnitC_UI(true);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The layout must be set before init, because init looks up every view by id.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    init();
  }

  /**
   * 用自定义的层设置ActionBar
   */
  private void setUpActionBar()
  {
    // The title view is built and its children are looked up directly. Without an action bar it is
    // still set up but never shown.
    AppTitleLayout mAppTitleLayout = new AppTitleLayout(this, null);
    ActionBar actionBar = getActionBar();
    if(actionBar != null) {
      actionBar.setHomeButtonEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(mAppTitleLayout);
    }
    TextView mTextView_app_title = mAppTitleLayout.findViewById(R.id.textView_app_title);
    mTextView_app_title.setText(R.string.action_settings);

    ImageButton mImgBtn_app_title_back = mAppTitleLayout.findViewById(R.id.imgBtn_app_back);
    mImgBtn_app_title_back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_back));
    // The back arrow is handled by onClick, which calls onBackPressed, so it saves or asks exactly
    // like the system back key.
    mImgBtn_app_title_back.setOnClickListener(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * 更新车辆信息
   */
  private void updateVehicleInfo2Db()
  {
    // In edit mode an empty name shows a toast and moves focus to the name box. Nothing is saved
    // and the screen stays open.
    vehicle_name = mEditText_vehicle_name.getText().toString().trim();
    if( vehicle_name.length() < 1 ) {
      Toast.makeText(this, "The vehicle name is required", Toast.LENGTH_LONG).show();
      mEditText_vehicle_name.requestFocus();
    } else {
      // Tire texts are not trimmed. Boxes disabled by enableTireInput were emptied and are saved
      // as "".
      goal_pressure_tire1 = mEditText_tire1.getText().toString();
      goal_pressure_tire2 = mEditText_tire2.getText().toString();
      goal_pressure_tire3 = mEditText_tire3.getText().toString();
      goal_pressure_tire4 = mEditText_tire4.getText().toString();
      goal_pressure_tire5 = mEditText_tire5.getText().toString();
      goal_pressure_tire6 = mEditText_tire6.getText().toString();

      mobile_number1     = mEditText_send_2_mobile_number1.getText().toString();
      mobile_number2     = mEditText_send_2_mobile_number2.getText().toString();
      email_account = mEditText_email_account.getText().toString();
      email_pwd = mEditText_email_pwd.getText().toString();
      mailbox_addr1 = mEditText_send_2_email_addr1.getText().toString();
      mailbox_addr2 = mEditText_send_2_email_addr2.getText().toString();

      // The edits go into the shared App.gCurrent_vehicle_info object itself, which is then passed
      // to the update.
      App.gCurrent_vehicle_info.setVehicle_name(vehicle_name);
      App.gCurrent_vehicle_info.setVehicle_type(vehicle_type_selected);
      App.gCurrent_vehicle_info.setPressure_unit(pressure_unit_selected);
      App.gCurrent_vehicle_info.setTemperature_unit(temperature_unit_selected);

      // A trailing dot is cut, so "32." is stored as "32". An empty box stores "" so an earlier
      // target is cleared, whereas add leaves that field unset.
      if( goal_pressure_tire1.length() > 0 ) {
        if( goal_pressure_tire1.endsWith(".") ) {
          goal_pressure_tire1 = goal_pressure_tire1.substring(0, goal_pressure_tire1.length() - 1);
        }
        App.gCurrent_vehicle_info.setGoal_pressure_tire_1(goal_pressure_tire1);
      } else {
        App.gCurrent_vehicle_info.setGoal_pressure_tire_1("");
      }

      if( goal_pressure_tire2.length() > 0 ) {
        if( goal_pressure_tire2.endsWith(".") ) {
          goal_pressure_tire2 = goal_pressure_tire2.substring(0, goal_pressure_tire2.length() - 1);
        }
        App.gCurrent_vehicle_info.setGoal_pressure_tire_2(goal_pressure_tire2);
      } else {
        App.gCurrent_vehicle_info.setGoal_pressure_tire_2("");
      }

      if( goal_pressure_tire3.length() > 0 ) {
        if( goal_pressure_tire3.endsWith(".") ) {
          goal_pressure_tire3 = goal_pressure_tire3.substring(0, goal_pressure_tire3.length() - 1);
        }
        App.gCurrent_vehicle_info.setGoal_pressure_tire_3(goal_pressure_tire3);
      } else {
        App.gCurrent_vehicle_info.setGoal_pressure_tire_3("");
      }

      if( goal_pressure_tire4.length() > 0 ) {
        if( goal_pressure_tire4.endsWith(".") ) {
          goal_pressure_tire4 = goal_pressure_tire4.substring(0, goal_pressure_tire4.length() - 1);
        }
        App.gCurrent_vehicle_info.setGoal_pressure_tire_4(goal_pressure_tire4);
      } else {
        App.gCurrent_vehicle_info.setGoal_pressure_tire_4("");
      }

      if( goal_pressure_tire5.length() > 0 ) {
        if( goal_pressure_tire5.endsWith(".") ) {
          goal_pressure_tire5 = goal_pressure_tire5.substring(0, goal_pressure_tire5.length() - 1);
        }
        App.gCurrent_vehicle_info.setGoal_pressure_tire_5(goal_pressure_tire5);
      } else {
        App.gCurrent_vehicle_info.setGoal_pressure_tire_5("");
      }

      if( goal_pressure_tire6.length() > 0 ) {
        if( goal_pressure_tire6.endsWith(".") ) {
          goal_pressure_tire6 = goal_pressure_tire6.substring(0, goal_pressure_tire6.length() - 1);
        }
        App.gCurrent_vehicle_info.setGoal_pressure_tire_6(goal_pressure_tire6);
      } else {
        App.gCurrent_vehicle_info.setGoal_pressure_tire_6("");
      }

      // The flags are stored as 1 or 0, the same encoding fillTheSettingData reads back.
      if( warning_audio ) {
        App.gCurrent_vehicle_info.setWarning_audio(1);
      } else {
        App.gCurrent_vehicle_info.setWarning_audio(0);
      }

      if( warning_vibration ) {
        App.gCurrent_vehicle_info.setWarning_vibration(1);
      } else {
        App.gCurrent_vehicle_info.setWarning_vibration(0);
      }

      // Empty contact fields are written as "" so a cleared entry replaces the stored one.
      if( mobile_number1.length() > 0 ) {
        App.gCurrent_vehicle_info.setMobile_number_1(mobile_number1);
      } else {
        App.gCurrent_vehicle_info.setMobile_number_1("");
      }

      if( mobile_number2.length() > 0 ) {
        App.gCurrent_vehicle_info.setMobile_number_2(mobile_number2);
      } else {
        App.gCurrent_vehicle_info.setMobile_number_2("");
      }

      if( email_account.length() > 0 ) {
        App.gCurrent_vehicle_info.setMailbox_account(email_account);
      } else {
        App.gCurrent_vehicle_info.setMailbox_account("");
      }

      if( email_pwd.length() > 0 ) {
        App.gCurrent_vehicle_info.setMailbox_pwd(email_pwd);
      } else {
        App.gCurrent_vehicle_info.setMailbox_pwd("");
      }

      if( mailbox_addr1.length() > 0 ) {
        App.gCurrent_vehicle_info.setMailbox_addr_1(mailbox_addr1);
      } else {
        App.gCurrent_vehicle_info.setMailbox_addr_1("");
      }

      if( mailbox_addr2.length() > 0 ) {
        App.gCurrent_vehicle_info.setMailbox_addr_2(mailbox_addr2);
      } else {
        App.gCurrent_vehicle_info.setMailbox_addr_2("");
      }

      // DB_OPERATION_OKAY reloads the shared list and closes with RESULT_CODE_OKAY_MOD_VEHICLE.
      // DB_DUPLICATE_VEHICLE_NAME keeps the screen open with the name selected for retyping. Any other return value leaves the
      // screen open with no message.
      int	intResult = App.gDbOperator.updateVehicleInfo(App.gCurrent_vehicle_info);
      switch (intResult)
      {
        case DatabaseOperator.DB_OPERATION_OKAY:
          App.refresh_gArrayList_vehicle_info();
          setResult(RESULT_CODE_OKAY_MOD_VEHICLE);
          finish();
          break;
        case DatabaseOperator.DB_DUPLICATE_VEHICLE_NAME:
          Toast.makeText(this, getString(R.string.toast_duplicate_vehicle_name), Toast.LENGTH_LONG).show();

          mEditText_vehicle_name.setSelectAllOnFocus(true);
          mEditText_vehicle_name.selectAll();
          break;
      }
    }
  }

  /**
   * 询问是否保存对车辆信息的修改
   */
  private void updateVehicleInfo()
  {
    // The dialog has three buttons: cancel stays on the form, yes tries to save, and no discards
    // the edits and closes with RESULT_CODE_CANCEL_MOD_VEHICLE.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setCancelable(false);
    builder.setTitle(R.string.setting_dialog_title_info);
    builder.setMessage(R.string.setting_dialog_update_text);

    builder.setNeutralButton(R.string.setting_dialog_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
    });

    builder.setPositiveButton(R.string.setting_dialog_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          // If the save does not succeed, the dialog is already gone and the form stays open for
          // another try.
          updateVehicleInfo2Db();
        }
    });

    builder.setNegativeButton(R.string.setting_dialog_no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          SettingActivity.this.setResult(RESULT_CODE_CANCEL_MOD_VEHICLE);
          finish();
        }
    });

    builder.create().show();
  }

  /**
   * 添加新的车辆Profile到数据库中
   */
  private void addVehicleInfo2Db()
  {
    // Unlike edit mode, an empty name asks whether to give up. Yes closes with
    // RESULT_CODE_CANCEL_ADD_VEHICLE, and no returns to the form.
    vehicle_name = mEditText_vehicle_name.getText().toString().trim();
    if( vehicle_name.length() < 1 ) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setCancelable(false);
      builder.setTitle(R.string.setting_dialog_title_err);
      builder.setMessage(R.string.setting_dialog_vehicle_empty_text);

      builder.setPositiveButton(R.string.setting_dialog_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            SettingActivity.this.setResult(RESULT_CODE_CANCEL_ADD_VEHICLE);
            finish();
          }
      });

      builder.setNegativeButton(R.string.setting_dialog_no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
      });

      builder.create().show();
    } else {
      goal_pressure_tire1 = mEditText_tire1.getText().toString();
      goal_pressure_tire2 = mEditText_tire2.getText().toString();
      goal_pressure_tire3 = mEditText_tire3.getText().toString();
      goal_pressure_tire4 = mEditText_tire4.getText().toString();
      goal_pressure_tire5 = mEditText_tire5.getText().toString();
      goal_pressure_tire6 = mEditText_tire6.getText().toString();

      mobile_number1     = mEditText_send_2_mobile_number1.getText().toString();
      mobile_number2     = mEditText_send_2_mobile_number2.getText().toString();
      email_account = mEditText_email_account.getText().toString();
      email_pwd = mEditText_email_pwd.getText().toString();
      mailbox_addr1 = mEditText_send_2_email_addr1.getText().toString();
      mailbox_addr2 = mEditText_send_2_email_addr2.getText().toString();

      // Created on the first attempt that has a name and reused after that; only the fields set
      // below change on each attempt.
      if( mVehicleInfo == null ) mVehicleInfo = new VehicleInfo();
      mVehicleInfo.setVehicle_name(vehicle_name);
      mVehicleInfo.setVehicle_type(vehicle_type_selected);
      mVehicleInfo.setPressure_unit(pressure_unit_selected);
      mVehicleInfo.setTemperature_unit(temperature_unit_selected);

      // Empty tire boxes are skipped, so those fields keep whatever the VehicleInfo object already
      // holds. A trailing dot is cut as in edit mode: "28." becomes "28".
      if( goal_pressure_tire1.length() > 0 ) {
        if( goal_pressure_tire1.endsWith(".") ) {
          goal_pressure_tire1 = goal_pressure_tire1.substring(0, goal_pressure_tire1.length() - 1);
        }
        mVehicleInfo.setGoal_pressure_tire_1(goal_pressure_tire1);
      }
      if( goal_pressure_tire2.length() > 0 ) {
        if( goal_pressure_tire2.endsWith(".") ) {
          goal_pressure_tire2 = goal_pressure_tire2.substring(0, goal_pressure_tire2.length() - 1);
        }
        mVehicleInfo.setGoal_pressure_tire_2(goal_pressure_tire2);
      }
      if( goal_pressure_tire3.length() > 0 ) {
        if( goal_pressure_tire3.endsWith(".") ) {
          goal_pressure_tire3 = goal_pressure_tire3.substring(0, goal_pressure_tire3.length() - 1);
        }
        mVehicleInfo.setGoal_pressure_tire_3(goal_pressure_tire3);
      }
      if( goal_pressure_tire4.length() > 0 ) {
        if( goal_pressure_tire4.endsWith(".") ) {
          goal_pressure_tire4 = goal_pressure_tire4.substring(0, goal_pressure_tire4.length() - 1);
        }
        mVehicleInfo.setGoal_pressure_tire_4(goal_pressure_tire4);
      }
      if( goal_pressure_tire5.length() > 0 ) {
        if( goal_pressure_tire5.endsWith(".") ) {
          goal_pressure_tire5 = goal_pressure_tire5.substring(0, goal_pressure_tire5.length() - 1);
        }
        mVehicleInfo.setGoal_pressure_tire_5(goal_pressure_tire5);
      }
      if( goal_pressure_tire6.length() > 0 ) {
        if( goal_pressure_tire6.endsWith(".") ) {
          goal_pressure_tire6 = goal_pressure_tire6.substring(0, goal_pressure_tire6.length() - 1);
        }
        mVehicleInfo.setGoal_pressure_tire_6(goal_pressure_tire6);
      }

      if( warning_audio ) {
        mVehicleInfo.setWarning_audio(1);
      } else {
        mVehicleInfo.setWarning_audio(0);
      }

      if( warning_vibration ) {
        mVehicleInfo.setWarning_vibration(1);
      } else {
        mVehicleInfo.setWarning_vibration(0);
      }

      // Empty contact fields are likewise left unset rather than written as "".
      if( mobile_number1.length() > 0 ) {
        mVehicleInfo.setMobile_number_1(mobile_number1);
      }

      if( mobile_number2.length() > 0 ) {
        mVehicleInfo.setMobile_number_2(mobile_number2);
      }

      if( email_account.length() > 0 ) {
        mVehicleInfo.setMailbox_account(email_account);
      }

      if( email_pwd.length() > 0 ) {
        mVehicleInfo.setMailbox_pwd(email_pwd);
      }

      if( mailbox_addr1.length() > 0 ) {
        mVehicleInfo.setMailbox_addr_1(mailbox_addr1);
      }

      if( mailbox_addr2.length() > 0 ) {
        mVehicleInfo.setMailbox_addr_2(mailbox_addr2);
      }

      // insert detail data into database
      boolean success = App.gDbOperator.insertVehicleInfo2Db(mVehicleInfo);
      // On a false return nothing is shown and the form stays open; only success refreshes the
      // list and closes.
      if(success) {
        // 先刷新ArrayList<VehicleInfo>
        App.refresh_gArrayList_vehicle_info();

        // 在ArrayList<VehicleInfo>中根据vehicle_name去寻现有的这一项，并把它当前的选择车辆
        for(VehicleInfo mVehicle_2 : App.gArraylist_vehicle_info) {
          // The new profile is found again in the refreshed list by name, ignoring case, and made
          // current. If no entry matches, App.gCurrent_vehicle_info keeps its earlier value.
          if( mVehicleInfo.getVehicle_name().equalsIgnoreCase(mVehicle_2.getVehicle_name()) ) {
            App.gCurrent_vehicle_info = mVehicle_2;
            break;
          }
        }

        setResult(RESULT_CODE_OKAY_ADD_VEHICLE);
        finish();
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    // super.onBackPressed is never called, so the back key does not close the screen by itself;
    // the save path of each mode decides whether finish runs.
    if(requestCode == REQUEST_CODE_SETTING) {
      updateVehicleInfo();
    } else if(requestCode == REQUEST_CODE_ADD_VEHICLE) {
      addVehicleInfo2Db();
    }
  }

  @Override
  public void onClick(View v)
  {
    // The vehicle types passed here must match the cases in setVehicleTypeUI and
    // enableTireInput.
    switch (v.getId())
    {
      case R.id.imgBtn_app_back:
        onBackPressed();
        break;

      case R.id.imgBtn_delete:
        showDialog_deleteVehicle();
        break;

      case R.id.imgView_2_wheels_bicycle:
        setVehicleTypeUI(App.VEHICLE_TYPE_2_WHEELS_BICYCLE);
        break;
      case R.id.imgView_2_wheels_moto:
        setVehicleTypeUI(App.VEHICLE_TYPE_2_WHEELS_MOTO);
        break;
      case R.id.imgView_2_wheels_trailer:
        setVehicleTypeUI(App.VEHICLE_TYPE_2_WHEELS_TRAILER);
        break;
      case R.id.imgView_3_wheels_a:
        setVehicleTypeUI(App.VEHICLE_TYPE_3_WHEELS_A);
        break;
      case R.id.imgView_3_wheels_v:
        setVehicleTypeUI(App.VEHICLE_TYPE_3_WHEELS_V);
        break;
      case R.id.imgView_4_wheels:
        setVehicleTypeUI(App.VEHICLE_TYPE_4_WHEELS);
        break;
      case R.id.imgView_4_wheels_trailer:
        setVehicleTypeUI(App.VEHICLE_TYPE_4_WHEELS_TRAILER);
        break;
      case R.id.imgView_6_wheels:
        setVehicleTypeUI(App.VEHICLE_TYPE_6_WHEELS);
        break;

      case R.id.textViewBtn_psi:        // PSI
        setPressureUnitUI(INDEX_PSI);
        break;
      case R.id.textViewBtn_bar:        // Bar
        setPressureUnitUI(INDEX_BAR);
        break;
      case R.id.textViewBtn_kpa:        // kpa
        setPressureUnitUI(INDEX_KPA);
        break;
      case R.id.textViewBtn_kgcm2:      // kg/c㎡
        setPressureUnitUI(INDEX_KGCM2);
        break;

      case R.id.textViewBtn_C:
        setTempUnitC_UI(true);
        break;
      case R.id.textViewBtn_F:
        setTempUnitC_UI(false);
        break;

      default:        // NOP
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // Keeps the two flags in step with the boxes; the save methods read the flags, not the boxes.
    switch (buttonView.getId())
    {
      case R.id.chkBox_audio:         // warning audio ON/OFF
        warning_audio = isChecked;
        break;
      case R.id.chkBox_vibration:     // warning vibration ON/OFF
        warning_vibration = isChecked;
        break;
    }
  }

  /**
   * Attached to each tire box. Every delete on the Editable fires this watcher again, so overlong
   * input is trimmed one character per pass until it fits.
   */
  private class TextWatcher_decimal implements TextWatcher
  {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){}

    @Override
    public void afterTextChanged(Editable s)
    {
      String temp = s.toString();

      // A leading dot is removed, so ".5" becomes "5".
      if( temp.startsWith(".") ) {
        s.delete(0, 1);
      }

      // posDot is taken from the text before the delete above. When the text started with a dot it
      // is 0, and this check is skipped on this pass.
      int posDot = temp.indexOf(".");
      if( posDot > 0 ) {
        // Counts the digits after the dot: for "12.34" it is 5 - 2 - 1 = 2, so the character at
        // index 4 is deleted, leaving "12.3". For "12.3" the count is 1 and the text stays.
        if( (temp.length() - posDot - 1) > 1 ) {
          s.delete(posDot + 2, posDot + 3);
        }
      }
    }
  }
}
