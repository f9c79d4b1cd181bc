/*
 * Holds sleep results returned by the parser's native call: times, wake count, durations, score,
 * validity and raw display bytes.
 */
package com.drariro.air.ble;

public class Sleep {
	public byte sleepHour;
	public byte sleepMin;
	public byte wakeHour;
	public byte wakeMin;
	public byte wakeCount;
	public int lightTime;
	public int deepTime;
	public int sleepScore;
	public boolean isSleepValid;
	public int sleepShowRawi;
	public byte[] sleepShowRaw = new byte[360 * 4];
}
