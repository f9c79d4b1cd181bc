/*
 * When the timer fires, it marks the LEOutPutStream as not sending, zeroes its remaining count and
 * empties its pending writes while holding their lock.
 */
package com.drariro.air.ble;

import java.util.TimerTask;

final class BufferClearTask extends TimerTask {
	private LEOutPutStream stream;

	BufferClearTask(LEOutPutStream stream) {
		this.stream = stream;
	}

	@Override
	public final void run() {
		stream.sending = false;
		stream.remaining = 0;
		synchronized (stream.pendingWrites) {
			stream.pendingWrites.clear();
		}
	}
}
