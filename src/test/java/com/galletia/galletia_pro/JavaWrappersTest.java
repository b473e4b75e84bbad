/*
 * Checks the static JavaWrappers bridge on Robolectric, with QtActivity already started before
 * each test. It covers start-up metrics and native registration, the reboot and update paths,
 * sound, network interfaces, Ethernet and Wi-Fi control, shell commands, and system bar switching
 * on two device models. Native calls are read back from the NativeSide record, and failures from
 * the log tag JavaWrappers. Tests that reach System.exit first install a security manager that
 * refuses it, and allowExit removes that manager after every test.
 */
package com.galletia.galletia_pro;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.ethernet.EthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.galletia.galletia_pro.nativeside.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh activity and application come from Robolectric for each test, so the static fields
 * checked here reflect only this test's start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaWrappersTest {
    private QtActivity activity;
    private Application app;

    @Before
    public void start() {
        // The record is cleared before the activity is built, so the calls present when a test
        // begins are only those of its own start-up.
        NativeSide.clear();
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void allowExit() {
        // This runs after every test, including those that never called refuseExit. Setting the
        // manager to null passes only because the refusing manager's checkPermission accepts
        // everything.
        System.setSecurityManager(null);
    }

    @Test
    public void startUpGivesQtTheRealMetricsAndInitialisesTheBridges() {
        DisplayMetrics real = new DisplayMetrics();
        // Real metrics cover the whole display, and Qt's width, height and xdpi must equal them.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        assertEquals(real.widthPixels, QtNative.screenWidthPixels);
        assertEquals(real.heightPixels, QtNative.screenHeightPixels);
        assertEquals(real.xdpi, QtNative.xdpi, 0.001);
        assertEquals(activity.getApplicationContext(), JavaWrappers.context);
        // Start-up registers display 0 exactly once and reports the state at least once.
        assertEquals("[display_register(0)]", NativeSide.calls("display_register").toString());
        assertFalse(NativeSide.calls("update_state").isEmpty());

        JavaWrappers.printBackTrace();
        // printBackTrace logs a throwable under the message "BackTrace:". Element 1 of its trace
        // must be this test method, so element 0 is printBackTrace itself and its direct caller
        // comes next.
        ShadowLog.LogItem trace = ShadowLog.getLogsForTag("JavaWrappers").stream()
                .filter(l -> l.msg.equals("BackTrace:")).findFirst().get();
        assertEquals("startUpGivesQtTheRealMetricsAndInitialisesTheBridges", trace.throwable.getStackTrace()[1].getMethodName());
    }

    /** Keeps System.exit from ending the test JVM; reboot() logs the refusal. */
    private static void refuseExit() {
        // checkExit turns System.exit(status) into a SecurityException that carries the status.
        // The empty checkPermission lets every other check pass, including the later call that
        // removes this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    private void assertRelaunchScheduled() {
        // Shared by both reboot paths: the next alarm must relaunch QtActivity. A logged throwable
        // mentioning "exit 0" shows that System.exit(0) was reached and refused.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(QtActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("JavaWrappers").stream().anyMatch(l -> String.valueOf(l.throwable).contains("exit 0")));
    }

    @Test
    public void rebootSchedulesTheRelaunchThenExits() {
        refuseExit();
        JavaWrappers.reboot();
        assertRelaunchScheduled();
    }

    @Test
    public void packageReplacedReboots() {
        refuseExit();
        JavaWrappers.context = null; // the new process after an update: no activity has run
        // The broadcast is delivered on the main looper, so nothing happens until the looper is
        // idled.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(getMainLooper()).idle();
        assertRelaunchScheduled();
    }

    @Test
    public void updateApplicationStartsTheInstaller() {
        JavaWrappers.updateApplication(activity, "/sdcard/Download/update.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadPathIsThePublicDownloadFolder() {
        assertTrue(JavaWrappers.getDownloadPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS));
    }

    @Test
    public void soundsPlay() {
        List<DataSource> sources = new ArrayList<>();
        // The provider runs once for each data source a player prepares. It records the source and
        // reports a 100 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // Two plays record only one data source, and the static mediaPlayer field ends STARTED. No
        // log message beginning with "play" means neither call reported a failure.
        JavaWrappers.playClickSound();
        JavaWrappers.playSound("click.wav");
        MediaPlayer player = ReflectionHelpers.getStaticField(JavaWrappers.class, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(1, sources.size());
        assertTrue(ShadowLog.getLogsForTag("JavaWrappers").stream().noneMatch(l -> l.msg.startsWith("play")));
    }

    @Test
    public void aMissingSoundIsOnlyLogged() {
        // A missing file is only logged under the message "playSound():" and is not thrown.
        JavaWrappers.playSound("missing.wav");
        assertTrue(ShadowLog.getLogsForTag("JavaWrappers").stream().anyMatch(l -> l.msg.equals("playSound():")));
    }

    @Test
    public void interfaceNamePrefersEthernet() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With only Wi-Fi known and no Ethernet network info at all, the name falls back to wlan0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wlan0", JavaWrappers.getInterfaceName()); // no Ethernet hardware

        // Ethernet that is present but disconnected still yields wlan0. Only a connected Ethernet
        // network switches the answer to eth0, and ethernetIsConnected follows the same state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wlan0", JavaWrappers.getInterfaceName());
        assertFalse(JavaWrappers.ethernetIsConnected(app));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("eth0", JavaWrappers.getInterfaceName());
        assertTrue(JavaWrappers.ethernetIsConnected(app));
    }

    @Test
    public void interfaceAddressIsTheOneWithABroadcastAddress() throws Exception {
        // The expected values are rebuilt the same way for every real interface of the machine
        // running the test: the first address that has a broadcast address, which in Java only
        // IPv4 addresses have, together with its prefix length. An interface without such an
        // address expects "" and -1.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String address = "";
            short prefix = -1;
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                if (ia.getBroadcast() != null) {
                    address = ia.getAddress().getHostAddress();
                    prefix = ia.getNetworkPrefixLength();
                    break;
                }
            }
            assertEquals(address, JavaWrappers.getInterfaceAddress(ni.getName()));
            assertEquals(prefix, JavaWrappers.getInterfaceNetworkPrefixLength(ni.getName()));
        }
        // An unknown interface name gives the same empty defaults.
        assertEquals("", JavaWrappers.getInterfaceAddress("nosuch0"));
        assertEquals(-1, JavaWrappers.getInterfaceNetworkPrefixLength("nosuch0"));
    }

    @Test
    public void ethernetIsSwitchedThroughTheBoardsManager() {
        // Ethernet is switched through the board's EthernetManager, whose static flag the test
        // reads back.
        JavaWrappers.disableEthernet(app);
        assertFalse(EthernetManager.isEthernetEnabled());
        JavaWrappers.enableEthernet(app);
        assertTrue(EthernetManager.isEthernetEnabled());
    }

    @Test
    public void wifiIsSwitchedConfiguredAndForgotten() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        JavaWrappers.disableWifi(app);
        assertFalse(wifi.isWifiEnabled());
        JavaWrappers.enableWifi(app);
        assertTrue(wifi.isWifiEnabled());

        // One scan result is installed so that getWifiConfig has a scanned network besides the
        // configured one.
        ScanResult cafe = new ScanResult();
        cafe.SSID = "cafe";
        cafe.capabilities = "[WPA2-PSK]";
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(cafe)));
        // The SSID is passed already in quotes. connectSSID must add exactly one configuration
        // with the key, enable it and save the configuration list.
        JavaWrappers.connectSSID(app, "\"home\"", "secret");
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        assertEquals(1, configured.size());
        assertEquals("secret", configured.get(0).preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(configured.get(0).networkId));
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        String status = WifiConfiguration.Status.strings[configured.get(0).status];
        // Each line holds three tab-separated fields: SSID, status and capabilities. Configured
        // networks come first with their status name and an empty third field; scan results follow
        // with an empty status.
        assertEquals("\"home\"\t" + status + "\t\ncafe\t\t[WPA2-PSK]\n", JavaWrappers.getWifiConfig(app));

        // Forgetting by the same quoted SSID removes the only configuration.
        JavaWrappers.forgetSSID(app, "\"home\"");
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void activeSsidLosesItsQuotes() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("cafe");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The expected result is the bare name, with no quotes around it.
        assertEquals("cafe", JavaWrappers.getActiveWifiSSID(app));

        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals("", JavaWrappers.getActiveWifiSSID(app)); // not connected: <unknown ssid>

        info = new WifiInfo.Builder().setSsid(new byte[] {(byte) 0xfe, 0x01}).build(); // not UTF-8: in hex, no quotes
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals(info.getSSID(), JavaWrappers.getActiveWifiSSID(app));
    }

    @Test
    public void runAsRootReturnsWhatTheCommandPrinted() {
        // Only standard output is returned, without its trailing newline; the text written to
        // standard error is dropped.
        assertEquals("hello", JavaWrappers.runAsRoot("echo hello; echo noise >&2"));
        // A nonzero exit still returns what was printed, and the exit code is logged.
        assertEquals("partial", JavaWrappers.runAsRoot("echo partial; exit 3"));
        assertTrue(ShadowLog.getLogsForTag("JavaWrappers").stream().anyMatch(l -> l.msg.equals("runAsRoot(): exited with 3")));
    }

    /**
     * Collects the actions of every broadcast the application has sent, in the order they were
     * sent.
     */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void systemBarOnTheSapIsSwitchedByBroadcasts() {
        // On the Sap530, hiding sends two broadcasts and showing sends the matching restore
        // broadcasts in reverse order. No service is started.
        Sap4800Peripherals.setSap530();
        JavaWrappers.hideSystemBar();
        JavaWrappers.showSystemBar();
        assertEquals(List.of("com.zzz.hide", "com.hidden.touch.button.hide",
                "com.hidden.touch.button.restore", "com.zzz.restore"), broadcastActions());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void systemBarOnTheVr7000IsSwitchedByTheServiceIntent() {
        // With this manufacturer and model, the bar is switched by starting a service that carries
        // a command extra, and no broadcast is sent.
        ShadowBuild.setManufacturer("Casio");
        ShadowBuild.setModel("V-R7000");
        JavaWrappers.hideSystemBar();
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("jp.casio.vx.CasioIntent.CasioIntent", hide.getComponent().getClassName());
        assertEquals("CASIO_HIDE_SYSTEMBAR", hide.getStringExtra("command"));
        JavaWrappers.showSystemBar();
        assertEquals("CASIO_SHOW_SYSTEMBAR", shadowOf(app).getNextStartedService().getStringExtra("command"));
        assertTrue(broadcastActions().isEmpty());
    }
}
