/*
 * Test helpers that drive ReadTagWIFIActivity under Robolectric. launch stores the device address
 * in preferences and starts the activity from the launcher intent. join then grants scan
 * permissions, makes the WiFi scan find the device's network, taps Refresh and reports the network
 * as available, waiting until the state text says the reader is connected. Work done on background
 * threads reaches the UI only once the main looper runs, so waitFor keeps idling it while it
 * polls.
 */
package com.evtetia.simaad.IRT_App;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does, and waits for what its threads post back. */
final class App {
    private App() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<ReadTagWIFIActivity> launch(String mode, int devicePort) {
        // commit writes synchronously, so the address and port are in place before onCreate reads
        // them.
        context().getSharedPreferences("com.evtetia.simaad", Context.MODE_PRIVATE).edit()
                .putString("sIP", "127.0.0.1").putString("sPort", String.valueOf(devicePort)).commit();
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // A null mode leaves the "id" extra out.
        if (mode != null) launcher.putExtra("id", mode);
        ActivityController<ReadTagWIFIActivity> controller =
                Robolectric.buildActivity(ReadTagWIFIActivity.class, launcher).setup();
        // setup runs create, start, resume and visible; the idle afterwards runs what they posted.
        idle();
        // Robolectric's getCurrentFocus() answers only what it is told: tell it the window's focus
        shadowOf(controller.get()).setCurrentFocus(controller.get().getWindow().getDecorView().findFocus());
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s, about 500 tries, and idles the main looper after each
        // so posted results can make the condition true.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String state(Activity activity) {
        return ((TextView) activity.findViewById(R.id.TxtState)).getText().toString();
    }

    static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void grantScanPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        // Each network gets the same BSSID, a WPA2 capability, -50 dBm and 2412 MHz, so only the
        // SSIDs differ.
        for (String ssid : ssids) results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412));
        shadowOf(wifi()).setScanResults(results);
    }

    /** Refresh as the user taps it, then the scan's 2.5 s. */
    static void refresh(Activity activity) {
        activity.findViewById(R.id.btn_Refresh).performClick();
        // Advancing the looper clock, rather than sleeping, runs the delayed scan handling at
        // once.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
    }

    /** The one network request the app holds. */
    static Map.Entry<ConnectivityManager.NetworkCallback, NetworkRequest> networkRequest() {
        Map<ConnectivityManager.NetworkCallback, Object> callbacks =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        // More or fewer than one registration fails the test, so a leaked or missing request shows
        // up.
        if (callbacks.size() != 1) throw new AssertionError("network requests: " + callbacks.size());
        Map.Entry<ConnectivityManager.NetworkCallback, Object> only = callbacks.entrySet().iterator().next();
        return Map.entry(only.getKey(), ReflectionHelpers.getField(only.getValue(), "request"));
    }

    /** Refresh finds the device's WiFi, and the system joins it. */
    static void join(Activity activity) {
        grantScanPermissions();
        scanFinds("IRT10_12345");
        refresh(activity);
        // Calling onAvailable on the app's own callback makes the system's join happen at once.
        networkRequest().getKey().onAvailable(ShadowNetwork.newInstance(7));
        waitFor(() -> state(activity).equals(activity.getString(R.string.StickReaderWifi_1)));
    }
}
