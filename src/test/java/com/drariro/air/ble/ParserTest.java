/*
 * Checks the writing side. The real constructor must refuse without a licence asset and write
 * nothing. A Parser from Band must put the exact sealed frame of each send method on out, one per
 * call, in call order.
 */
package com.drariro.air.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence gate, and behind it the frame that each send method writes. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Parser parser;

	@Before
	public void setUp() throws Exception {
		parser = Band.parser(out, null);
	}

	private void assertWritten(String... frames) {
		assertEquals(String.join("", frames), Band.hex(out.toByteArray()));
		out.reset();
	}

	@Test
	public void refusesWithoutLicence() {
		try {
			new Parser(out, RuntimeEnvironment.getApplication(), "com.example.app");
			fail("no licence asset, yet the parser was made");
		} catch (Exception e) {
			assertEquals("licence not found", e.getMessage());
		}
		assertEquals(0, out.size());
	}

	@Test
	public void time() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 16, 10, 20, 30);
		parser.setTime(c);
		// setTime(5, 40, 3) sends only 05 and 03, under command 4, subcommand 2.
		parser.setTime(5, 40, 3);
		assertWritten("AB0000000000001304011A0C100A141E041FC9", "AB0000000000000E04020503FA60");
	}

	@Test
	public void settingsWrites() {
		parser.setStepLen(70);
		parser.setVibrateEn(true);
		parser.setSitLong(true, 9, 0, 12, 0, 60, false, 14, 0, 18, 0, 45);
		// The array is written as on, 7:30, off, 8:15; the 2 in the fourth place becomes 0.
		parser.setAlarm(new int[] { 1, 7, 30, 2, 8, 15 }, "buzz", "work");
		parser.sendAirDisplay(5, 2);
		// true gives language 0 between two 0xFF bytes.
		parser.setHZAir(true);
		parser.setIsAntiLost(true);
		parser.sendPressVibrate(false);
		assertWritten("AB000000000000109E009E040146DF59", "AB000000000000109E009E050101D04A",
				"AB0000000000001B9E009E060C0109000C003C000E0012002D9AE6",
				"AB000000000000239E009E070601071E00080F9E080462757A7A9E0904776F726B48FC",
				"AB000000000000129E009E0D0305FF022AF6", "AB000000000000129E009E0D03FF00FF3328",
				"AB000000000000109E009E10010178D9", "AB000000000000109E009E25010046AD");
	}

	@Test
	public void settingsReads() {
		parser.readConfig();
		parser.readIsAntiLost();
		assertWritten("AB0000000000000C9E019920", "ABB809497D696380DB584E6C79855D");
	}

	@Test
	public void callsAndMessages() throws Exception {
		// Name and number share one frame, as ids 1 and 2.
		parser.SendPhoneCall("Ana", "123");
		parser.SendCallIncome("555");
		parser.SendCallWithNumber("555");
		// Sends a count of 1.
		parser.SendMsgIncome();
		parser.SendCallEnd();
		// é takes two UTF-8 bytes, so the text entry's length is 05.
		parser.SendNotification("Hi \u00e9", "x");
		assertWritten("AB000000000000189001900103416E61900203313233C494",
				"AB0000000000001290019001033535357D80", "AB0000000000001290019002033535359352",
				"AB000000000000109001900701013682", "AB0000000000000F900190050066CA",
				"AB000000000000189001900305486920C3A990060178BB21");
	}

	@Test
	public void dataRequests() {
		// Sleep is requested from part 1, and heart rate with the value 1.
		parser.SendGetSleep();
		parser.readHeartRate();
		assertWritten("AB0000000000000D0804016169", "AB0000000000000D080601070B");

		Calendar now = Calendar.getInstance();
		// getSpData first writes the current time, so only the header and the fields that stay
		// fixed during the test are compared.
		parser.getSpData();
		byte[] time = out.toByteArray();
		assertEquals("AB000000000000130401", Band.hex(time).substring(0, 20));
		assertEquals(now.get(Calendar.YEAR) - 2000, time[10]);
		assertEquals(now.get(Calendar.MONTH) + 1, time[11]);
		// The written frame must come back unchanged from encrypt.
		assertEquals(Band.hex(parser.encrypt(time)), Band.hex(time));
	}
}
