/*
 * Stand-in for the app's native (C++) side, which is not part of this repository: the shadows in
 * NativeShadows answer every native method of the bridge classes through call(), which logs the
 * call with its arguments and keeps it, in order, for tests and the start to read.
 */
package com.galletia.galletia_pro.nativeside;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class NativeSide {
    private static final String TAG = "NativeSide";
    private static final List<Call> calls = new ArrayList<>();

    /** One native call: its method name and its arguments (byte arrays copied). */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(args[i] instanceof byte[] ? hex((byte[]) args[i]) : String.valueOf(args[i]));
            }
            return sb.append(')').toString();
        }
    }

    public static synchronized void call(String name, Object... args) {
        Object[] kept = args.clone();
        for (int i = 0; i < kept.length; i++) {
            if (kept[i] instanceof byte[]) kept[i] = ((byte[]) kept[i]).clone();
        }
        Call call = new Call(name, kept);
        Log.i(TAG, call.toString());
        calls.add(call);
        NativeSide.class.notifyAll();
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) found.add(call);
        }
        return found;
    }

    /** Waits up to timeoutMillis for a call of that name and returns the first one, or null. */
    public static synchronized Call await(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Call> found;
        while ((found = calls(name)).isEmpty() && System.currentTimeMillis() < end) {
            NativeSide.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return found.isEmpty() ? null : found.get(0);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
