/*
 * Adds two empty heart-rate callbacks; subclasses must still implement OnBleNotification.
 */
package com.drariro.air.ble;

import java.util.ArrayList;

public abstract class OnBleHrNotification implements OnBleNotification {
	 public void receiveHeartRate(int heartRate) {}
	 public void onReadHeartRateDatas(ArrayList heartRateDatas) {}
}
