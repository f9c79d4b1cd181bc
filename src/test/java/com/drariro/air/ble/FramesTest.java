/*
 * Checks the reading side of Parser. Each test seals a frame as the band would, feeds it in
 * 20-byte chunks, then checks what Recorder heard and what Parser wrote back to out. Each test
 * gets a fresh Parser and Recorder, and written() returns the output and clears it, so each check
 * sees only the writes made since the last call.
 */
package com.drariro.air.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames from the band, fed to getArray in 20-byte chunks, and what the listener hears. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
	/**
	 * The acknowledgement Parser writes back: command 8, subcommand 0, payload 0, then its two
	 * check bytes.
	 */
	private static final String ACK = "AB0000000000000D080000BD8C";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Recorder band = new Recorder();
	private Parser parser;

	@Before
	public void setUp() throws Exception {
		parser = Band.parser(out, band);
	}

	private void feed(int command, int sub, int... payload) {
		Band.feed(parser, Band.frame(parser, command, sub, payload));
	}

	private String written() {
		String hex = Band.hex(out.toByteArray());
		out.reset();
		return hex;
	}

	/** Day index, date 2026-12-16, steps 66051, calories 1200, distance 5000 m, battery 80 %. */
	private static final int[] SPORT = { 0, 26, 12, 16, 0, 1, 2, 3, 0, 0, 4, 0xB0, 0, 0, 0x13, 0x88, 80 };

	@Test
	public void currentAndHistorySport() {
		feed(8, 3, SPORT);
		// Steps, 1200 and 5000 are big-endian four-byte values (00 01 02 03 is 66051); the
		// callback gets 5000 as its second argument and 1200 as its third, and 80 lands in the
		// parameter named sportSeconds.
		assertEquals(List.of("curSp 66051 5000 1200 80"), band.events);
		assertEquals(ACK, written());
		feed(8, 1, SPORT);
		assertEquals("hisSp 2026-12-16 66051 5000 1200", band.events.get(1));
		assertEquals(ACK, written());
	}

	@Test
	public void rawSteps() {
		// A count byte, then 20-byte records: year, month, day, hour, four big-endian step values
		// and four calorie values; 01 00 is 256.
		int[] records = { 2, 26, 12, 16, 9, 0, 10, 0, 20, 0, 30, 1, 0, 0, 1, 0, 2, 0, 3, 0, 4,
				26, 12, 16, 10, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12 };
		feed(8, 2, records);
		Raw[] raws = band.raws;
		assertEquals(2, raws.length);
		assertEquals("2026-12-16", raws[0].getDate());
		assertEquals(9, raws[0].getHour());
		assertArrayEquals(new int[] { 10, 20, 30, 256 }, raws[0].getStep());
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, raws[0].getCalories());
		assertEquals(10, raws[1].getHour());
		assertArrayEquals(new int[] { 5, 6, 7, 8 }, raws[1].getStep());
		assertArrayEquals(new int[] { 9, 10, 11, 12 }, raws[1].getCalories());
		assertEquals(ACK, written());
		feed(8, 2, records);
		// Feeding the same records again must give Raws that a HashSet counts as the first two,
		// not as four.
		assertEquals(2, new HashSet<>(List.of(raws[0], raws[1], band.raws[0], band.raws[1])).size());

		band.raws = null;
		// The count now claims three records while only two are present, and no callback follows.
		records[0] = 3;
		feed(8, 2, records);
		assertEquals(null, band.raws);
	}

	@Test
	public void sleepInThreeParts() {
		// Four-minute slots from 12:00: awake until 22:00 (slot 150), light, deep from slot 200,
		// awake for slots 240-242, light again until 06:00 (slot 270), then no data.
		int[] night = new int[360];
		Arrays.fill(night, 0, 150, 40);
		Arrays.fill(night, 150, 200, 5);
		Arrays.fill(night, 240, 243, 25);
		Arrays.fill(night, 243, 270, 3);
		Arrays.fill(night, 270, 360, 0xFF);
		for (int part = 1; part <= 3; part++) {
			int[] payload = new int[121];
			payload[0] = part;
			System.arraycopy(night, 120 * (part - 1), payload, 1, 120);
			feed(8, 4, payload);
		}
		// After parts 1 and 2 Parser asks for the next part with command 8, subcommand 4 and the
		// part number; after part 3 it writes nothing.
		assertEquals("AB0000000000000D080402510A" + "AB0000000000000D080403412B", written());
		Sleep sleep = band.sleep;
		// Slot 150 is 600 minutes after 12:00, so 22:00; slot 270 is 1080 minutes, so 06:00; the
		// three awake slots count as one wake.
		assertEquals("22:00 06:00 1", String.format("%02d:%02d %02d:%02d %d", sleep.sleepHour,
				sleep.sleepMin, sleep.wakeHour, sleep.wakeMin, sleep.wakeCount));
		// Light is slots 150-199 and 243-269, 50 + 27 = 77; deep is the 40 zero slots 200-239.
		assertEquals(77 * 4, sleep.lightTime);
		assertEquals(40 * 4, sleep.deepTime);
		assertTrue(sleep.isSleepValid);
		assertEquals(95, sleep.sleepScore);
		// sleepShowRaw has one value per minute from sleep to waking, 120 slots times 4; minute
		// 200 is slot 200, deep, shown as 2, and minute 360 is slot 240, awake, shown as 0.
		assertEquals(120 * 4, sleep.sleepShowRawi);
		assertEquals(1, sleep.sleepShowRaw[0]);
		assertEquals(2, sleep.sleepShowRaw[50 * 4]);
		assertEquals(0, sleep.sleepShowRaw[90 * 4]);
	}

	@Test
	public void heartRates() {
		int[] days = new int[57];
		days[0] = 1;
		// Each day is 28 bytes: the year big-endian (07 EA is 2026), month, day and 24 hourly
		// rates; the leading 1 and two days fill the 57 bytes.
		int[] day = { 0x07, 0xEA, 12, 15, 60 };
		System.arraycopy(day, 0, days, 1, 5);
		day[3] = 16;
		day[4] = 61;
		System.arraycopy(day, 0, days, 29, 5);
		feed(8, 6, days);
		// A 2 with a zero reading raises no event; a 2 with 72 reports one live rate.
		feed(8, 6, 2, 0);
		feed(8, 6, 2, 72);
		assertEquals(List.of("hrList 2026-12-15=60 2026-12-16=61", "hr 72"), band.events);
	}

	@Test
	public void advancedSportAndFinished() {
		// Steps 00 00 27 10 read as 10000; a frame with subcommand 0 and no payload reports the
		// end of the sport data.
		feed(8, 5, 0, 0, 0x27, 0x10, 0, 0, 0, 3);
		feed(8, 0);
		assertEquals(List.of("advSp 10000 60000 300", "finished"), band.events);
	}

	@Test
	public void settingsAcks() {
		for (int id : new int[] { 4, 13, 37, 7, 16, 5, 99 }) {
			// Each reply echoes one entry; known ids reach their own callback, and an unknown id
			// such as 99 reaches onSettingsChanged with that id.
			feed(0x9E, 0, 0x9E, id, 1, 1);
		}
		assertEquals(List.of("stepLen", "airDisplay", "pressVibrate", "alarm", "antiLost", "vibrate",
				"changed 99"), band.events);
	}

	@Test
	public void settingsBlock() {
		// Step length 112, vibrate, two alarms as open flag, hour and minute, their weekday masks
		// (id 0x23), display bytes 5, 0, 1, anti-lost, press vibrate, then name, a sixteen-byte id
		// and the version as text.
		int[] entries = IntStream.concat(IntStream.of(0x9E, 4, 1, 112, 0x9E, 5, 1, 1,
				0x9E, 7, 6, 1, 7, 30, 0, 8, 15, 0x9E, 0x23, 2, 0x41, 0x3E, 0x9E, 13, 3, 5, 0, 1,
				0x9E, 16, 1, 1, 0x9E, 37, 1, 0, 0x9E, 20, 4, 'B', 'a', 'n', 'd', 0x9E, 21, 16),
				IntStream.concat("0123456789ABCDEF".chars(), IntStream.of(0x9E, 22, 3, '1', '.', '2', 0, 0)))
				.toArray();
		feed(0x9E, 1, entries);

		MilPreference p = band.preference;
		assertEquals(112, p.getStepLen());
		assertTrue(p.isVibrate());
		MilPreference.MilAlarm first = (MilPreference.MilAlarm) p.getAlarms().get(0);
		MilPreference.MilAlarm second = (MilPreference.MilAlarm) p.getAlarms().get(1);
		// The lowest bit of the mask is the first day: 0x41 sets bits 0 and 6, giving
		// 1-0-0-0-0-0-1, and 0x3E sets bits 1 to 5.
		assertEquals("true 7:30 1-0-0-0-0-0-1", first.isOpen + " " + first.hour + ":" + first.min + " " + first.workDays);
		assertEquals("false 8:15 0-1-1-1-1-1-0", second.isOpen + " " + second.hour + ":" + second.min + " " + second.workDays);
		// Language byte 0 maps to EN_US, and the third display byte, 1, makes isHandsUp true.
		assertEquals(MilPreference.EN_US, p.getLanguge());
		assertTrue(p.isHandsUp());
		assertTrue(p.isAntiLost());
		assertFalse(p.isPressVibrate());
		assertEquals("Band", p.getDeviceName());
		assertEquals("0123456789ABCDEF", p.getDeviceId());
		assertEquals("1.2", p.getHexVersion());
		assertEquals(112, band.map.get("steplen"));
		assertEquals("1-0-0-0-0-0-1", band.map.get("oneAlarmWeek"));
		assertEquals(true, band.map.get("isAntiLost"));
		assertEquals("Band", band.map.get("deviceName"));
	}

	@Test
	public void callOffAndTimeReply() {
		feed(0x90, 1, 0x90, 4);
		// A bare 0x92 frame reports the device off; command 4, subcommand 1 is the band's reply to
		// a time write.
		feed(0x92, 0);
		feed(4, 1);
		assertEquals(List.of("callphone", "deviceOff", "setTime"), band.events);

		parser.getSpData();
		written();
		feed(4, 1);
		// Once getSpData has sent the time, the band's reply is acknowledged and not reported as
		// setTime.
		assertEquals(3, band.events.size());
		assertEquals(ACK, written());
	}

	@Test
	public void nightWithoutSleep() {
		int[] awake = new int[121];
		Arrays.fill(awake, 25);
		for (int part = 1; part <= 3; part++) {
			awake[0] = part;
			feed(8, 4, awake);
		}
		Sleep sleep = band.sleep;
		// Every slot is awake (25), so there is no sleep, the night is invalid and all totals stay
		// zero.
		assertFalse(sleep.isSleepValid);
		assertEquals("0 0 0 0 0", sleep.sleepHour + " " + sleep.wakeCount + " " + sleep.lightTime
				+ " " + sleep.sleepScore + " " + sleep.sleepShowRawi);
	}

	@Test
	public void badFramesAreDropped() {
		byte[] tooShort = { (byte) 0xAB, 0, 0, 0, 0, 0, 0, 8, 8, 3 };
		// Ten bytes is shorter than the 12 of an empty frame, and it is dropped with no callback.
		parser.getArray(tooShort, tooShort.length);
		byte[] bad = Band.frame(parser, 8, 3, SPORT);
		bad[bad.length - 1] ^= 1;
		Band.feed(parser, bad);
		feed(8, 3, SPORT);
		// The bad check bytes report 3, the subcommand byte, and the good frame after them still
		// parses.
		assertEquals(List.of("crcError 3", "curSp 66051 5000 1200 80"), band.events);
	}

	/** Records each callback as a line. */
	private static class Recorder extends OnBleHrNotification {
		final List<String> events = new ArrayList<>();
		Raw[] raws;
		Sleep sleep;
		HashMap map;
		MilPreference preference;

		public void onGetCurSp(long step, long calories, long distance, long sportSeconds) {
			events.add("curSp " + step + " " + calories + " " + distance + " " + sportSeconds);
		}
		public void onGetHisSp(String date, long step, long calories, long distance) {
			events.add("hisSp " + date + " " + step + " " + calories + " " + distance);
		}
		public void onGetRawSp(Raw[] raws) { this.raws = raws; }
		public void onSetTime() { events.add("setTime"); }
		public void onSettingsChanged(int value) { events.add("changed " + value); }
		public void onGetSettings(HashMap map, MilPreference preference) {
			this.map = map;
			this.preference = preference;
		}
		public void onGetCallphone() { events.add("callphone"); }
		public void onDeviceoff() { events.add("deviceOff"); }
		public void onGetSleepData(Sleep sleep) { this.sleep = sleep; }
		public void onGetAdvSp(long steps, long calories, long distance) {
			events.add("advSp " + steps + " " + calories + " " + distance);
		}
		public void onStepLenSet() { events.add("stepLen"); }
		public void onAirDisplaySet() { events.add("airDisplay"); }
		public void onAlarmSet() { events.add("alarm"); }
		public void onVibrateSet() { events.add("vibrate"); }
		public void onPressVibrateSet() { events.add("pressVibrate"); }
		public void onCrcError(byte cmd) { events.add("crcError " + cmd); }
		public void onSpDataFinished() { events.add("finished"); }
		public void onAntiLostSet() { events.add("antiLost"); }
		public void receiveHeartRate(int heartRate) { events.add("hr " + heartRate); }
		public void onReadHeartRateDatas(ArrayList list) {
			StringBuilder days = new StringBuilder("hrList");
			for (Object o : list) {
				HeartRate rate = (HeartRate) o;
				// Only the first hourly rate of each day is recorded.
				days.append(' ').append(rate.date).append('=').append(rate.rates[0]);
			}
			events.add(days.toString());
		}
	}
}
