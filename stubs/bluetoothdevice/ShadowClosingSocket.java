/*
 * Stand-in for the far end of an RFCOMM link (see ShadowRfcommDevice): closing a socket ends the
 * stream that a reader waits on, as a real socket does, so the read returns instead of blocking.
 * A socket made for a printer that is switched off fails to connect.
 */
package bluetoothdevice;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowClosingSocket extends ShadowBluetoothSocket {
    boolean switchedOff;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (switchedOff) throw new IOException("printer switched off");
        super.connect();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
