package com.galletia.galletia_pro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity, QtActivity, on Robolectric (the Android
 * host here) and prints the app's log, native calls included, to the terminal. Run it with
 * {@code mvn test -Dtest=AppStart}; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // The app's log goes to the terminal instead of Robolectric's in-memory store.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(QtActivity.class).setup();
        // Work that startup posts to the main looper runs only when the looper is idled.
        shadowOf(getMainLooper()).idle();
    }
}
