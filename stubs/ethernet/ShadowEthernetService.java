/*
 * Stand-in for the POS boards' "ethernet" system service, which SDK 35 lacks: a Robolectric
 * shadow of ContextImpl that answers getSystemService("ethernet") with the EthernetManager
 * stand-in and leaves every other service to Robolectric.
 */
package ethernet;

import android.net.ethernet.EthernetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowEthernetService extends ShadowContextImpl {
    @Implementation
    @Override
    protected Object getSystemService(String name) {
        return "ethernet".equals(name) ? new EthernetManager() : super.getSystemService(name);
    }
}
