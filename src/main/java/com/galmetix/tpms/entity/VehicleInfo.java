/*
 * Holds the settings of one vehicle as a plain serializable bean. It covers a numeric id, a name
 * and a type, audio and vibration warning settings, pressure and temperature units, a goal
 * pressure for each of six tires, two mobile numbers, mailbox details, six MAC strings, and SMS
 * and email warning sent dates. Getters and setters read and write the fields directly, so the
 * object enforces no rule between them.
 */
package com.galmetix.tpms.entity;

import java.io.Serializable;

public class VehicleInfo implements Serializable {

	/**
	 * Key strings for the fields. Each key's text repeats its field's name except ID, whose text
	 * is "_id" while the field is id.
	 */
	public static final String ID									= "_id";
	public static final String VEHICLE_NAME							= "vehicle_name";
	public static final String VEHICLE_TYPE							= "vehicle_type";

	public static final String WARNING_AUDIO						= "warning_audio";
	public static final String WARNING_VIBRATION					= "warning_vibration";

	public static final String PRESSURE_UNIT						= "pressure_unit";
	public static final String TEMPERATURE_UNIT						= "temperature_unit";

	/**
	 * Six goal pressure keys, one for each tire slot numbered 1 to 6. There is no key or field for
	 * a seventh tire.
	 */
	public static final String GOAL_PRESSURE_TIRE_1					= "goal_pressure_tire_1";
	public static final String GOAL_PRESSURE_TIRE_2					= "goal_pressure_tire_2";
	public static final String GOAL_PRESSURE_TIRE_3					= "goal_pressure_tire_3";
	public static final String GOAL_PRESSURE_TIRE_4					= "goal_pressure_tire_4";
	public static final String GOAL_PRESSURE_TIRE_5					= "goal_pressure_tire_5";
	public static final String GOAL_PRESSURE_TIRE_6					= "goal_pressure_tire_6";

	public static final String MOBILE_NUMBER_1						= "mobile_number_1";
	public static final String MOBILE_NUMBER_2						= "mobile_number_2";
	public static final String MAILBOX_ACCOUNT						= "mailbox_account";
	public static final String MAILBOX_PWD							= "mailbox_pwd";
	public static final String MAILBOX_ADDR_1						= "mailbox_addr_1";
	public static final String MAILBOX_ADDR_2						= "mailbox_addr_2";
	/**
	 * The six MAC keys share only their numeric suffix with the goal pressure keys. Nothing in
	 * this class ties MAC n to goal pressure n.
	 */
	public static final String VEHICLE_MAC_1						= "vehicle_mac_1";
	public static final String VEHICLE_MAC_2						= "vehicle_mac_2";
	public static final String VEHICLE_MAC_3						= "vehicle_mac_3";
	public static final String VEHICLE_MAC_4						= "vehicle_mac_4";
	public static final String VEHICLE_MAC_5						= "vehicle_mac_5";
	public static final String VEHICLE_MAC_6						= "vehicle_mac_6";
	public static final String SMS_WARNING_SENT_DATE				= "sms_warning_sent_date";
	public static final String EMAIL_WARNING_SENT_DATE				= "email_warning_sent_date";

	/**
	 * Fixed stream version. Java serialization rejects a stored instance whose version differs, so
	 * changing this value makes earlier serialized objects unreadable. Adding fields under the
	 * same value leaves those fields null or 0 when old data is read.
	 */
	private static final long serialVersionUID = 4386985799409896013L;

	/**
	 * Until set, int fields default to 0 and String fields to null. A new instance therefore has
	 * id 0, type 0 and both warning settings 0.
	 */
	private int id;
	private String vehicle_name;
	private int vehicle_type;

	/**
	 * Units and goal pressures are kept as text. This class never parses or checks them, so any
	 * numeric conversion, and its failure on empty or malformed text, falls to the reader.
	 */
	private String pressure_unit;
	private String temperature_unit;
	private String goal_pressure_tire_1;
	private String goal_pressure_tire_2;
	private String goal_pressure_tire_3;
	private String goal_pressure_tire_4;
	private String goal_pressure_tire_5;
	private String goal_pressure_tire_6;

	private int warning_audio;
	private int warning_vibration;
	private String mobile_number_1;
	private String mobile_number_2;
	private String mailbox_account;
	private String mailbox_pwd;
	private String mailbox_addr_1;
	private String mailbox_addr_2;
	private String vehicle_mac_1;
	private String vehicle_mac_2;
	private String vehicle_mac_3;
	private String vehicle_mac_4;
	private String vehicle_mac_5;
	private String vehicle_mac_6;
	/**
	 * Sent dates are plain strings with no format enforced here.
	 */
	private String sms_warning_sent_date;
	private String email_warning_sent_date;

	/**
	 * The accessors below assign and return fields with no checks, so null, empty or out-of-range
	 * values are stored as given. Getters for String fields that were never set return null.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVehicle_name() {
		return vehicle_name;
	}

	public void setVehicle_name(String vehicle_name) {
		this.vehicle_name = vehicle_name;
	}

	public int getVehicle_type() {
		return vehicle_type;
	}

	public void setVehicle_type(int vehicle_type) {
		this.vehicle_type = vehicle_type;
	}

	public String getPressure_unit() {
		return pressure_unit;
	}

	public void setPressure_unit(String pressure_unit) {
		this.pressure_unit = pressure_unit;
	}

	public String getTemperature_unit() {
		return temperature_unit;
	}

	public void setTemperature_unit(String temperature_unit) {
		this.temperature_unit = temperature_unit;
	}

	public String getGoal_pressure_tire_1() {
		return goal_pressure_tire_1;
	}

	public void setGoal_pressure_tire_1(String goal_pressure_tire_1) {
		this.goal_pressure_tire_1 = goal_pressure_tire_1;
	}

	public String getGoal_pressure_tire_2() {
		return goal_pressure_tire_2;
	}

	public void setGoal_pressure_tire_2(String goal_pressure_tire_2) {
		this.goal_pressure_tire_2 = goal_pressure_tire_2;
	}

	public String getGoal_pressure_tire_3() {
		return goal_pressure_tire_3;
	}

	public void setGoal_pressure_tire_3(String goal_pressure_tire_3) {
		this.goal_pressure_tire_3 = goal_pressure_tire_3;
	}

	public String getGoal_pressure_tire_4() {
		return goal_pressure_tire_4;
	}

	public void setGoal_pressure_tire_4(String goal_pressure_tire_4) {
		this.goal_pressure_tire_4 = goal_pressure_tire_4;
	}

	public String getGoal_pressure_tire_5() {
		return goal_pressure_tire_5;
	}

	public void setGoal_pressure_tire_5(String goal_pressure_tire_5) {
		this.goal_pressure_tire_5 = goal_pressure_tire_5;
	}

	public String getGoal_pressure_tire_6() {
		return goal_pressure_tire_6;
	}

	public void setGoal_pressure_tire_6(String goal_pressure_tire_6) {
		this.goal_pressure_tire_6 = goal_pressure_tire_6;
	}

	public int getWarning_audio() {
		return warning_audio;
	}

	public void setWarning_audio(int warning_audio) {
		this.warning_audio = warning_audio;
	}

	public int getWarning_vibration() {
		return warning_vibration;
	}

	public void setWarning_vibration(int warning_vibration) {
		this.warning_vibration = warning_vibration;
	}

	public String getMobile_number_1() {
		return mobile_number_1;
	}

	public void setMobile_number_1(String mobile_number_1) {
		this.mobile_number_1 = mobile_number_1;
	}

	public String getMobile_number_2() {
		return mobile_number_2;
	}

	public void setMobile_number_2(String mobile_number_2) {
		this.mobile_number_2 = mobile_number_2;
	}

	public String getMailbox_account() {
		return mailbox_account;
	}

	public void setMailbox_account(String mailbox_account) {
		this.mailbox_account = mailbox_account;
	}

	public String getMailbox_pwd() {
		return mailbox_pwd;
	}

	public void setMailbox_pwd(String mailbox_pwd) {
		this.mailbox_pwd = mailbox_pwd;
	}

	public String getMailbox_addr_1() {
		return mailbox_addr_1;
	}

	public void setMailbox_addr_1(String mailbox_addr_1) {
		this.mailbox_addr_1 = mailbox_addr_1;
	}

	public String getMailbox_addr_2() {
		return mailbox_addr_2;
	}

	public void setMailbox_addr_2(String mailbox_addr_2) {
		this.mailbox_addr_2 = mailbox_addr_2;
	}

	public String getVehicle_mac_1() {
		return vehicle_mac_1;
	}

	public void setVehicle_mac_1(String vehicle_mac_1) {
		this.vehicle_mac_1 = vehicle_mac_1;
	}

	public String getVehicle_mac_2() {
		return vehicle_mac_2;
	}

	public void setVehicle_mac_2(String vehicle_mac_2) {
		this.vehicle_mac_2 = vehicle_mac_2;
	}

	public String getVehicle_mac_3() {
		return vehicle_mac_3;
	}

	public void setVehicle_mac_3(String vehicle_mac_3) {
		this.vehicle_mac_3 = vehicle_mac_3;
	}

	public String getVehicle_mac_4() {
		return vehicle_mac_4;
	}

	public void setVehicle_mac_4(String vehicle_mac_4) {
		this.vehicle_mac_4 = vehicle_mac_4;
	}

	public String getVehicle_mac_5() {
		return vehicle_mac_5;
	}

	public void setVehicle_mac_5(String vehicle_mac_5) {
		this.vehicle_mac_5 = vehicle_mac_5;
	}

	public String getVehicle_mac_6() {
		return vehicle_mac_6;
	}

	public void setVehicle_mac_6(String vehicle_mac_6) {
		this.vehicle_mac_6 = vehicle_mac_6;
	}

	public String getSms_warning_sent_date() {
		return sms_warning_sent_date;
	}

	public void setSms_warning_sent_date(String sms_warning_sent_date) {
		this.sms_warning_sent_date = sms_warning_sent_date;
	}

	public String getEmail_warning_sent_date() {
		return email_warning_sent_date;
	}

	public void setEmail_warning_sent_date(String email_warning_sent_date) {
		this.email_warning_sent_date = email_warning_sent_date;
	}
}
