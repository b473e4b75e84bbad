package com.galletia.galletia_pro;

import android.util.DisplayMetrics;

import com.galletia.galletia_pro.nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class JavaWrappersTest {
    private QtActivity activity;

    @Before
    public void start() {
        NativeSide.clear();
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
    }

    @Test
    public void startUpGivesQtTheRealMetricsAndInitialisesTheBridges() {
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        assertEquals(real.widthPixels, QtNative.screenWidthPixels);
        assertEquals(real.heightPixels, QtNative.screenHeightPixels);
        assertEquals(real.xdpi, QtNative.xdpi, 0.001);
        assertEquals(activity.getApplicationContext(), JavaWrappers.context);
        assertEquals("[display_register(0)]", NativeSide.calls("display_register").toString());
        assertFalse(NativeSide.calls("update_state").isEmpty());
    }
}
