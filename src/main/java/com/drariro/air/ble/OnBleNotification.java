/*
 * Declares the callbacks a listener implements to receive device results and confirmations.
 */
package com.drariro.air.ble;

import java.util.HashMap;

public interface OnBleNotification {
    public void    onGetCurSp(long step, long calories, long distance, long sportSeconds);
    public void    onGetHisSp(String date, long step, long calories, long distance);
    public void    onGetRawSp(Raw[] raws);
    public void    onSetTime();
    public void    onSettingsChanged(int value);
    /**
     * hashMaps is a raw HashMap, so its key and value types are unchecked.
     */
    public void    onGetSettings(HashMap hashMaps, MilPreference preference);
    public void    onGetCallphone();
    public void    onDeviceoff();
    public void    onGetSleepData(Sleep sleep);
    public void    onGetAdvSp(long steps, long calories,long distance);

    /**
     * These methods take no arguments, so each only signals that an event occurred.
     */
    public void    onStepLenSet();
    public void    onAirDisplaySet();
    public void    onAlarmSet();
    public void    onVibrateSet();
    public void    onPressVibrateSet();
    public void    onCrcError(byte cmd);
    public void    onSpDataFinished();
    public void    onAntiLostSet();
}
