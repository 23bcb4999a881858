/*
 * Checks ReadTagWIFIActivity's first screen: the red disconnected state text, the four-entry mode
 * spinner and the entry each launch mode selects, the group buttons shown only in Milk mode, and
 * the exit on two back presses.
 */
package com.evtetia.simaad.IRT_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void firstScreenIsDisconnectedInTheModeAskedFor() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        TextView state = activity.findViewById(R.id.TxtState);
        // StickReaderWifi_4 is the state text shown right after launch.
        assertEquals(activity.getString(R.string.StickReaderWifi_4), state.getText().toString());
        assertEquals(Color.RED, state.getCurrentTextColor());
        Spinner mode = activity.findViewById(R.id.spinType);
        assertEquals(4, mode.getCount());
        assertEquals("Animal", mode.getSelectedItem());
        // Launch mode Milk selects position 1 and Survey selects position 2, while null leaves
        // Animal selected.
        assertEquals(1, ((Spinner) App.launch("Milk", 1).get().findViewById(R.id.spinType)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) App.launch("Survey", 1).get().findViewById(R.id.spinType)).getSelectedItemPosition());
    }

    @Test
    public void onlyMilkModeShowsTheGroupButtons() {
        ReadTagWIFIActivity activity = App.launch("Milk", 1).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_RegGrupValue).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_test).getVisibility());
        ((Spinner) activity.findViewById(R.id.spinType)).setSelection(3);
        App.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_RegGrupValue).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_test).getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        activity.onBackPressed();
        // Advancing the clock 2100 ms, past the two-second window, makes the second press count as
        // a first one, so only the third press, right after it, finishes.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
