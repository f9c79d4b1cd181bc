/*
 * Turns the byte chunks a band sends over BLE into whole packets, checks them and reports their
 * contents to an OnBleNotification listener. It also writes commands built by ComposePacket to an
 * output stream. The constructor must succeed first: it validates a licence asset, and only then
 * allocates the buffers and the composer, and sendPacket does nothing until that has happened.
 * getArray collects chunks in rxBuf until the length in bytes 6 and 7 is met, copies the packet to
 * packetBuf and branches on the command byte at 8 and the key at 9. Some replies trigger further
 * requests, such as the three-part sleep read and the ack sent after data records.
 */
package com.drariro.air.ble;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Parser {
	public static final String SDK_VERSION = "2.0.5";
	/**
	 * Collects incoming chunks until a full packet is present, and also serves as the lock for
	 * getArray.
	 */
	private byte[] rxBuf;
	/**
	 * Holds the latest complete packet, which the dispatch in getArray and parseSettings both
	 * read.
	 */
	private byte[] packetBuf;
	private int rxLength;
	/**
	 * Total packet length, taken from bytes 6 and 7 once eight bytes have arrived.
	 */
	private int packetLength;
	/**
	 * True once a header with a usable length has been read while the rest of the packet is still
	 * arriving.
	 */
	private boolean packetStarted;
	private ComposePacket composer;
	private OutputStream output;
	private OnBleNotification listener;
	static {
		System.loadLibrary("parser-air");
	}

	protected native byte[] encrypt(byte[] frame);

	private native byte[] Aes(byte[] data, int cry);

	private native Sleep getSleepParser(byte[] b);

	private native int getDetailCode(byte[] b);

	private native int getSecretCode(byte[] b);

	private native Raw[] getRawSteps(byte[] b);

	/**
	 * Licence asset bytes; the single read call fills at most 512 of them.
	 */
	private byte[] licenceBuf = new byte[512];

	/**
	 * Three 120-byte sleep parts stored at fixed offsets, which the native parser then reads as
	 * one 360-byte block.
	 */
	private byte[] sleepBuf = new byte[120 * 3];
	/**
	 * Set only at the end of a successful constructor, and checked by sendPacket.
	 */
	private boolean initialized = false;

	public Parser(OutputStream output, Context mContext, String pack) {
		InputStream ins = null;
		try {
			try {
				ins = mContext.getAssets().open(mContext.getPackageName() + "_licence.mil");
			} catch (Exception e) {

			}
			if (null == ins) {
				throw new Exception("licence not found");
			}
			int len;
			// Only one read call is made, so at most 512 bytes of the asset are used, and a result
			// of -1 means the asset is empty.
			if ((len = ins.read(licenceBuf)) < 0) {
				throw new Exception("licence empty");
			}
			byte[] buffer = new byte[len];
			System.arraycopy(licenceBuf, 0, buffer, 0, buffer.length);
			// The decrypted bytes must form a JSON object that has a type field and a packet field
			// equal to this app's package name.
			buffer = Aes(buffer, 1);
			String dates = null;
			JSONObject jsonObject = new JSONObject(new String(buffer));
			if (!jsonObject.has("type")) {
				throw new Exception("licence miss value");
			}
			int type = jsonObject.optInt("type", 0);
			// Type 1 skips the expiry check. Other types compare the stored value with today
			// written as an eight-digit yyyyMMdd number, so a licence passes on the day the two
			// are equal and fails only once today is larger.
			if (type != 1) {
				long invaluable = jsonObject.optLong("Invaluable", 0);
				dates = new SimpleDateFormat("yyyyMMdd").format(new Date());
				if (invaluable < Integer.valueOf(dates).intValue()) {
					throw new Exception("licence time out");
				}
			}
			if (!mContext.getPackageName().equals(
					jsonObject.optString("packet"))) {
				throw new Exception("licence packet error");
			}
			// Buffers and the composer are created only after every licence check passes, so a
			// failed check leaves no usable parser.
			packetStarted = false;
			packetBuf = new byte[1024];
			rxBuf = new byte[1024];
			packetLength = 0;
			rxLength = 0;
			this.output = output;
			composer = new ComposePacket(mContext, this);
			initialized = true;
		} catch (Throwable t) {
			// Checked exceptions from the checks above leave the constructor unwrapped, so no
			// throws clause is needed.
			throw Parser.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Set by getSpData so the next time reply (command 4) is answered with an ack instead of being
	 * reported through onSetTime.
	 */
	private boolean awaitingSpData = false;
	
	/**
	 * Starts a sport-data read by sending the current time with awaitingSpData set, so getArray
	 * acks the device's reply.
	 */
	public void getSpData() {
		awaitingSpData = true;
		setTime(Calendar.getInstance());
	}

	private void sendAck() {
		sendPacket(composer.ackCommand((byte) 0));
	}

	/**
	 * Appends size bytes from recbuffer to rxBuf and, when a whole packet is present, dispatches
	 * it. A packet may be split across chunks anywhere, but bytes that follow a packet's end in
	 * the same chunk are discarded, because rxLength is reset to zero.
	 */
	public void getArray(byte[] recbuffer, int size) {
		if (rxBuf == null) {
			return;
		}
		synchronized (rxBuf) {
			try {
				// A full buffer is reset and the incoming chunk is dropped.
				if (rxLength >= rxBuf.length) {
					rxLength = 0;
				} else {
					// Bad arguments, or a chunk that would overflow rxBuf, abandon the partial
					// packet.
					if (recbuffer == null || size < 0 || size > recbuffer.length
							|| size > rxBuf.length - rxLength) {
						rxLength = 0;
						packetStarted = false;
						return;
					}
					System.arraycopy(recbuffer, 0, rxBuf, rxLength, size);
					rxLength += size;
					if (!packetStarted && rxLength >= 8) {
						// Big-endian length of the whole packet: bytes 0x00 and 0x14 give 20, so
						// dispatch waits until 20 bytes have arrived.
						packetLength = ((rxBuf[6] & 0xFF) << 8)
								+ (rxBuf[7] & 0xFF);
						// A length of 8 or less cannot reach the command byte, and one over 1024
						// cannot fit packetBuf, so these bytes are dropped.
						if (packetLength <= 8 || packetLength > packetBuf.length) {
							rxLength = 0;
							return;
						}
						packetStarted = true;
					}
					if (packetStarted && rxLength >= packetLength) {
						rxLength = 0;
						packetStarted = false;
						System.arraycopy(rxBuf, 0, packetBuf, 0, packetLength);
						// Byte 8 is the command, and each case below reads its own fields at fixed
						// offsets.
						switch (packetBuf[8] & 0xff) {
						case 4:
							// A time reply that follows getSpData is acknowledged once instead of
							// being reported.
							if (awaitingSpData) {
								awaitingSpData = false;
								sendAck();
							} else {
								if (listener != null) {
									listener.onSetTime();
								}
							}
							break;
						case 146:
							if (listener != null) {
								listener.onDeviceoff();
							}
							break;
						case 8:
							// A failed check reports the key at byte 9 and sends no ack.
							if (!verifyChecksum(packetBuf)) {
								if (listener != null) {
									listener.onCrcError(packetBuf[9]);
								}
								rxLength = 0;
								break;
							}
							switch (packetBuf[9]) {
							// Key 3 carries current totals and battery, and an ack is sent after
							// reporting them.
							case 3:
								if (verifyChecksum(packetBuf)) {
									int cal = getCurrentCal(packetBuf);
									int step = getCurrentStep(packetBuf);
									int dist = getCurrentDis(packetBuf);
									int bat = getCurrentBat(packetBuf);
									if (listener != null) {
										listener.onGetCurSp(step, dist, cal, bat);
									}
								}
								sendAck();
								break;
							case 2:
								if (verifyChecksum(packetBuf)) {
									// rawFrame keeps the native count plus 12 bytes. A negative
									// count, or one that would read past packetLength, skips the
									// record with no ack; with packetLength 40, any count above 28
									// is rejected.
									int detailCode = getDetailCode(packetBuf);
									if (detailCode < 0 || detailCode > packetLength - 12) {
										break;
									}
									byte[] rawFrame = new byte[detailCode + 12];
									System.arraycopy(packetBuf, 0, rawFrame, 0,
											rawFrame.length);
									Raw[] raws = getRawSteps(rawFrame);
									if (listener != null) {
										listener.onGetRawSp(raws);
									}
									sendAck();
								}
								break;
							case 1:
								if (verifyChecksum(packetBuf)) {
									// History day: byte 11 is the year as an offset from 2000, and
									// bytes 12 and 13 are month and day, formatted as yyyy-MM-dd.
									int hyear = 2000 + (packetBuf[11] & 0xFF);
									int hmon = packetBuf[12] & 0xff;
									int hday = packetBuf[13] & 0xff;
									String hdate = String.format("%1$04d-%2$02d-%3$02d", hyear, hmon, hday);
									long hcal = getCurrentCal(packetBuf);
									long hstep = getCurrentStep(packetBuf);
									long hdist = getCurrentDis(packetBuf);
									if (listener != null) {
										listener.onGetHisSp(hdate, hstep, hdist, hcal);
									}
								}
								sendAck();
								break;
							// Key 0 ends the sport-data transfer, and no ack is sent.
							case 0:
								if (listener != null) {
									listener.onSpDataFinished();
								}
								break;
							case 6:
								switch (packetBuf[10] & 0xff) {
								case 1:
									// Packet length less 13 gives the record bytes, in 28-byte
									// records: a two-byte year, month, day and 24 values. A packet
									// length of 69 gives 56, read as records at offsets 0 and 28.
									int hrlength = ((packetBuf[6] & 0xff) << 8) + (packetBuf[7] & 0xff) - 13;
									if (hrlength > 24) {
										ArrayList<HeartRate> list = new ArrayList<HeartRate>();
										for (int i = 0; i < hrlength; i += 28) {
											int hryear = ((packetBuf[i + 11] & 0xff) << 8)
													+ (packetBuf[i + 12] & 0xff);
											int hrmonth = packetBuf[i + 13] & 0xff;
											int hrday = packetBuf[i + 14] & 0xff;
											String hrdate = String.format(
													"%1$04d-%2$02d-%3$02d", hryear,
													hrmonth, hrday);
											byte[] hrarr = new byte[24];
											System.arraycopy(packetBuf, i + 15, hrarr, 0,
													hrarr.length);
											list.add(new HeartRate(hrdate, hrarr));
										}
										// Heart-rate lists and live readings reach the listener
										// only when it also implements OnBleHrNotification.
										if (listener instanceof OnBleHrNotification) {
											((OnBleHrNotification) listener).onReadHeartRateDatas(list);
										}
									}
									break;
			
								case 2:
									// A live reading of 0 is not reported.
									if ((packetBuf[11] & 0xff) > 0) {
										if (listener instanceof OnBleHrNotification) {
											((OnBleHrNotification) listener).receiveHeartRate(packetBuf[11] & 0xff);
										}
									}
									break;
								}
								break;
							case 4:
								// Byte 10 numbers the sleep part. Parts 1 and 2 request the next
								// part, and part 3 parses whatever sleepBuf holds, so parts 1 and
								// 2 must have arrived earlier in the same read.
								switch (packetBuf[10]) {
								case 1:
									System.arraycopy(packetBuf, 11, sleepBuf, 0, 120);
									sendPacket(composer.sleepCommand((byte) 4, (byte) 2));
									break;
								case 2:
									System.arraycopy(packetBuf, 11, sleepBuf, 120, 120);
									sendPacket(composer.sleepCommand((byte) 4, (byte) 3));
									break;
								case 3:
									System.arraycopy(packetBuf, 11, sleepBuf, 240, 120);
									if (listener != null) {
										Sleep sleep = getSleepParser(sleepBuf);
										listener.onGetSleepData(sleep);
									}
									break;
								}
								break;
							case 5:
								if (verifyChecksum(packetBuf)) {
									// Bytes 10 to 13 and 14 to 17 are big-endian 32-bit step and
									// calorie counts.
									long step = ((packetBuf[10] & 0xff) << 24)
											+ ((packetBuf[11] & 0xff) << 16)
											+ ((packetBuf[12] & 0xff) << 8)
											+ (packetBuf[13] & 0xff);
									long cal = ((packetBuf[14] & 0xff) << 24)
											+ ((packetBuf[15] & 0xff) << 16)
											+ ((packetBuf[16] & 0xff) << 8)
											+ (packetBuf[17] & 0xff);
									if (listener != null) {
										// Distance is reported as steps times 6 and calories as
										// the count times 100, so 1000 steps gives a distance of
										// 6000.
										listener.onGetAdvSp(step, step * 6, cal * 100);
									}
								}
								break;
							}
							break;
						case ComposePacket.CALLS:
							// A call reply is reported only when byte 9 is 1, byte 10 repeats the
							// command and byte 11 is 4.
							if (packetBuf[9] == 0x01
									&& (packetBuf[10] & 0xff) == ComposePacket.CALLS) {
								switch (packetBuf[11]) {
								case 4:
									if (listener != null) {
										listener.onGetCallphone();
									}
									break;
								default:
									break;
								}
							}
							break;
						case ComposePacket.SETTINGS:
							// Key 0 acknowledges a setting write and names the setting in byte 11;
							// key 1 carries the full settings read.
							switch (packetBuf[9]) {
							case 0:
								switch (packetBuf[11]) {
								case 4:
									if (listener != null) {
										listener.onStepLenSet();
									}
									break;
								case 13:
									if (listener != null) {
										listener.onAirDisplaySet();
									}
									break;
								case 37:
									if (listener != null) {
										listener.onPressVibrateSet();
									}
									break;
								case 7:
									if (listener != null) {
										listener.onAlarmSet();
									}
									break;
								case 16:
									if (listener != null) {
										listener.onAntiLostSet();
									}
									break;
								case 5:
									if (listener != null) {
										listener.onVibrateSet();
									}
									break;
								// Setting ids with no dedicated callback are passed on raw.
								default:
									if (listener != null) {
										listener.onSettingsChanged(packetBuf[11]);
									}
									break;
								}
								break;
							case 1:
								parseSettings();
								break;
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any exception during dispatch, such as an index past the end of the packet,
				// clears the partial state so the next chunk starts fresh.
				rxLength = 0;
				packetStarted = false;
				e.printStackTrace();
			}
		}
	}

	public void SendPhoneCall(String name, String phoneNumber) throws UnsupportedEncodingException {
		sendPacket(composer.notificationCommand(name, phoneNumber, true));
	}

	public void SendCallIncome(String number) {
		sendPacket(composer.callIncomeCommand(number));
	}

	public void SendCallWithNumber(String number) {
		sendPacket(composer.callWithNumberCommand(number));
	}

	public void SendMsgIncome() {
		sendPacket(composer.msgIncomeCommand(1));
	}

	public void SendGetSleep() {
		sendPacket(composer.sleepCommand((byte) 4, (byte) 1));
	}

	public void SendCallEnd() {
		sendPacket(composer.callEndCommand());
	}

	public void SendNotification(String message, String repeat) throws UnsupportedEncodingException {
		sendPacket(composer.notificationCommand(message, repeat, false));
	}

	public void readConfig() {
		sendPacket(composer.readConfigCommand());
	}

	/**
	 * Asks the native code for the frame length and copies all but the last two bytes of that
	 * length into a buffer, which goes to encrypt. The packet passes only if the result's last two
	 * bytes equal the packet's bytes at the same positions. Any exception counts as a failed
	 * check.
	 */
	private boolean verifyChecksum(byte[] packet) {
		try {
			byte[] buffer = new byte[getSecretCode(packet)];
			System.arraycopy(packet, 0, buffer, 0, buffer.length - 2);
			byte[] hash = encrypt(buffer);
			if (hash[buffer.length - 2] != packet[buffer.length - 2]
					|| hash[buffer.length - 1] != packet[buffer.length - 1]) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * hz true sends 0 and false sends 1.
	 */
	public void setHZAir(boolean hz) {
		sendPacket(composer.hzAirCommand(hz ? 0 : 1));
	}
	
	public void sendAirDisplay(int duration, int sensitivity) {
		sendPacket(composer.airDisplayCommand(duration, sensitivity));
	}
	
	public void sendPressVibrate(boolean enable) {
		sendPacket(composer.pressVibrateCommand(enable));
	}
	
	/**
	 * Does nothing before the constructor completes. Write errors are printed, not thrown, so
	 * callers cannot tell that a command failed.
	 */
	private void sendPacket(byte[] packet) {
		if (!initialized) {
			return;
		}
		try {
			output.write(packet, 0, packet.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setIsAntiLost(boolean isLost) {
		sendPacket(composer.antiLostCommand(isLost));
	}

	public void readIsAntiLost() {
		sendPacket(composer.readAntiLostCommand());
	}

	public native int getCurrentBat(byte[] packet);

	public native int getCurrentStep(byte[] packet);

	public native int getCurrentCal(byte[] packet);

	public native int getCurrentDis(byte[] packet);

	public void setSitLong(boolean isReset, int firstDetectStartHour,
			int firstDetectStartMin, int firstDetectEndHour,
			int firstDetectEndMin, int firstLongSit, boolean isLunchReset,
			int lunchDetectStartHour, int lunchDetectStartMin,
			int lunchDetectEndHour, int lunchDetectEndMin, int lunchLongSit) {
		sendPacket(composer.sitLongCommand(isReset, firstDetectStartHour,
				firstDetectStartMin, firstDetectEndHour, firstDetectEndMin,
				firstLongSit, isLunchReset, lunchDetectStartHour,
				lunchDetectStartMin, lunchDetectEndHour, lunchDetectEndMin,
				lunchLongSit));
	}

	public void setStepLen(int stepLen) {
		sendPacket(composer.stepLenCommand(stepLen));
	}

	/**
	 * Time commands are serialized with each other on this parser's lock; other sends do not take
	 * it.
	 */
	public void setTime(Calendar c) {
		synchronized (this) {
			sendPacket(composer.timeCommand(c));
		}
	}

	public void setTime(int min, int sec, int weekday) {
		synchronized (this) {
			sendPacket(composer.timeFieldsCommand(min, weekday));
		}
	}

	public void readHeartRate() {
		sendPacket(composer.readHeartRateCommand());
	}

	public void setOnBleNotification(OnBleNotification listener) {
		this.listener = listener;
	}

	/**
	 * Scans the settings packet for entries that start with the SETTINGS byte, followed by a key,
	 * a length at +2 and the value from +3. Each key is searched separately, from offset 10 up to
	 * the packet length less 4, and only its first match is used. Results go into both a map and a
	 * MilPreference, which are handed to onGetSettings.
	 */
	private void parseSettings() {
		MilPreference preference = new MilPreference();
		HashMap<String, Object> map = new HashMap<String, Object>();
		String deviceName = "";
		String deviceId = "";
		String hexVer = "";
		String firmware = "";
		String brand = "";
		String sn = "";
		int length = (packetBuf[7] & 0xff) + ((packetBuf[6] & 0xff) << 8);
		length -= 4;
		int stepLen = 0;
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 4) {
				// Step length is the first value byte.
				stepLen = packetBuf[i + 3] & 0xff;
				map.put("steplen", stepLen);
				preference.setStepLen(stepLen);
				break;
			}
		}
		int vibrateMode = 0;
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 5) {
				vibrateMode = packetBuf[i + 3] & 0xff;
				map.put("Vibrate", packetBuf[i + 3]);
				preference.setVibrate(vibrateMode == 1);
				break;
			}
		}
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 7) {
				// The alarm value holds, for each of two alarms, an on flag (1 means on), an hour
				// and a minute.
				byte oneIsOn = packetBuf[i + 3];
				byte onehour = packetBuf[i + 4];
				byte onemin = packetBuf[i + 5];
				MilPreference.MilAlarm first = new MilPreference.MilAlarm();
				MilPreference.MilAlarm second = new MilPreference.MilAlarm();
				first.hour = onehour;
				first.min = onemin;
				first.isOpen = (oneIsOn == 1);

				byte twoIsOn = packetBuf[i + 6];
				byte twohour = packetBuf[i + 7];
				byte twomin = packetBuf[i + 8];

				second.hour = twohour;
				second.min = twomin;
				second.isOpen = (twoIsOn == 1);

				// Weekday masks follow as a 0x9e 0x23 entry at i + 9, with one mask byte per alarm
				// after its length byte, at i + 12 and i + 13.
				if ((packetBuf[i + 9] & 0xff) == ComposePacket.SETTINGS
						&& (packetBuf[i + 10] == 0x23)) {
					String oneAlarmWeek = byteToBinary(packetBuf[i + 12]);
					String twoAlarmWeek = byteToBinary(packetBuf[i + 13]);
					StringBuffer oneDay = new StringBuffer();
					// Skips the mask's top bit and joins the other seven with dashes, so mask
					// 00000101 gives 0-0-0-0-1-0-1.
					for (int j = 1; j < oneAlarmWeek.length(); j++) {
						oneDay.append(oneAlarmWeek.charAt(j));
						if (j != oneAlarmWeek.length() - 1) {
							oneDay.append("-");
						}
					}
					first.workDays = oneDay.toString();
					StringBuffer twoDay = new StringBuffer();
					for (int j = 1; j < twoAlarmWeek.length(); j++) {
						twoDay.append(twoAlarmWeek.charAt(j));
						if (j != twoAlarmWeek.length() - 1) {
							twoDay.append("-");
						}
					}
					second.workDays = twoDay.toString();
					map.put("oneAlarmWeek", oneDay.toString());
					map.put("twoAlarmWeek", twoDay.toString());
				}
				// The six raw alarm bytes are also kept under AlarmsSettings.
				byte[] arr = new byte[6];
				System.arraycopy(packetBuf, i + 3, arr, 0, 6);
				map.put("AlarmsSettings", arr);

				ArrayList<MilPreference.MilAlarm> alarms = new ArrayList<MilPreference.MilAlarm>();
				alarms.add(first);
				alarms.add(second);
				preference.setAlarms(alarms);
				break;
			}
		}
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 13) {
				// Language is at +4 and lift-wrist at +5, where 1 means on.
				map.put("liftwrist", packetBuf[i + 5]);
				map.put("languge", packetBuf[i + 4]);
				preference.setHandsUp(packetBuf[i + 5] == 1);
				preference.setLanguge(packetBuf[i + 4]);
				break;
			}
		}
		int antiLost = 0;
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 0x10) {
				antiLost = packetBuf[i + 3];
				map.put("isAntiLost", antiLost == 1);
				preference.setAntiLost(antiLost == 1);
				break;
			}
		}
		int pressVibrate = 0;
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 37) {
				pressVibrate = packetBuf[i + 3];
				map.put("pressVibrate", pressVibrate);
				preference.setPressVibrate(pressVibrate == 1);
				break;
			}
		}

		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 20) {
				// A string value stops at a zero byte or after the count in the length byte. The
				// map and preference are updated once per character, so a value whose first byte
				// is zero is never stored.
				for (int j = 0; j < packetBuf[i + 2]; j++) {
					if (packetBuf[i + 3 + j] == 0) {
						break;
					}
					deviceName += (char) packetBuf[i + 3 + j];
					map.put("deviceName", deviceName);
					preference.setDeviceName(deviceName);
				}
				break;
			}
		}
		for (int i = 10; i < length; i++) {
			// The device id entry is read only when its length byte is 16.
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 21
					&& (packetBuf[i + 2] & 0xff) == 0x10) {
				for (int j = 0; j < packetBuf[i + 2]; j++) {
					if (packetBuf[i + 3 + j] == 0) {
						break;
					}
					deviceId += (char) packetBuf[i + 3 + j];
					map.put("deviceId", deviceId);
					preference.setDeviceId(deviceId);
				}
				break;
			}
		}
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 22) {
				for (int j = 0; j < packetBuf[i + 2]; j++) {
					if (packetBuf[i + 3 + j] == 0) {
						break;
					}
					hexVer += (char) packetBuf[i + 3 + j];
					map.put("hexVer", hexVer);
					preference.setHexVersion(hexVer);
				}
				break;
			}
		}
		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 23) {
				for (int j = 0; j < packetBuf[i + 2]; j++) {
					if (packetBuf[i + 3 + j] == 0) {
						break;
					}
					firmware += (char) packetBuf[i + 3 + j];
				}
				break;
			}
		}

		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 24) {
				for (int j = 0; j < packetBuf[i + 2]; j++) {
					if (packetBuf[i + 3 + j] == 0) {
						break;
					}
					brand += (char) packetBuf[i + 3 + j];
				}
				break;
			}
		}

		for (int i = 10; i < length; i++) {
			if ((packetBuf[i] & 0xff) == ComposePacket.SETTINGS
					&& (packetBuf[i + 1] & 0xff) == 25) {
				for (int j = 0; j < packetBuf[i + 2]; j++) {
					if (packetBuf[i + 3 + j] == 0) {
						break;
					}
					sn += (char) packetBuf[i + 3 + j];
				}
				break;
			}
		}
		if (listener != null) {
			listener.onGetSettings(map, preference);
		}
	}

	public void setVibrateEn(boolean on) {
		sendPacket(composer.vibrateCommand(on));
	}

	/**
	 * alarms holds six ints: the on flag, hour and minute of the first alarm, then the same for
	 * the second. Only a flag of exactly 1 turns an alarm on.
	 */
	public void setAlarm(int[] alarms, String vibrationName, String slotname) {
		boolean one = true;
		boolean two = true;
		if (alarms[0] != 1) {
			one = false;
		}
		int onehour = alarms[1];
		int onemin = alarms[2];
		if (alarms[3] != 1) {
			two = false;
		}
		int twohour = alarms[4];
		int twomin = alarms[5];
		sendPacket(composer.alarmCommand(one, onehour, onemin, two, twohour, twomin,
				vibrationName, slotname));
	}

	/**
	 * Returns the eight low bits as a string of 0s and 1s. Short results are left-padded, so 5
	 * gives 101, which becomes 00000101. A negative byte gives 32 digits and the substring keeps
	 * the last eight, so -1 gives 11111111.
	 */
	private static String byteToBinary(byte b) {
		String binary = Integer.toBinaryString(b);
		int len;
		if (((len = binary.length()) < 8) || (b < 0)) {
			binary = "00000000" + binary;
			binary = binary.substring(len, len + 8);
		}
		return binary;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
