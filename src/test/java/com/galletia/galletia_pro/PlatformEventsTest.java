/*
 * Checks that display changes, external storage state, input devices and key events are forwarded
 * to the native side. Each check reads the NativeSide call record after the main looper has run
 * the queued callbacks.
 */
package com.galletia.galletia_pro;

import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.galletia.galletia_pro.nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Displays, storage and input devices reach the native side. */
@RunWith(RobolectricTestRunner.class)
public class PlatformEventsTest {
    private Application app;

    @Before
    public void setUp() {
        // Cleared first because each test counts only the calls from its own start.
        NativeSide.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() alone leaves posted work on the main looper; idling runs that work before anything
     * is checked.
     */
    private void start() {
        Robolectric.buildActivity(QtActivity.class).setup();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Gives the newest call of that name as text, or "" when none was made.
     */
    private static String last(String name) {
        List<NativeSide.Call> calls = NativeSide.calls(name);
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1).toString();
    }

    @Test
    public void externalDisplaysRegisterAndUnregister() {
        start();
        // The added display gets its id from the shadow, and idling delivers the display listener
        // callbacks.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        shadowOf(getMainLooper()).idle();
        ShadowDisplayManager.removeDisplay(id);
        shadowOf(getMainLooper()).idle();
        // Display 0 comes from start-up, so the added display is the second registration and the
        // only unregistration.
        assertEquals("[display_register(0), display_register(" + id + ")]", NativeSide.calls("display_register").toString());
        assertEquals("[display_unregister(" + id + ")]", NativeSide.calls("display_unregister").toString());
    }

    @Test
    public void storageStateFollowsMediaBroadcasts() {
        // Set before start so that the start-up report reads it. The three cases map read-only to
        // (true, false), mounted to (true, true) and removed to (false, false).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        start();
        assertEquals("update_state(true, false)", last("update_state"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        shadowOf(getMainLooper()).idle();
        assertEquals("update_state(true, true)", last("update_state"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///mnt/usb")));
        shadowOf(getMainLooper()).idle();
        assertEquals("update_state(false, false)", last("update_state"));
    }

    @Test
    public void storagePathIsCreatedWhenMissing() {
        File root = Environment.getExternalStorageDirectory();
        // The directory is deleted first, so getPath must create it again.
        root.delete();
        assertEquals(root.getAbsolutePath(), ExternalStorage.getPath());
        assertTrue(root.isDirectory());
    }

    private static InputDevice device(int id, String name, int sources) {
        return new InputDevice.Builder().setId(id).setName(name).setDescriptor(name + "-descriptor")
                .setSources(sources).build();
    }

    /** The listener that UserInputDevice.init registered, as InputManager calls it. */
    private static InputManager.InputDeviceListener listener() {
        // Reads the registration list inside InputManagerGlobal by its private field names and
        // takes the newest entry.
        List<Object> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        return ReflectionHelpers.getField(delegates.get(delegates.size() - 1), "mListener");
    }

    @Test
    public void inputDevicesAreAddedChangedAndRemoved() {
        InputManager im = app.getSystemService(InputManager.class);
        // Added before start so that the start-up scan finds it; a touchscreen goes to its own
        // native call.
        shadowOf(im).addInputDevice(device(7, "Touch", InputDevice.SOURCE_TOUCHSCREEN));
        start();
        assertEquals("[add_touchscreen_input_device(7)]", NativeSide.calls("add_touchscreen_input_device").toString());

        shadowOf(im).addInputDevice(device(8, "Keyboard", InputDevice.SOURCE_KEYBOARD));
        // Traced through the last five calls: an add reports the device, and a change removes it
        // and adds it again. A remove reports only the id, and a change for id 9, which the input
        // manager does not have, reports only a removal.
        listener().onInputDeviceAdded(8);
        listener().onInputDeviceChanged(8);
        listener().onInputDeviceRemoved(8);
        listener().onInputDeviceChanged(9); // unplugged before it was looked up
        assertEquals("[add_input_device(8, Keyboard-descriptor, Keyboard), remove_input_device(8), "
                + "add_input_device(8, Keyboard-descriptor, Keyboard), remove_input_device(8), remove_input_device(9)]",
                NativeSide.calls().subList(NativeSide.calls().size() - 5, NativeSide.calls().size()).toString());
    }

    @Test
    public void keyEventsReachTheNativeSideWithTheirDevice() {
        QtActivity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        // The KeyEvent arguments are down time, event time, action, key code, repeat, meta state,
        // device id and scan code. Key codes 29 and 30 are A and B, and key_multiple carries the
        // repeat count 3 before device 6.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 5, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 5, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 3, 0, 6, 0));
        assertEquals("[key_down(29, 5), key_up(29, 5), key_multiple(30, 3, 6)]", NativeSide.calls().stream()
                .filter(c -> c.name.startsWith("key_")).toList().toString());
    }
}
