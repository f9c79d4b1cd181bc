/*
 * One method, so a lambda can be the listener, as in GattTest.
 */
package com.drariro.air.ble;

/**
 * Receives the firmware update's progress from AirDfuAndroid: a DFD_ code, a message and the
 * percentage of the image sent.
 */
public interface DfuProgress {
    public void onGetMessage(int code, String message, int progress);
}
