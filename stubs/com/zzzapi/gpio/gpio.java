/*
 * Stand-in for the SAP board's gpio library (a device; not part of this project): each pin keeps
 * the value last set, and every write is kept in order so the device side can see a pulse.
 */
package com.zzzapi.gpio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class gpio {
    public enum PIN {
        DRAWER_1_OPEN,
        DRAWER_2_OPEN,
        CHECK_VDRAWER_1_OPEN,
        CHECK_VDRAWER_2_OPEN
    }

    private static final Map<PIN, Integer> values = new EnumMap<>(PIN.class);
    private static final Map<PIN, List<Integer>> writes = new EnumMap<>(PIN.class);

    public synchronized void set(PIN pin, int value) {
        values.put(pin, value);
        writes.computeIfAbsent(pin, p -> new ArrayList<>()).add(value);
    }

    public synchronized int get(PIN pin) {
        return values.getOrDefault(pin, 0);
    }

    /** Device side: the values written to a pin, in order, taken. */
    public static synchronized List<Integer> takeWrites(PIN pin) {
        List<Integer> taken = writes.remove(pin);
        return taken == null ? new ArrayList<>() : taken;
    }
}
