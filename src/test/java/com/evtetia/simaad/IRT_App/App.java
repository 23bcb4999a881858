package com.evtetia.simaad.IRT_App;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does, and waits for what its threads post back. */
final class App {
    private App() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<ReadTagWIFIActivity> launch(String mode, int devicePort) {
        context().getSharedPreferences("com.evtetia.simaad", Context.MODE_PRIVATE).edit()
                .putString("sIP", "127.0.0.1").putString("sPort", String.valueOf(devicePort)).commit();
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (mode != null) launcher.putExtra("id", mode);
        ActivityController<ReadTagWIFIActivity> controller =
                Robolectric.buildActivity(ReadTagWIFIActivity.class, launcher).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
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
}
