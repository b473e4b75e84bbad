package com.galletia.galletia_pro;

/**
 * A bounded byte queue, filled by a reader thread and emptied by another; every method holds the
 * queue's lock. Bytes appended beyond the capacity are dropped.
 */
public class BufferQueue {
	private final byte[] buffer;
	private int head = 0;
	private int count = 0;

	public BufferQueue(int capacity) {
		buffer = new byte[capacity];
	}

	/** Appends len bytes from data[off], as many as fit; returns the count taken. */
	public synchronized int append(byte[] data, int off, int len) {
		// Only the free space is taken: with capacity 4 and one byte queued, appending four takes
		// three and drops the last.
		int n = Math.min(len, buffer.length - count);
		for (int i = 0; i < n; i++) {
			buffer[(head + count + i) % buffer.length] = data[off + i];
		}
		count += n;
		return n;
	}

	public synchronized int getCount() {
		return count;
	}

	/** Moves at most max queued bytes to data[off]; returns the count taken. */
	public synchronized int read(byte[] data, int off, int max) {
		int n = Math.min(max, count);
		for (int i = 0; i < n; i++) {
			data[off + i] = buffer[(head + i) % buffer.length];
		}
		// head wraps to index 0 after the last slot, so the queue keeps its order across the end
		// of the array.
		head = (head + n) % buffer.length;
		count -= n;
		return n;
	}

	public synchronized void clear() {
		head = 0;
		count = 0;
	}
}
