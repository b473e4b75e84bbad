/*
 * Checks BufferQueue on a four-byte queue through a wrap, an overfull append and a clear.
 */
package com.galletia.galletia_pro;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BufferQueueTest {
    @Test
    public void keepsOrderAcrossTheWrapAndDropsWhatDoesNotFit() {
        BufferQueue queue = new BufferQueue(4);
        assertEquals(3, queue.append(new byte[] {9, 1, 2, 3}, 1, 3));
        byte[] out = new byte[4];
        assertEquals(2, queue.read(out, 0, 2));
        // Head is 2 and one byte (3) is still queued, so only three of the four bytes fit: 4, 5
        // and 6 land at indices 3, 0 and 1, and 7 is dropped.
        assertEquals(3, queue.append(new byte[] {4, 5, 6, 7}, 0, 4));
        assertEquals(4, queue.getCount());
        assertEquals(4, queue.read(out, 0, 8));
        assertArrayEquals(new byte[] {3, 4, 5, 6}, out);
        assertEquals(0, queue.read(out, 0, 1));
        queue.append(out, 0, 2);
        queue.clear();
        assertEquals(0, queue.getCount());
    }
}
