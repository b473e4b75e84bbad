/*
 * Stand-in for the SAP-530 board's backlight library (a device; not part of this project): it
 * keeps the level last set.
 */
package com.gigabyte.android.backlight;

public class backlight {
    private static int level = 99;

    public synchronized int get() {
        return level;
    }

    public synchronized void set(int value) {
        level = value;
    }
}
