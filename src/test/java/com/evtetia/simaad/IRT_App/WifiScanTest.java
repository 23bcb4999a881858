/*
 * Exercises the WiFi side of ReadTagWIFIActivity: finding tester networks in a scan, listing them
 * in Wifi_Sr10_Net, requesting a connection through a WifiNetworkSpecifier, and the state text
 * shown when permissions, WiFi or Location block the scan. App helpers feed scan results, grant
 * permissions and capture the network request with its callback. Each test reads the outcome from
 * the list adapter, from the requested WifiConfiguration or from App.state.
 */
package com.evtetia.simaad.IRT_App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkSpecifier;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    /**
     * State text shown once a scan has started; tests compare against it to tell that the scan
     * went ahead.
     */
    private static final String SCANNING = "Scanning IRT10 devices...";

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.Wifi_Sr10_Net);
    }

    /**
     * Returns the adapter items in list order. The adapter must be set, so call this only after a
     * scan has listed something.
     */
    private static String[] listed(Activity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) adapter.getItem(i);
        return names;
    }

    /**
     * Reads the specifier's private wifiConfiguration field by reflection to get the SSID and key
     * the app asked for.
     */
    private static WifiConfiguration requested() {
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) App.networkRequest().getValue().getNetworkSpecifier();
        return ReflectionHelpers.getField(specifier, "wifiConfiguration");
    }

    private static void setLocation(boolean on) {
        shadowOf((LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    @Test
    public void refreshListsTheTestersAndJoinsTheFirst() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        App.grantScanPermissions();
        // HomeNet and Office are dropped, the repeated IRT10_12345 is listed once, and the first
        // listed network is the one requested.
        App.scanFinds("HomeNet", "IRT10_12345", "TTR20_67890", "IRT10_12345", "Office");
        App.refresh(activity);
        assertArrayEquals(new String[]{"IRT10_12345", "TTR20_67890"}, listed(activity));
        // SSID and key are compared with their quotes, as WifiConfiguration holds them.
        assertEquals("\"IRT10_12345\"", requested().SSID);
        assertEquals("\"12341234\"", requested().preSharedKey);

        // Calling onAvailable on the captured callback sets the connected text at once. The state
        // then changes to StickReaderWifi_1, which the test waits for.
        App.networkRequest().getKey().onAvailable(ShadowNetwork.newInstance(7));
        assertEquals("Connected to IRT10_12345", App.state(activity));
        App.waitFor(() -> App.state(activity).equals(activity.getString(R.string.StickReaderWifi_1)));

        // After onUnavailable and a looper run, the state shows the failure text.
        App.networkRequest().getKey().onUnavailable();
        App.idle();
        assertEquals("User cancelled or connection failed", App.state(activity));
    }

    @Test
    public void tappingAListedTesterJoinsIt() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        App.grantScanPermissions();
        App.scanFinds("IRT10_12345", "TTR20_67890");
        App.refresh(activity);
        ListView list = list(activity);
        // Tapping position 1 requests TTR20_67890 with its own key.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("\"TTR20_67890\"", requested().SSID);
        assertEquals("\"67896789\"", requested().preSharedKey);
    }

    @Test
    public void scanAsksForPermissionsAndStopsWhenDenied() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        App.scanFinds("IRT10_12345");
        activity.findViewById(R.id.btn_Refresh).performClick();
        // Without grants, refresh asks for nearby WiFi devices and fine location together, in that
        // order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION}, asked);

        // One denied permission in the result is enough to stop the scan with the denial text.
        activity.onRequestPermissionsResult(1002, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. WiFi scan cannot continue.", App.state(activity));

        // A fresh activity whose permissions are granted after the request goes on to scan once
        // the result reports both granted.
        activity = App.launch(null, 1).get();
        activity.findViewById(R.id.btn_Refresh).performClick();
        App.grantScanPermissions();
        activity.onRequestPermissionsResult(1002, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(SCANNING, App.state(activity));
    }

    @Test
    public void wifiOffOpensTheWifiPanelAndGoesOnWhenItIsOn() {
        ActivityController<ReadTagWIFIActivity> controller = App.launch(null, 1);
        ReadTagWIFIActivity activity = controller.get();
        App.grantScanPermissions();
        // With WiFi off, refresh opens the system WiFi panel. Resuming while WiFi is still off
        // shows the required text, and resuming after it is turned on starts the scan.
        App.wifi().setWifiEnabled(false);
        activity.findViewById(R.id.btn_Refresh).performClick();
        assertEquals(Settings.Panel.ACTION_WIFI, App.nextStarted(activity).getAction());
        controller.pause().resume();
        assertEquals("WiFi is required for scan", App.state(activity));

        activity.findViewById(R.id.btn_Refresh).performClick();
        App.wifi().setWifiEnabled(true);
        controller.pause().resume();
        assertEquals(SCANNING, App.state(activity));
    }

    @Test
    public void locationOffWaitsForTheUserToTurnItOn() {
        ActivityController<ReadTagWIFIActivity> controller = App.launch(null, 1);
        ReadTagWIFIActivity activity = controller.get();
        App.grantScanPermissions();
        // With Location off, refresh asks the user to turn it on. Resuming with it still off gives
        // a different text from the one onActivityResult gives for RESULT_CANCELED.
        setLocation(false);
        activity.findViewById(R.id.btn_Refresh).performClick();
        assertEquals("Please turn on Location to scan WiFi devices", App.state(activity));
        controller.pause().resume();
        assertEquals("Location is required for scan", App.state(activity));

        activity.findViewById(R.id.btn_Refresh).performClick();
        activity.onActivityResult(500, Activity.RESULT_CANCELED, null);
        assertEquals("Location is required for WiFi scan", App.state(activity));

        activity.findViewById(R.id.btn_Refresh).performClick();
        setLocation(true);
        activity.onActivityResult(500, Activity.RESULT_OK, null);
        assertEquals(SCANNING, App.state(activity));

        // Turning Location on while away also starts the scan on resume, with no activity result.
        setLocation(false);
        activity.findViewById(R.id.btn_Refresh).performClick();
        setLocation(true);
        controller.pause().resume();
        assertEquals(SCANNING, App.state(activity));
    }

    @Test
    public void scanWithoutATesterOrWithABadNameSaysSo() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        App.grantScanPermissions();
        // A scan without a tester sets NoDeviceFind and leaves the list with no adapter.
        App.scanFinds("HomeNet");
        App.refresh(activity);
        assertEquals(activity.getString(R.string.NoDeviceFind), App.state(activity));
        assertNull(list(activity).getAdapter());

        App.scanFinds("IRT1");
        App.refresh(activity);
        // IRT1 yields a text beginning with "Scan result error: ". The state is passed as the
        // assertion message, so a failure shows it.
        assertTrue(App.state(activity), App.state(activity).startsWith("Scan result error: "));
    }

    @Test
    public void readBeforeJoiningScansAgain() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        // Reading before any scan reports NoDeviceFind. Once a refresh has found a tester, reading
        // starts a new scan and leaves the list without an adapter.
        activity.findViewById(R.id.btn_ReadSocket).performClick();
        assertEquals(activity.getString(R.string.NoDeviceFind), App.state(activity));

        App.grantScanPermissions();
        App.scanFinds("IRT10_12345");
        App.refresh(activity);
        activity.findViewById(R.id.btn_ReadSocket).performClick();
        assertEquals(SCANNING, App.state(activity));
        assertNull(list(activity).getAdapter());
    }
}
