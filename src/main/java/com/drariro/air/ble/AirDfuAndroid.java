/*
 * Reads a firmware file of hex text records, checks and sums its data records, and streams that
 * data to a device over Bluetooth LE GATT. It uses a control characteristic (FW_CHARA_1531) and a
 * data characteristic (FW_CHARA_1532) in service FW_SER_1530. initDfu must run first: it parses
 * the records into buffer, computes imageSize and checker, enables notifications on FW_CHARA_1531
 * and sets STATE_FW to start. startDfuPacket then writes the 0x01 command; after that,
 * dfuCharacteristicCtrl handles events for both characteristics and dfuCharacteristicData handles
 * values read from FW_CHARA_1531. Together they move the shared STATE_FW through the size,
 * checksum, transfer and validate steps, sending data records in windows of maxCredits per 0x11
 * value. Results and progress go out through DfuProgress.onGetMessage codes.
 */
package com.drariro.air.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AirDfuAndroid {
    static {
        // Supplies the native checkAirI and checkAirII; a missing library makes loadLibrary throw
        // UnsatisfiedLinkError when the class is first initialised.
        System.loadLibrary("parser-air");
    }

    /**
     * Status codes passed as the first argument of onGetMessage; DFD_CHECK_SUCCESS (0) and
     * DFD_START_ORDER (1) are declared further down.
     */
    public static final int DFD_HEX_NOT_FOUND = 2;
    public static final int DFD_WAIT_NOTIFY = 3;
    public static final int DFD_HEX_CHECK_ERROR = 4;
    public static final int DFD_ERROR = 5;
    public static final int DFD_IN_PROGRESS = 6;

    /**
     * Decodes pairs of hex digits into bytes, e.g. "0A1F" gives {0x0A, 0x1F}; null, empty or
     * odd-length input returns null.
     */
    protected static byte[] strToBytes(String src) {

        if (src == null || src.length() == 0 || src.length() % 2 != 0) {
            return null;
        }

        byte[] arrRes = new byte[src.length() / 2];

        // A non-hex character makes Integer.parseInt throw NumberFormatException; pairs above 7F
        // wrap to negative bytes through the cast, e.g. "FF" becomes -1.
        for (int i = 0; i < src.length() - 1; i += 2) {
            arrRes[i / 2] = (byte) Integer.parseInt(src.substring(i, i + 2), 16);
        }

        return arrRes;
    }

    /**
     * initDfu throws ClassNotFoundException while this is 0.
     */
    private int dfu = 1;

    /**
     * The three strings must be UUID text, or UUID.fromString throws IllegalArgumentException.
     */
    public AirDfuAndroid(Context context, DfuProgress dfuProgress, String FW_1530,
            String FW_CHARA_1532, String FW_CHARA_1531, Parser parser) {

        this.FW_CHARA_1531 = UUID.fromString(FW_CHARA_1531);
        this.FW_CHARA_1532 = UUID.fromString(FW_CHARA_1532);
        FW_SER_1530 = UUID.fromString(FW_1530);
        this.dfuProgress = dfuProgress;
        this.context = context;
    }

    private Context context;
    private UUID FW_SER_1530 ;
    private UUID FW_CHARA_1531;
    private UUID FW_CHARA_1532;

    /**
     * Low 16 bits of checkercode2, low byte first; it is written to FW_CHARA_1532 in the
     * RECEIVE_INIT step.
     */
    protected byte[] checker = new byte[2];
    /**
     * Total data bytes as four bytes, low byte first; it is written to FW_CHARA_1532 in the START
     * step.
     */
    protected byte[] imageSize = new byte[4];
    /**
     * Sum of the length bytes of all data records and the divisor for progress percentages.
     */
    private int datalen = 0;
    private DfuProgress dfuProgress;

    private BluetoothGattService dfuService;

    /**
     * Each call gets the running value and len bytes from offset; its result is passed back in for
     * the next record.
     */
    private native int checkAirI(int crc, byte[] data, int offset, int len);
    private native int checkAirII(int crc, byte[] data, int offset, int len);

    /**
     * Decoded records in file order: byte 0 is the data length, byte 3 the record type, and data
     * starts at byte 4.
     */
    private ArrayList<byte[]> buffer = new ArrayList<byte[]>();

    /**
     * Loads an asset (isFromResource) or a file path. A missing or malformed file, a null gatt or
     * a missing service is reported through onGetMessage and ends the call without throwing, but
     * stream read errors propagate.
     */
    public void initDfu(String path, BluetoothGatt gatt, boolean isFromResource) throws Exception {

        if (dfu == 0) {
            throw new ClassNotFoundException("AirDfuAndroid");
        }

        InputStream fis = null;

        if (isFromResource) {
            try {
                fis = context.getResources().getAssets().open(path);
            } catch (Exception e) {
                // File not found
                dfuProgress.onGetMessage(DFD_HEX_NOT_FOUND,
                        "hex file not found", 0);
                return;
            }
        } else {
            File file = new File(path);
            if (!file.exists()) {
                // File not found
                dfuProgress.onGetMessage(DFD_HEX_NOT_FOUND,
                        "hex file not found", 0);
                return;
            }
            fis = new FileInputStream(file);
        }

        if (fis == null) {
            // File not found
            dfuProgress.onGetMessage(DFD_HEX_NOT_FOUND,
                    "hex file not found", 0);
            return;
        }

        BufferedReader dr = new BufferedReader(new InputStreamReader(fis));
        String str = null;
        // The records, datalen and the send position restart on each call.
        datalen = 0;
        buffer.clear();
        index = 0;
        sentBytes = 0;

        // Each hex line without its leading ':' is decoded into bytes
        try {
            while ((str = dr.readLine()) != null) {
                // An empty line, or one whose digits after the first character are odd or empty,
                // becomes null; one such line aborts the whole load with DFD_HEX_CHECK_ERROR.
                byte[] record = str.length() > 0
                        ? strToBytes(str.substring(1, str.length())) : null;
                if (!isValidRecord(record)) {
                    if (dfuProgress != null) {
                        dfuProgress.onGetMessage(DFD_HEX_CHECK_ERROR,
                                "check hex file failed", 0);
                    }
                    return;
                }
                buffer.add(record);
            }
        } finally {
            dr.close();
        }
        // Both checks start at 65535 and carry across records in file order, so the record order
        // changes the result.
        int checkercode = 65535;
        int checkercode2 = 65535;

        // Only data records (type 0x00) count towards size and checksum
        for (int i = 0; i < buffer.size(); i++) {
            byte[] line = buffer.get(i);
            if (line[3] == 0x00) {
                // line[0] is a signed byte, but isValidRecord only accepts data lengths from 0 to
                // 127, so nothing is subtracted here.
                datalen += line[0];
                checkercode = checkAirI(checkercode, line, 4, line[0]);
                checkercode2 = checkAirII(checkercode2, line, 4, line[0]);
            }
        }

        // For example, datalen 0x012345 gives imageSize {0x45, 0x23, 0x01, 0x00}.
        imageSize[3] = (byte) ((datalen >>> 24) & 0xFF);
        imageSize[2] = (byte) ((datalen >>> 16) & 0xFF);
        imageSize[1] = (byte) ((datalen >>> 8) & 0xFF);
        imageSize[0] = (byte) ((datalen) & 0xFF);

        // For example, 0x1234 gives {0x34, 0x12}; higher bits are dropped.
        checker[1] = (byte) ((checkercode2 >>> 8) & 0xFF);
        checker[0] = (byte) ((checkercode2) & 0xFF);

        // Parsing happens before this check, so a null gatt still leaves buffer, imageSize and
        // checker filled.
        if (gatt == null) {
            if (dfuProgress != null) {
                dfuProgress.onGetMessage(DFD_ERROR, "gatt is null",
                        0);
            }
            return;
        }

        dfuService = gatt.getService(FW_SER_1530);

        if (dfuService == null) {
            if (dfuProgress != null) {
                dfuProgress.onGetMessage(DFD_ERROR,
                        "can not find service with " + FW_SER_1530, 0);
            }
            return;
        }

        if (dfuProgress != null) {
            dfuProgress.onGetMessage(DFD_CHECK_SUCCESS, "hex file loaded", 0);
        }

        prepareDfuPacket(gatt);
    }

    /**
     * A data record (type 0x00) also needs a non-negative length that fits after the four header
     * bytes, e.g. length 0x10 needs at least 20 bytes. Other record types pass on the header
     * alone.
     */
    private static boolean isValidRecord(byte[] line) {
        if (line == null || line.length < 4) {
            return false;
        }
        return line[3] != 0x00 || (line[0] >= 0 && 4 + line[0] <= line.length);
    }

    /**
     * Enables notifications for FW_CHARA_1531 and then sets the state to START, which
     * startDfuPacket requires.
     */
    private void prepareDfuPacket(BluetoothGatt gatt) {
        BluetoothGattCharacteristic notifyCharacteristic = dfuService
                .getCharacteristic(FW_CHARA_1531);
        if (notifyCharacteristic == null) {
            if (dfuProgress != null) {
                dfuProgress.onGetMessage(DFD_ERROR, "can not find characteristic with " + FW_CHARA_1531,
                        0);
            }
            return;
        }
        // setCharacteristicNotification only enables local delivery; writing
        // ENABLE_NOTIFICATION_VALUE into a descriptor is what asks the remote side to send them.
        gatt.setCharacteristicNotification(notifyCharacteristic, true);

        final List<BluetoothGattDescriptor> descriptors = notifyCharacteristic
                .getDescriptors();

        final BluetoothGattDescriptor descriptor = descriptors.get(0);

        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        // STATE_FW is static, so this resets the state that every instance sees.
        STATE_FW = STATE_FW_START;

        if (dfuProgress != null) {
            dfuProgress.onGetMessage(DFD_WAIT_NOTIFY,
                    "wait notify", 0);
        }

        return;
    }

    public static final int DFD_CHECK_SUCCESS = 0;

    private static final int DFD_START_ORDER = 1;

	
    /**
     * Writes 0x01 on FW_CHARA_1531 only in START and otherwise does nothing; dfuService must
     * already be set by initDfu.
     */
    public void startDfuPacket(BluetoothGatt gatt) {
        if (STATE_FW == STATE_FW_START) {
            BluetoothGattCharacteristic characteristic = dfuService
                    .getCharacteristic(FW_CHARA_1531);
            byte[] command0 = new byte[1];

            command0[0] = 0x01;

            characteristic.setValue(command0);
            gatt.writeCharacteristic(characteristic);
            if (dfuProgress != null) {
                dfuProgress.onGetMessage(DFD_START_ORDER,
                        "start check", 0);
            }
        }
    }
	

    /**
     * Position in buffer of the next record to scan. It advances past both sent data records and
     * skipped non-data records, and initDfu resets it.
     */
    private int index = 0;

    /**
     * Data bytes handed to writeCharacteristic so far.
     */
    private int sentBytes = 0;

    /**
     * On a FW_CHARA_1531 event, sends the next header value or the first data record according to
     * STATE_FW. On a FW_CHARA_1532 event in the transfer state, sends another record while credits
     * remain. Other characteristics are ignored.
     */
    public void dfuCharacteristicCtrl(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {

        BluetoothGattCharacteristic fwc;

        if (FW_CHARA_1531.equals(characteristic.getUuid())) {
            switch (STATE_FW) {
            // The state is left unchanged here; the reply 0x10 0x01 0x01 in dfuCharacteristicData
            // moves it on.
            case STATE_FW_START:
                fwc = dfuService.getCharacteristic(FW_CHARA_1532);

                fwc.setValue(imageSize);

                gatt.writeCharacteristic(fwc);

                if (dfuProgress != null) {
                    dfuProgress.onGetMessage(DFD_IN_PROGRESS,
                            "check hex size", 0);
                }

                break;
            // The reply 0x10 0x02 0x01 moves the state on to RECEIVE_FW.
            case STATE_FW_RECEIVE_INIT:

                fwc = dfuService.getCharacteristic(FW_CHARA_1532);

                fwc.setValue(checker);

                gatt.writeCharacteristic(fwc);

                if (dfuProgress != null) {
                    dfuProgress.onGetMessage(DFD_IN_PROGRESS,
                            "check hex value", 0);
                }

                break;
                // Writes {0x08, 0x08, 0x00} on the control characteristic; the next FW_CHARA_1531
                // event then lands in RECEIVE_FW_2.
                case STATE_FW_RECEIVE_FW:
                    STATE_FW = STATE_FW_RECEIVE_FW_2;
                    byte[] data = new byte[3];
                    data[0] = 0x08;
                    data[1] = 0x08;
                    characteristic.setValue(data);
                    gatt.writeCharacteristic(characteristic);
                    break;

                // Sends the first data record and opens a window: this record plus creditsLeft = 7
                // more, which events on FW_CHARA_1532 will send.
                case STATE_FW_RECEIVE_FW_2:
                    STATE_FW = STATE_FW_RECEIVE_FW_3;
                    fwc = dfuService.getCharacteristic(FW_CHARA_1532);
                    byte[] dat = null;
                    // Skips non-data records and copies the line[0] data bytes of the first data
                    // record from offset 4; once buffer is exhausted, dat stays null and nothing
                    // is written.
                    while(index < buffer.size()) {
                        byte[] line = buffer.get(index);
                        if(line[3] != 0x00) {
                            index++;
                            continue;
                        }
                        index++;

                        dat = new byte[line[0]];

                        sentBytes += dat.length;

                        System.arraycopy(line, 4, dat, 0, line[0]);

                        break;
                    }

                    if (dat != null) {
                        fwc.setValue(dat);
                        gatt.writeCharacteristic(fwc);
                    }
                    creditsLeft = maxCredits - 1;
                    break;

            default:
                break;
            }

        } else if (FW_CHARA_1532.equals(characteristic.getUuid())) {
            switch (STATE_FW) {
                case STATE_FW_RECEIVE_FW_3:
                    // With creditsLeft at 7 after the first record, seven more records go out,
                    // giving 8 per window; sending then waits for a 0x11 value on FW_CHARA_1531.
                    if (creditsLeft > 0) {
                    fwc = dfuService.getCharacteristic(FW_CHARA_1532);
                    byte[] dat = null;
                    while(index < buffer.size()) {
                        byte[] line = buffer.get(index);
                        if(line[3] != 0x00) {
                            index++;
                            continue;
                        }
                        index++;

                        dat = new byte[line[0]];

                        sentBytes += dat.length;

                        System.arraycopy(line, 4, dat, 0, line[0]);

                        break;
                    }

                    if (dat != null) {
                        fwc.setValue(dat);
                        gatt.writeCharacteristic(fwc);
                    }
                    // Truncated percentage, e.g. 300 of 1024 bytes gives 29.
                    if (dfuProgress != null) {
                        dfuProgress.onGetMessage(DFD_CHECK_SUCCESS,
                                "data trans", (int) ((float) sentBytes / datalen * 100f));
                    }
                    // The counter drops even when buffer is exhausted and nothing was written.
                    creditsLeft --;
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Window size in records; creditsLeft counts the sends still allowed in the current window.
     */
    int maxCredits = 8;
    int creditsLeft = 0;

    /**
     * Static, so all instances share one upload step.
     */
    private static int STATE_FW;

    private static final int STATE_FW_START = 0;

    private static final int STATE_FW_RECEIVE_INIT = 1;

    private static final int STATE_FW_RECEIVE_FW = 2;

    private static final int STATE_FW_RECEIVE_FW_2 = 22;

    private static final int STATE_FW_RECEIVE_FW_3 = 23;

    /**
     * Set by the 0x10 0x03 0x01 and 0x10 0x04 0x01 replies respectively.
     */
    private static final int STATE_FW_VALIDATE = 3;

    private static final int STATE_FW_VALIDATE_2 = 32;

    /**
     * Three-byte replies 0x10 0x03 0x01, 0x10 0x04 0x01 and 0x10 0x04 0x05 are acted on in any
     * state; start, init and transfer replies count only in their matching state. Values from
     * other characteristics are ignored.
     */
    public void dfuCharacteristicData(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {

        final byte[] data0;

        BluetoothGattCharacteristic fwc;

        if (FW_CHARA_1531.equals(characteristic.getUuid())) {

            data0 = characteristic.getValue();

            if (data0 == null) {
                return;
            }

            // These checks come before the state switch, so a validation reply is handled even
            // during the transfer.
            if (data0.length == 3) {
                // Moves to VALIDATE and answers with the 0x04 command.
                if (data0[0] == 0x10 && data0[1] == 0x03 && data0[2] == 0x01) {
                    STATE_FW = STATE_FW_VALIDATE;
                    byte[] command0 = new byte[1];

                    command0[0] = 0x04;

                    characteristic.setValue(command0);

                    gatt.writeCharacteristic(characteristic);
                    return;
                } else if (data0[0] == 0x10 && data0[1] == 0x04 && data0[2] == 0x01) {
                    STATE_FW = STATE_FW_VALIDATE_2;
                    byte[] command0 = new byte[1];

                    command0[0] = 0x05;

                    characteristic.setValue(command0);

                    gatt.writeCharacteristic(characteristic);

                    if (dfuProgress != null) {
                        dfuProgress.onGetMessage(DFD_CHECK_SUCCESS,
                                "data trans over", (int) ((float) sentBytes / datalen * 100f));
                    }

                    return;
                } else if (data0[0] == 0x10 && data0[1] == 0x04 && data0[2] == 0x05) {
                    if (dfuProgress != null) {
                        dfuProgress.onGetMessage(DFD_HEX_CHECK_ERROR,
                                "check hex file failed", 0);
                    }

                    return;
                }
            }
            switch (STATE_FW) {
            case STATE_FW_START:
                // Reply to 0x01: moves to RECEIVE_INIT and sends 0x02; the next FW_CHARA_1531
                // event makes dfuCharacteristicCtrl send checker.
                if (data0.length >= 3 && data0[0] == 0x10 && data0[1] == 0x01 && data0[2] == 0x01) {
                    STATE_FW = STATE_FW_RECEIVE_INIT;
                    byte[] command0 = new byte[1];

                    command0[0] = 0x02;

                    characteristic.setValue(command0);
                    gatt.writeCharacteristic(characteristic);
                }

                break;

            case STATE_FW_RECEIVE_INIT:
                // Reply to 0x02: moves to RECEIVE_FW and sends 0x03.
                if (data0.length >= 3 && data0[0] == 0x10 && data0[1] == 0x02 && data0[2] == 0x01) {
                    STATE_FW = STATE_FW_RECEIVE_FW;
                    byte[] command0 = new byte[1]; // 0x03

                    command0[0] = 0x03;

                    characteristic.setValue(command0);

                    gatt.writeCharacteristic(characteristic);
                }

                break;
                // A 0x11 value opens a new window: one record goes out here and creditsLeft
                // returns to 7.
                case STATE_FW_RECEIVE_FW_3:
                    if (data0.length > 0 && data0[0] == 0x11) {
                        fwc = dfuService.getCharacteristic(FW_CHARA_1532);
                        byte[] dat = null;
                        // Same scan as in dfuCharacteristicCtrl; index carries over from one
                        // window to the next.
                        while(index < buffer.size()) {
                            byte[] line = buffer.get(index);
                            if(line[3] != 0x00) {
                                index++;
                                continue;
                            }
                            index++;

                            dat = new byte[line[0]];

                            sentBytes += dat.length;

                            System.arraycopy(line, 4, dat, 0, line[0]);

                            break;
                        }

                        if (dat != null) {
                            fwc.setValue(dat);
                            gatt.writeCharacteristic(fwc);
                        }
                        if (dfuProgress != null) {
                            dfuProgress.onGetMessage(DFD_CHECK_SUCCESS,
                                    "data trans", (int) ((float) sentBytes / datalen * 100f));
                        }
                        creditsLeft = maxCredits - 1;
                    }
                    break;
            default:
                break;
            }
        }
    }

}
