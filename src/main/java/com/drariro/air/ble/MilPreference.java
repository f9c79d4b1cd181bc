/*
 * Holds one set of device settings as plain fields with getters and setters. No setter checks its
 * value, so whatever is passed is stored as is.
 */
package com.drariro.air.ble;

import java.util.ArrayList;

public class MilPreference {
	private boolean  antiLost = false;
	private boolean  vibrate = true;
	private boolean  pressVibrate = true;
	private int      stepLen = 100;
	/**
	 * Stays null until setAlarms is given a list. getAlarms hands back that same list object, so
	 * changes made through it alter this preference.
	 */
	private ArrayList alarms = null;
	private boolean  handsUp = false;
	/**
	 * These three codes are the values meant for languge, which defaults to ZH_CN. setLanguge
	 * still accepts any int.
	 */
	final static public int EN_US = 0;
	final static public int ZH_CN = 1;
	final static public int ZH_TW = 2;
	private int      languge = ZH_CN;
	private String   deviceName = "";
	private String   deviceId = "";
	private String   hexVersion = "";

	public boolean isAntiLost() {
		return antiLost;
	}

	public void setAntiLost(boolean antiLost) {
		this.antiLost = antiLost;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public boolean isPressVibrate() {
		return pressVibrate;
	}

	public void setPressVibrate(boolean pressVibrate) {
		this.pressVibrate = pressVibrate;
	}

	public int getStepLen() {
		return stepLen;
	}

	public void setStepLen(int stepLen) {
		this.stepLen = stepLen;
	}

	public ArrayList getAlarms() {
		return alarms;
	}

	public void setAlarms(ArrayList alarms) {
		this.alarms = alarms;
	}

	public boolean isHandsUp() {
		return handsUp;
	}

	public void setHandsUp(boolean handsUp) {
		this.handsUp = handsUp;
	}

	public int getLanguge() {
		return languge;
	}

	public void setLanguge(int languge) {
		this.languge = languge;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getHexVersion() {
		return hexVersion;
	}

	public void setHexVersion(String hexVersion) {
		this.hexVersion = hexVersion;
	}


	/**
	 * 闹钟数据类
	 */
	public static class MilAlarm {
		public boolean isOpen = false;
		public int  hour = 8;
		public int  min = 30;
		/**
		 * Seven values joined by hyphens. The default has "0" at both ends and "1" in the five
		 * middle places.
		 */
		public String workDays = "0-1-1-1-1-1-0";
	}

}
