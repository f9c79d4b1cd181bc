/*
 * Holds one hour of step and calorie arrays for a date, as returned by the parser's native
 * raw-step call.
 */
package com.drariro.air.ble;

public class Raw {
	public int year;
	public int month;
	public int day;
	public int hour;

	public int[] step;
	public int[] calories;

	public static void main(String[] args) {
		
	}

	public String getDate() {
		return String.format("%1$04d-%2$02d-%3$02d", year, month, day);
	}

	public int getHour() {
		return hour;
	}

	public int[] getStep() {
		return step;
	}

	public int[] getCalories() {
		return calories;
	}

	@Override
	public boolean equals(Object o) {
		// Records match on date and hour only; the step and calorie arrays are not compared.
		if (o instanceof Raw) {
			Raw raw = (Raw) o;
			if (raw.getDate().endsWith(getDate()) && raw.getHour() == getHour())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Built from the date and hour alone, so records that equals matches share a bucket.
		return getDate().hashCode() * 31 + getHour();
	}

}
