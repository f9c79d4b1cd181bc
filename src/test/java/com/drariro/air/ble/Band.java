/*
 * Lets tests drive Parser with no licence and no radio. parser builds an instance by hand, frame
 * builds frames from the band sealed by the library itself, and feed splits them into the 20-byte
 * pieces that getArray must join again.
 */
package com.drariro.air.ble;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * Plays the band for the tests: a Parser past its licence gate, whose fields are set as its
 * constructor sets them after the checks, and frames sealed by the library and fed in 20-byte
 * chunks as BLE delivers them.
 */
final class Band {
	static Parser parser(OutputStream output, OnBleNotification listener) throws Exception {
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		// allocateInstance runs no constructor, so every field the tested paths read must be set
		// below; a field left out stays null or zero.
		Parser parser = (Parser) ((Unsafe) theUnsafe.get(null)).allocateInstance(Parser.class);
		set(parser, "rxBuf", new byte[1024]);
		set(parser, "packetBuf", new byte[1024]);
		set(parser, "sleepBuf", new byte[360]);
		set(parser, "output", output);
		set(parser, "composer", new ComposePacket(null, parser));
		set(parser, "initialized", true);
		parser.setOnBleNotification(listener);
		return parser;
	}

	private static void set(Parser parser, String name, Object value) throws Exception {
		Field field = Parser.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(parser, value);
	}

	/** A frame of the band: command, subcommand and payload, sealed with the library's encrypt. */
	static byte[] frame(Parser parser, int command, int sub, int... payload) {
		// Same layout as ComposePacket.frame, with ints narrowed to bytes; the two check bytes
		// start at zero.
		byte[] frame = new byte[12 + payload.length];
		frame[0] = (byte) 0xAB;
		frame[6] = (byte) (frame.length >> 8);
		frame[7] = (byte) frame.length;
		frame[8] = (byte) command;
		frame[9] = (byte) sub;
		for (int i = 0; i < payload.length; i++) {
			frame[10 + i] = (byte) payload[i];
		}
		return parser.encrypt(frame);
	}

	static void feed(Parser parser, byte[] frame) {
		// A 133-byte sleep frame arrives as six 20-byte chunks and one of 13.
		for (int at = 0; at < frame.length; at += 20) {
			byte[] chunk = Arrays.copyOfRange(frame, at, Math.min(at + 20, frame.length));
			parser.getArray(chunk, chunk.length);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Two uppercase digits per byte, as in the tests' expected strings.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
