/*
 * Tests the two GATT users, LEOutPutStream and AirDfuAndroid, against Robolectric's BluetoothGatt,
 * with the test playing the band. Every write reaches callback, which logs the characteristic's
 * short id and value in writes. Once the main looper is idled, it hands control back to the update
 * if one exists, or else to the stream. The update's listener logs each step in messages. Tests
 * call idle() after each step so that posted hand-offs, and the writes they cause, happen before
 * the asserts.
 */
package com.drariro.air.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** LEOutPutStream and the firmware update on Robolectric's BluetoothGatt; the test plays the band. */
@RunWith(RobolectricTestRunner.class)
public class GattTest {
	private static final String SERVICE = "00001530-1212-efde-1523-785feabcd123";
	private static final String CONTROL = "00001531-1212-efde-1523-785feabcd123";
	private static final String PACKET = "00001532-1212-efde-1523-785feabcd123";
	/**
	 * An Intel HEX file: an extended address record, ten records of four data bytes holding 00 to
	 * 27 (forty bytes in all), and the end record.
	 */
	private static final String HEX = ":020000040000FA\n:0400000000010203F6\n:0400040004050607E2\n"
			+ ":0400080008090A0BCE\n:04000C000C0D0E0FBA\n:0400100010111213A6\n:040014001415161792\n"
			+ ":0400180018191A1B7E\n:04001C001C1D1E1F6A\n:040020002021222356\n:040024002425262742\n"
			+ ":00000001FF\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> writes = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private BluetoothGatt gatt;
	private LEOutPutStream stream;
	private AirDfuAndroid dfu;

	/**
	 * The app's part as the README shows it. A phone's stack calls onCharacteristicWrite later from
	 * its own thread, so the hand-off is posted to the main looper.
	 */
	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			dfu.dfuCharacteristicData(gatt, c);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Characters 4 to 8 of the UUID give 1531 for control writes and 1532 for packet
			// writes.
			writes.add(c.getUuid().toString().substring(4, 8) + ":" + Band.hex(c.getValue()));
			new Handler(Looper.getMainLooper()).post(() -> {
				// dfu picks the route, so the stream test leaves it null.
				if (dfu != null) {
					dfu.dfuCharacteristicCtrl(gatt, c);
				} else {
					stream.ContinueSend();
				}
			});
		}
	};

	@Before
	public void setUp() {
		gatt = ShadowBluetoothGatt.newInstance(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"));
		shadowOf(gatt).setGattCallback(callback);
	}

	private static BluetoothGattCharacteristic writable(BluetoothGattService service, String uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(c);
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamSendsTwentyBytesAWriteInOrder() throws Exception {
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		stream = new LEOutPutStream(gatt, writable(service, PACKET), false);
		// 45 bytes go out as 20, 20 and 5, and the next array waits until all three are done.
		byte[] first = new byte[45];
		for (int i = 0; i < first.length; i++) {
			first[i] = (byte) i;
		}
		stream.write(first);
		stream.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		idle();
		assertEquals(List.of("1532:000102030405060708090A0B0C0D0E0F10111213",
				"1532:1415161718191A1B1C1D1E1F2021222324252627", "1532:28292A2B2C",
				"1532:0102030405060708090A"), writes);

		// The band does not answer, the timeout clears the queue, and a new array follows.
		writes.clear();
		stream.write(first);
		// Only the first chunk has gone out when the task runs, because the hand-off waits for
		// idle().
		new BufferClearTask(stream).run();
		stream.write(new byte[] { 1, 2, 3, 4, 5 });
		idle();
		assertEquals(List.of("1532:000102030405060708090A0B0C0D0E0F10111213", "1532:0102030405"),
				writes);

		// A refused write is sent again, in front of the rest.
		writes.clear();
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		stream.write(first);
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		stream.write(new byte[] { 1, 2, 3, 4, 5 });
		idle();
		assertEquals(List.of("1532:000102030405060708090A0B0C0D0E0F10111213",
				"1532:1415161718191A1B1C1D1E1F2021222324252627", "1532:28292A2B2C", "1532:0102030405"),
				writes);

		// An array longer than the stream's buffer goes out whole.
		writes.clear();
		byte[] big = new byte[1050];
		big[1049] = 7;
		stream.write(big);
		idle();
		// 1050 bytes make 52 full writes and a last one of 10 that ends with the 7.
		assertEquals(53, writes.size());
		assertEquals("1532:00000000000000000007", writes.get(52));
	}

	private void startDfu(String hex, boolean withService) throws Exception {
		// The listener turns each report into "code message progress"; the last constructor
		// argument is null.
		dfu = new AirDfuAndroid(RuntimeEnvironment.getApplication(),
				(code, message, progress) -> messages.add(code + " " + message + " " + progress),
				SERVICE, PACKET, CONTROL, null);
		File file = new File(folder.getRoot(), "band.hex");
		// A null hex leaves no file, for the not-found case.
		if (hex != null) {
			Files.writeString(file.toPath(), hex);
		}
		if (withService) {
			BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			// The control characteristic gets the standard 0x2902 client configuration descriptor,
			// which the update writes to turn on notifications.
			writable(service, CONTROL).addDescriptor(new BluetoothGattDescriptor(
					UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
					BluetoothGattDescriptor.PERMISSION_WRITE));
			writable(service, PACKET);
			shadowOf(gatt).addDiscoverableService(service);
			gatt.discoverServices();
		}
		dfu.initDfu(file.getPath(), gatt, false);
	}

	private void notifyControl(int... value) {
		BluetoothGattCharacteristic control = gatt.getService(UUID.fromString(SERVICE))
				.getCharacteristic(UUID.fromString(CONTROL));
		byte[] bytes = new byte[value.length];
		for (int i = 0; i < value.length; i++) {
			bytes[i] = (byte) value[i];
		}
		control.setValue(bytes);
		// Plays a notification from the band on the control characteristic, by the path the stack
		// would take.
		callback.onCharacteristicChanged(gatt, control);
		idle();
	}

	@Test
	public void firmwareUpdate() throws Exception {
		startDfu(HEX, true);
		assertEquals(List.of("0 hex file loaded 0", "3 wait notify 0"), messages);
		BluetoothGattDescriptor cccd = gatt.getService(UUID.fromString(SERVICE))
				.getCharacteristic(UUID.fromString(CONTROL)).getDescriptors().get(0);
		// 01 00 is the standard value that turns notifications on.
		assertEquals("0100", Band.hex(cccd.getValue()));

		// Expected writes: op 01 with the image size 0x28 = 40 little-endian, op 02 with two
		// bytes, op 03, op 08 with 08 00, then the first eight 4-byte packets, bytes 00 to 1F.
		List<String> start = List.of("1531:01", "1532:28000000", "1531:02", "1532:7604", "1531:03",
				"1531:080800", "1532:00010203", "1532:04050607", "1532:08090A0B", "1532:0C0D0E0F",
				"1532:10111213", "1532:14151617", "1532:18191A1B", "1532:1C1D1E1F");
		dfu.startDfuPacket(gatt);
		idle();
		assertEquals("1 start check 0", messages.get(2));
		// The band's replies 0x10, op, 0x01 move the update through ops 1 and 2 into data
		// transfer.
		notifyControl(0x10, 0x01, 0x01);
		notifyControl(0x10, 0x02, 0x01);
		assertEquals(start, writes);

		writes.clear();
		// 0x11 reports 0x20 = 32 bytes received, little-endian, so the last two packets, bytes 20
		// to 27, go out and progress reaches 100.
		notifyControl(0x11, 0x20, 0, 0, 0);
		assertEquals(List.of("1532:20212223", "1532:24252627"), writes);
		assertEquals("0 data trans 100", messages.get(messages.size() - 1));

		writes.clear();
		// Replies to ops 3 and 4 lead to the writes 04 and 05, and the update reports that it is
		// over.
		notifyControl(0x10, 0x03, 0x01);
		notifyControl(0x10, 0x04, 0x01);
		assertEquals(List.of("1531:04", "1531:05"), writes);
		assertEquals("0 data trans over 100", messages.get(messages.size() - 1));

		// A second update on the same instance starts from the file again.
		writes.clear();
		dfu.initDfu(new File(folder.getRoot(), "band.hex").getPath(), gatt, false);
		dfu.startDfuPacket(gatt);
		idle();
		notifyControl(0x10, 0x01, 0x01);
		notifyControl(0x10, 0x02, 0x01);
		assertEquals(start, writes);
	}

	@Test
	public void firmwareUpdateErrors() throws Exception {
		startDfu(null, false);
		// The data record claims 0x10 bytes but carries none, so the check fails with code 4.
		startDfu(":020000040000FA\n:10000000AB\n", false);
		// A valid file without the service ends in code 5, naming the service UUID.
		startDfu(HEX, false);
		assertEquals(List.of("2 hex file not found 0", "4 check hex file failed 0",
				"5 can not find service with " + SERVICE + " 0"), messages);
	}
}
