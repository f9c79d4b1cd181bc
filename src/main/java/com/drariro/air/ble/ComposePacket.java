/*
 * Turns each Parser request into one sealed byte array. A public method picks the command,
 * subcommand and payload, entry wraps settings and call values in their tag, id and length, bytes
 * narrows ints, and frame lays out the header and passes the result to parser.encrypt. Nothing is
 * sent from here and no state changes between calls, so the methods can be called in any order.
 */
package com.drariro.air.ble;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds the command frames that Parser writes: 0xAB, five zero bytes, the big-endian total length,
 * the command, the subcommand, the payload and two check bytes, sealed by Parser.encrypt. Settings
 * (command 0x9E) and calls and messages (command 0x90) carry entries of a tag, an id, a length
 * byte and the values; texts are UTF-8, cut to 255 bytes.
 */
class ComposePacket {
	static final int SETTINGS = 0x9E;
	static final int CALLS = 0x90;
	/**
	 * Used only to seal finished frames; the context given to the constructor is not kept.
	 */
	private final Parser parser;

	ComposePacket(Context context, Parser parser) {
		this.parser = parser;
	}

	byte[] ackCommand(byte code) {
		// One code byte gives a 13-byte frame: 0x0D in byte 7, command 8, subcommand 0, then the
		// code.
		return frame(8, 0, bytes(code));
	}

	byte[] sleepCommand(byte sub, byte part) {
		return frame(8, sub, bytes(part));
	}

	byte[] readHeartRateCommand() {
		return frame(8, 6, bytes(1));
	}

	byte[] timeCommand(Calendar c) {
		// Calendar months start at 0 and the year goes as an offset from 2000, so Wednesday 16
		// December 2026, 10:20:30 becomes 1A 0C 10 0A 14 1E 04; DAY_OF_WEEK counts Sunday as 1.
		return frame(4, 1, bytes(c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND), c.get(Calendar.DAY_OF_WEEK)));
	}

	byte[] timeFieldsCommand(int min, int weekday) {
		return frame(4, 2, bytes(min, weekday));
	}

	byte[] stepLenCommand(int stepLen) {
		return frame(SETTINGS, 0, entry(SETTINGS, 4, bytes(stepLen)));
	}

	byte[] vibrateCommand(boolean on) {
		return frame(SETTINGS, 0, entry(SETTINGS, 5, bytes(on ? 1 : 0)));
	}

	byte[] sitLongCommand(boolean isReset, int firstStartHour, int firstStartMin,
			int firstEndHour, int firstEndMin, int firstLongSit, boolean isLunchReset,
			int lunchStartHour, int lunchStartMin, int lunchEndHour, int lunchEndMin,
			int lunchLongSit) {
		return frame(SETTINGS, 0, entry(SETTINGS, 6, bytes(isReset ? 1 : 0, firstStartHour,
				firstStartMin, firstEndHour, firstEndMin, firstLongSit, isLunchReset ? 1 : 0,
				lunchStartHour, lunchStartMin, lunchEndHour, lunchEndMin, lunchLongSit)));
	}

	byte[] alarmCommand(boolean one, int oneHour, int oneMin, boolean two, int twoHour,
			int twoMin, String vibrationName, String slotName) {
		// Three entries, ids 7, 8 and 9, share one frame; with the names buzz and work it is 12 +
		// 9 + 7 + 7 = 35 bytes long.
		return frame(SETTINGS, 0,
				entry(SETTINGS, 7, bytes(one ? 1 : 0, oneHour, oneMin, two ? 1 : 0, twoHour, twoMin)),
				entry(SETTINGS, 8, vibrationName.getBytes(StandardCharsets.UTF_8)),
				entry(SETTINGS, 9, slotName.getBytes(StandardCharsets.UTF_8)));
	}

	/** Duration and sensitivity; 0xFF keeps the band's language. */
	byte[] airDisplayCommand(int duration, int sensitivity) {
		// Entry 13 holds duration, language and sensitivity in that order, as the placement of
		// 0xFF here and in hzAirCommand shows.
		return frame(SETTINGS, 0, entry(SETTINGS, 13, bytes(duration, 0xFF, sensitivity)));
	}

	/** The language alone; 0xFF keeps duration and sensitivity. */
	byte[] hzAirCommand(int language) {
		return frame(SETTINGS, 0, entry(SETTINGS, 13, bytes(0xFF, language, 0xFF)));
	}

	byte[] antiLostCommand(boolean isLost) {
		return frame(SETTINGS, 0, entry(SETTINGS, 16, bytes(isLost ? 1 : 0)));
	}

	byte[] pressVibrateCommand(boolean enable) {
		return frame(SETTINGS, 0, entry(SETTINGS, 37, bytes(enable ? 1 : 0)));
	}

	byte[] readConfigCommand() {
		// Reads use subcommand 1 and writes use 0; with no payload the frame is the bare 12 bytes.
		return frame(SETTINGS, 1);
	}

	byte[] readAntiLostCommand() {
		// Asks for id 16 alone with a zero length byte, which makes a 15-byte frame.
		return frame(SETTINGS, 1, entry(SETTINGS, 16, bytes()));
	}

	byte[] callIncomeCommand(String number) {
		return frame(CALLS, 1, entry(CALLS, 1, number.getBytes(StandardCharsets.UTF_8)));
	}

	byte[] callWithNumberCommand(String number) {
		return frame(CALLS, 1, entry(CALLS, 2, number.getBytes(StandardCharsets.UTF_8)));
	}

	byte[] callEndCommand() {
		return frame(CALLS, 1, entry(CALLS, 5, bytes()));
	}

	byte[] msgIncomeCommand(int count) {
		return frame(CALLS, 1, entry(CALLS, 7, bytes(count)));
	}

	/**
	 * A call sends the name as id 1 and the number as id 2; a notification sends the text as id 3
	 * and its second text as id 6.
	 */
	byte[] notificationCommand(String first, String second, boolean isCall) {
		return frame(CALLS, 1,
				entry(CALLS, isCall ? 1 : 3, first.getBytes(StandardCharsets.UTF_8)),
				entry(CALLS, isCall ? 2 : 6, second.getBytes(StandardCharsets.UTF_8)));
	}

	private byte[] frame(int command, int sub, byte[]... payload) {
		// Twelve covers the ten header bytes and the two trailing check bytes, which are still
		// zero when parser.encrypt gets the frame; stepLenCommand(70) adds one four-byte entry,
		// giving 16.
		int length = 12;
		for (byte[] part : payload) {
			length += part.length;
		}
		byte[] frame = new byte[length];
		frame[0] = (byte) 0xAB;
		frame[6] = (byte) (length >> 8);
		frame[7] = (byte) length;
		frame[8] = (byte) command;
		frame[9] = (byte) sub;
		int at = 10;
		for (byte[] part : payload) {
			System.arraycopy(part, 0, frame, at, part.length);
			at += part.length;
		}
		return parser.encrypt(frame);
	}

	private static byte[] entry(int tag, int id, byte[] values) {
		// The cut counts bytes, not characters: "Hi é" is five UTF-8 bytes, so its length byte is
		// 5, and bytes past 255 are dropped without notice.
		int length = Math.min(values.length, 255);
		byte[] entry = new byte[3 + length];
		entry[0] = (byte) tag;
		entry[1] = (byte) id;
		entry[2] = (byte) length;
		System.arraycopy(values, 0, entry, 3, length);
		return entry;
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Keeps the low eight bits, so 0xFF and -1 both give FF and 256 gives 00.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
