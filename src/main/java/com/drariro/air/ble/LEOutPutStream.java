package com.drariro.air.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

/**
 * Sends queued byte arrays over one GATT characteristic in chunks of at most 20 bytes, one chunk
 * per ContinueSend call; e.g. 45 bytes go out as 20, 20, 5.
 */
public class LEOutPutStream extends OutputStream {
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    private byte[] buffer, chunk;
    int remaining;
    boolean sending = false;
    private Timer timeoutTimer = null;
    ArrayList pendingWrites = new ArrayList();

    @Override
    public void write(byte[] buffer, int offset, int count) {
        // A copy of the given range is queued, so the caller may change the array at once.
        synchronized (pendingWrites) {
            pendingWrites.add(Arrays.copyOfRange(buffer, offset, offset + count));
        }
        // Only starts a send when none is in progress; later chunks go out only when ContinueSend
        // is called again.
        if (!sending)
            ContinueSend();
    }

    private void sendChunk(byte[] buffer, int count) {
		
		if (characteristic == null || gatt == null || buffer == null)
			return;
        if (count > 20) {   //发送20个字节
            chunk = new byte[20];   
            remaining = count - 20;

            System.arraycopy(buffer, 0, chunk, 0, 20);
            // The leftover is moved into this.buffer, which grows for an array longer than it.
            // When buffer is this.buffer, the copy overlaps, which System.arraycopy allows.
            if (count > this.buffer.length)
                this.buffer = new byte[count];
            System.arraycopy(buffer, 20, this.buffer, 0, remaining);    //将剩余的字节移动到BUFF中
        } else {
            chunk = new byte[count];    //发送剩下的字节
            remaining = 0;
            System.arraycopy(buffer, 0, chunk, 0, count);
        }

        sending = true;
        characteristic.setValue(chunk);
        if (!gatt.writeCharacteristic(characteristic)) {
            // Refused, e.g. while another operation is pending: the chunk goes back in front of
            // the rest, and the next write or ContinueSend sends it again.
            System.arraycopy(this.buffer, 0, this.buffer, chunk.length, remaining);
            System.arraycopy(chunk, 0, this.buffer, 0, chunk.length);
            remaining = count;
            sending = false;
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            return;
        }
        
        BufferClearTask clearTask = new BufferClearTask(this);
        // Each chunk cancels the previous timer and starts a new 10-second BufferClearTask, so
        // only one is pending.
        try{
        	if (timeoutTimer != null)
        		timeoutTimer.cancel();
        	timeoutTimer = new Timer();
        	timeoutTimer.schedule(clearTask, 10000);
        }catch (Exception ex) {
			
		}
		
    }

    public void ContinueSend() {

        // The rest of the current array goes out before the next queued array, keeping arrays in
        // order.
        if (remaining > 0) {    //是否剩下的字节
            sendChunk(buffer, remaining);   //发送剩下的字节

        } else {
            byte[] array = null;
            synchronized (pendingWrites) {
                if (pendingWrites.size() > 0) {
                    array = (byte[]) pendingWrites.get(0);
                    pendingWrites.remove(0);
                }
            }
            if (array != null) {
                sendChunk(array, array.length); //发送本次数据

            } else {
                // Queue empty: the next write will start sending again.
                sending = false;

            }
        }
    }

    public LEOutPutStream(BluetoothGatt gatt,
                          BluetoothGattCharacteristic characteristic, boolean logFile) {
        this.gatt = gatt;
        this.characteristic = characteristic;

        buffer = new byte[1024];
        bLogFile = logFile;
    }

    @Override
    public void write(byte[] buffer) throws IOException {

        // OutputStream passes this on to write(buffer, 0, buffer.length).
        super.write(buffer);
    }

    @Override
    public void write(int oneByte) {

    }

    static public boolean bLogFile = false;
}
