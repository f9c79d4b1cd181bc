/*
 * Plain holder; the constructor keeps the given array itself, not a copy.
 */
package com.drariro.air.ble;

/**
 * One day of heart rates: the date as yyyy-MM-dd and 24 hourly values.
 */
public class HeartRate {
	public String date;
	public byte[] rates;

	public HeartRate(String date, byte[] rates) {
		this.date = date;
		this.rates = rates;
	}
}
