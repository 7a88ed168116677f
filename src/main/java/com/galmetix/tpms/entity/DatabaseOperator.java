/*
 * Keeps vehicles in one SQLite table, vehicle_info, with an autoincrement id and a column per
 * VehicleInfo field, and converts rows to VehicleInfo objects and back. connect2Db must run before
 * any other method, since every query and write goes through the writable database it stores in
 * mDatabase. Full inserts and updates write every field through toContentValues, and they are
 * refused when another row already has the same name ignoring case. updateSentDate and
 * updateVehicleMac write only their own columns. A change of schema version drops the table and
 * creates it empty, so stored vehicles are lost.
 */
package com.galmetix.tpms.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmetix.tpms.global.App;
import com.galmetix.tpms.util.DataOperator_TPMS;

import java.util.ArrayList;

/**
 * The vehicle database: one table of vehicles whose column names are the VehicleInfo key constants.
 */
public class DatabaseOperator extends SQLiteOpenHelper {

	/**
	 * Results of updateVehicleInfo, the codes SettingActivity switches on.
	 */
	public static final int DB_OPERATION_OKAY = 10100;
	/**
	 * Returned when another row, not the one being updated, already holds the name; otherwise
	 * updateVehicleInfo returns DB_OPERATION_OKAY.
	 */
	public static final int DB_DUPLICATE_VEHICLE_NAME = 10103;

	private static final String TABLE_VEHICLE_INFO = "vehicle_info";
	/**
	 * Selection for one row by id; the id is bound as a string argument to the single placeholder.
	 */
	private static final String WHERE_ID = VehicleInfo.ID + "=?";

	/**
	 * Null until connect2Db runs, and every read and write requires it.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * name, factory and version go straight to SQLiteOpenHelper, which calls onCreate or onUpgrade
	 * when the database is first opened or its version has changed.
	 */
	public DatabaseOperator(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names are the VehicleInfo key constants, the same keys the cursor reads and
		// toContentValues writes, so a column added here must be added in both of those places
		// too.
		db.execSQL("CREATE TABLE " + TABLE_VEHICLE_INFO + " ("
				+ VehicleInfo.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ VehicleInfo.VEHICLE_NAME + " TEXT, "
				+ VehicleInfo.VEHICLE_TYPE + " INTEGER, "
				+ VehicleInfo.PRESSURE_UNIT + " TEXT, "
				+ VehicleInfo.TEMPERATURE_UNIT + " TEXT, "
				+ VehicleInfo.GOAL_PRESSURE_TIRE_1 + " TEXT, "
				+ VehicleInfo.GOAL_PRESSURE_TIRE_2 + " TEXT, "
				+ VehicleInfo.GOAL_PRESSURE_TIRE_3 + " TEXT, "
				+ VehicleInfo.GOAL_PRESSURE_TIRE_4 + " TEXT, "
				+ VehicleInfo.GOAL_PRESSURE_TIRE_5 + " TEXT, "
				+ VehicleInfo.GOAL_PRESSURE_TIRE_6 + " TEXT, "
				+ VehicleInfo.WARNING_AUDIO + " INTEGER, "
				+ VehicleInfo.WARNING_VIBRATION + " INTEGER, "
				+ VehicleInfo.MOBILE_NUMBER_1 + " TEXT, "
				+ VehicleInfo.MOBILE_NUMBER_2 + " TEXT, "
				+ VehicleInfo.MAILBOX_ACCOUNT + " TEXT, "
				+ VehicleInfo.MAILBOX_PWD + " TEXT, "
				+ VehicleInfo.MAILBOX_ADDR_1 + " TEXT, "
				+ VehicleInfo.MAILBOX_ADDR_2 + " TEXT, "
				+ VehicleInfo.VEHICLE_MAC_1 + " TEXT, "
				+ VehicleInfo.VEHICLE_MAC_2 + " TEXT, "
				+ VehicleInfo.VEHICLE_MAC_3 + " TEXT, "
				+ VehicleInfo.VEHICLE_MAC_4 + " TEXT, "
				+ VehicleInfo.VEHICLE_MAC_5 + " TEXT, "
				+ VehicleInfo.VEHICLE_MAC_6 + " TEXT, "
				+ VehicleInfo.SMS_WARNING_SENT_DATE + " TEXT, "
				+ VehicleInfo.EMAIL_WARNING_SENT_DATE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Existing rows are discarded rather than migrated, and the table is rebuilt by the same
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLE_INFO);
		onCreate(db);
	}

	public void connect2Db() {
		// Opens the database that all other methods use, creating or upgrading it when needed.
		mDatabase = getWritableDatabase();
	}

	/**
	 * Every vehicle, in id order.
	 */
	public ArrayList<VehicleInfo> getAllVehicleInfoFromDb() {
		ArrayList<VehicleInfo> list = new ArrayList<VehicleInfo>();
		// Null columns and selection read every column of every row. Ordering by id puts the most
		// recently inserted row last, since autoincrement ids only grow.
		Cursor c = mDatabase.query(TABLE_VEHICLE_INFO, null, null, null, null, null, VehicleInfo.ID);
		try {
			while (c.moveToNext()) {
				VehicleInfo v = new VehicleInfo();
				// getColumnIndexOrThrow throws if a column named here is missing from the table.
				v.setId(c.getInt(c.getColumnIndexOrThrow(VehicleInfo.ID)));
				v.setVehicle_name(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_NAME)));
				v.setVehicle_type(c.getInt(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_TYPE)));
				v.setPressure_unit(c.getString(c.getColumnIndexOrThrow(VehicleInfo.PRESSURE_UNIT)));
				v.setTemperature_unit(c.getString(c.getColumnIndexOrThrow(VehicleInfo.TEMPERATURE_UNIT)));
				v.setGoal_pressure_tire_1(c.getString(c.getColumnIndexOrThrow(VehicleInfo.GOAL_PRESSURE_TIRE_1)));
				v.setGoal_pressure_tire_2(c.getString(c.getColumnIndexOrThrow(VehicleInfo.GOAL_PRESSURE_TIRE_2)));
				v.setGoal_pressure_tire_3(c.getString(c.getColumnIndexOrThrow(VehicleInfo.GOAL_PRESSURE_TIRE_3)));
				v.setGoal_pressure_tire_4(c.getString(c.getColumnIndexOrThrow(VehicleInfo.GOAL_PRESSURE_TIRE_4)));
				v.setGoal_pressure_tire_5(c.getString(c.getColumnIndexOrThrow(VehicleInfo.GOAL_PRESSURE_TIRE_5)));
				v.setGoal_pressure_tire_6(c.getString(c.getColumnIndexOrThrow(VehicleInfo.GOAL_PRESSURE_TIRE_6)));
				v.setWarning_audio(c.getInt(c.getColumnIndexOrThrow(VehicleInfo.WARNING_AUDIO)));
				v.setWarning_vibration(c.getInt(c.getColumnIndexOrThrow(VehicleInfo.WARNING_VIBRATION)));
				v.setMobile_number_1(c.getString(c.getColumnIndexOrThrow(VehicleInfo.MOBILE_NUMBER_1)));
				v.setMobile_number_2(c.getString(c.getColumnIndexOrThrow(VehicleInfo.MOBILE_NUMBER_2)));
				v.setMailbox_account(c.getString(c.getColumnIndexOrThrow(VehicleInfo.MAILBOX_ACCOUNT)));
				v.setMailbox_pwd(c.getString(c.getColumnIndexOrThrow(VehicleInfo.MAILBOX_PWD)));
				v.setMailbox_addr_1(c.getString(c.getColumnIndexOrThrow(VehicleInfo.MAILBOX_ADDR_1)));
				v.setMailbox_addr_2(c.getString(c.getColumnIndexOrThrow(VehicleInfo.MAILBOX_ADDR_2)));
				v.setVehicle_mac_1(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_MAC_1)));
				v.setVehicle_mac_2(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_MAC_2)));
				v.setVehicle_mac_3(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_MAC_3)));
				v.setVehicle_mac_4(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_MAC_4)));
				v.setVehicle_mac_5(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_MAC_5)));
				v.setVehicle_mac_6(c.getString(c.getColumnIndexOrThrow(VehicleInfo.VEHICLE_MAC_6)));
				v.setSms_warning_sent_date(c.getString(c.getColumnIndexOrThrow(VehicleInfo.SMS_WARNING_SENT_DATE)));
				v.setEmail_warning_sent_date(c.getString(c.getColumnIndexOrThrow(VehicleInfo.EMAIL_WARNING_SENT_DATE)));
				list.add(v);
			}
		} finally {
			// Closed in finally so the cursor is released even when a column lookup throws.
			c.close();
		}
		return list;
	}

	/**
	 * Returns false when the row was not added, also when another vehicle already has the name.
	 */
	public boolean insertVehicleInfo2Db(VehicleInfo vehicle) {
		// -1 excludes no row, as autoincrement ids start at 1, so any existing vehicle with the
		// name, in any case, blocks the insert.
		if (isVehicleNameTaken(vehicle.getVehicle_name(), -1))
			return false;
		// SQLiteDatabase.insert returns -1 on failure. toContentValues leaves out the id, so the
		// database assigns it and the object's own id is not updated.
		return mDatabase.insert(TABLE_VEHICLE_INFO, null, toContentValues(vehicle)) != -1;
	}

	/**
	 * Saves every field of the vehicle into its row, unless another vehicle already has its name.
	 */
	public int updateVehicleInfo(VehicleInfo vehicle) {
		// The vehicle's own row is excluded. Renaming vehicle 3 from Car to car passes, but the
		// same rename is refused if vehicle 5 is called CAR.
		if (isVehicleNameTaken(vehicle.getVehicle_name(), vehicle.getId()))
			return DB_DUPLICATE_VEHICLE_NAME;
		// Every field except the id is overwritten. The count of changed rows is not read, so an
		// id with no row still returns DB_OPERATION_OKAY.
		mDatabase.update(TABLE_VEHICLE_INFO, toContentValues(vehicle), WHERE_ID,
				new String[]{String.valueOf(vehicle.getId())});
		return DB_OPERATION_OKAY;
	}

	public boolean deleteVehicleInfo(int id) {
		// True only when a row with that id existed and was removed.
		return mDatabase.delete(TABLE_VEHICLE_INFO, WHERE_ID, new String[]{String.valueOf(id)}) > 0;
	}

	/**
	 * Today becomes the vehicle's SMS and e-mail sent date, on the object and in its row.
	 */
	public void updateSentDate(VehicleInfo vehicle) {
		// One date string is read once and used for the object and the row, so both hold the same
		// day even if midnight passes during the call.
		String today = DataOperator_TPMS.getCurrentDate();
		vehicle.setSms_warning_sent_date(today);
		vehicle.setEmail_warning_sent_date(today);
		ContentValues values = new ContentValues();
		values.put(VehicleInfo.SMS_WARNING_SENT_DATE, today);
		values.put(VehicleInfo.EMAIL_WARNING_SENT_DATE, today);
		mDatabase.update(TABLE_VEHICLE_INFO, values, WHERE_ID, new String[]{String.valueOf(vehicle.getId())});
	}

	/**
	 * Stores the current vehicle's sensor address of one slot (1 to 6) into row id.
	 */
	public void updateVehicleMac(int id, int slot) {
		// The address is read from App.gCurrent_vehicle_info while the row written is id, so the
		// two only agree when id is that vehicle's id.
		VehicleInfo current = App.gCurrent_vehicle_info;
		ContentValues values = new ContentValues();
		switch (slot) {
			case 1:
				values.put(VehicleInfo.VEHICLE_MAC_1, current.getVehicle_mac_1());
				break;
			case 2:
				values.put(VehicleInfo.VEHICLE_MAC_2, current.getVehicle_mac_2());
				break;
			case 3:
				values.put(VehicleInfo.VEHICLE_MAC_3, current.getVehicle_mac_3());
				break;
			case 4:
				values.put(VehicleInfo.VEHICLE_MAC_4, current.getVehicle_mac_4());
				break;
			case 5:
				values.put(VehicleInfo.VEHICLE_MAC_5, current.getVehicle_mac_5());
				break;
			case 6:
				values.put(VehicleInfo.VEHICLE_MAC_6, current.getVehicle_mac_6());
				break;
			default:
				// A slot outside 1 to 6 writes nothing.
				return;
		}
		// Only that slot's column changes; the other five addresses in the row stay as stored.
		mDatabase.update(TABLE_VEHICLE_INFO, values, WHERE_ID, new String[]{String.valueOf(id)});
	}

	/**
	 * Names are compared ignoring case, as every screen compares them.
	 */
	private boolean isVehicleNameTaken(String name, int exceptId) {
		// Reads the whole table on each check, so the cost grows with the number of vehicles.
		for (VehicleInfo vehicle : getAllVehicleInfoFromDb()) {
			if (vehicle.getId() != exceptId && vehicle.getVehicle_name().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * Builds the values for insert and full update. The id is left out, so it is never written.
	 * Every other field is put even when null, which stores NULL in that column.
	 */
	private static ContentValues toContentValues(VehicleInfo v) {
		ContentValues values = new ContentValues();
		values.put(VehicleInfo.VEHICLE_NAME, v.getVehicle_name());
		values.put(VehicleInfo.VEHICLE_TYPE, v.getVehicle_type());
		values.put(VehicleInfo.PRESSURE_UNIT, v.getPressure_unit());
		values.put(VehicleInfo.TEMPERATURE_UNIT, v.getTemperature_unit());
		values.put(VehicleInfo.GOAL_PRESSURE_TIRE_1, v.getGoal_pressure_tire_1());
		values.put(VehicleInfo.GOAL_PRESSURE_TIRE_2, v.getGoal_pressure_tire_2());
		values.put(VehicleInfo.GOAL_PRESSURE_TIRE_3, v.getGoal_pressure_tire_3());
		values.put(VehicleInfo.GOAL_PRESSURE_TIRE_4, v.getGoal_pressure_tire_4());
		values.put(VehicleInfo.GOAL_PRESSURE_TIRE_5, v.getGoal_pressure_tire_5());
		values.put(VehicleInfo.GOAL_PRESSURE_TIRE_6, v.getGoal_pressure_tire_6());
		values.put(VehicleInfo.WARNING_AUDIO, v.getWarning_audio());
		values.put(VehicleInfo.WARNING_VIBRATION, v.getWarning_vibration());
		values.put(VehicleInfo.MOBILE_NUMBER_1, v.getMobile_number_1());
		values.put(VehicleInfo.MOBILE_NUMBER_2, v.getMobile_number_2());
		values.put(VehicleInfo.MAILBOX_ACCOUNT, v.getMailbox_account());
		values.put(VehicleInfo.MAILBOX_PWD, v.getMailbox_pwd());
		values.put(VehicleInfo.MAILBOX_ADDR_1, v.getMailbox_addr_1());
		values.put(VehicleInfo.MAILBOX_ADDR_2, v.getMailbox_addr_2());
		values.put(VehicleInfo.VEHICLE_MAC_1, v.getVehicle_mac_1());
		values.put(VehicleInfo.VEHICLE_MAC_2, v.getVehicle_mac_2());
		values.put(VehicleInfo.VEHICLE_MAC_3, v.getVehicle_mac_3());
		values.put(VehicleInfo.VEHICLE_MAC_4, v.getVehicle_mac_4());
		values.put(VehicleInfo.VEHICLE_MAC_5, v.getVehicle_mac_5());
		values.put(VehicleInfo.VEHICLE_MAC_6, v.getVehicle_mac_6());
		values.put(VehicleInfo.SMS_WARNING_SENT_DATE, v.getSms_warning_sent_date());
		values.put(VehicleInfo.EMAIL_WARNING_SENT_DATE, v.getEmail_warning_sent_date());
		return values;
	}
}
