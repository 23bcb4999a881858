/*
 * Runs ReadTagWIFIActivity's network jobs against a RestService on loopback port 80: downloading
 * fish into the Fish table, listing them in FishRecords, and sending reports through
 * TransferdataActivity. Each test opens the service on a JSON file and the @After method closes
 * it, which frees the port for the next test. Results are awaited through App.waitFor on a toast
 * or on text.
 */
package com.evtetia.simaad.IRT_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evtetia.simaad.IRT_App.Model.Fish;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standins.RestService;

@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {
    /**
     * Every test must assign this, because stopTheService calls close on it.
     */
    private RestService rest;

    @After
    public void stopTheService() {
        rest.close();
    }

    private static List<String> savedFish() {
        List<String> mids = new ArrayList<>();
        for (Fish fish : Fish.listAll(Fish.class)) mids.add(fish.mid);
        return mids;
    }

    private static void download(ReadTagWIFIActivity activity, String toast) {
        ShadowToast.reset();
        activity.findViewById(R.id.btn_RegFish).performClick();
        App.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadFishReplacesTheSavedFish() throws Exception {
        rest = new RestService(Paths.get("stubs/fish.json"));
        // A row saved before launch shows what a download does to existing data.
        new Fish("OLD", "1", "", "", "", "", "", "", "", "").save();
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        download(activity, activity.getString(R.string.RegisteSuccess));
        // OLD is replaced by the three mids from fish.json, in order, and the latest dialog is no
        // longer showing.
        assertEquals(List.of("F-101", "F-102", "F-103"), savedFish());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A second download still gives three rows, not six, so the table is replaced rather than
        // appended to.
        download(activity, activity.getString(R.string.RegisteSuccess));
        assertEquals(List.of("F-101", "F-102", "F-103"), savedFish());
    }

    @Test
    public void downloadErrorSaysSoAndKeepsTheFish() throws Exception {
        // missing.json cannot be read, so the service answers 500. The error toast must appear and
        // OLD must stay.
        rest = new RestService(Paths.get("stubs/missing.json"));
        new Fish("OLD", "1", "", "", "", "", "", "", "", "").save();
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        download(activity, "خطا در دریافت");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("OLD"), savedFish());
    }

    @Test
    public void showFishListsTheSavedFish() throws Exception {
        rest = new RestService(Paths.get("stubs/fish.json"));
        new Fish("F-7", "70", "1403/01/02", "08:00:00", "900", "30", "9", "7", "F-1", "F-2").save();
        new Fish("F-8", "80", "1403/01/03", "08:30:00", "950", "31", "9", "7", "F-1", "F-3").save();
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        activity.findViewById(R.id.btn_ShowFish).performClick();
        Intent started = App.nextStarted(activity);
        assertEquals(FishRecords.class.getName(), started.getComponent().getClassName());
        FishRecords records = Robolectric.buildActivity(FishRecords.class, started).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) records.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Item 1 is F-8, the second fish saved. Its row puts the ten constructor values on three
        // labelled lines.
        assertEquals("F-8  80  1403/01/03 08:30:00\nWeight: 950  Height: 31  Width: 9  Diameter: 7\nFather: F-1  Mother: F-3",
                list.getAdapter().getItem(1));
    }

    @Test
    public void sendPostsTheReportsToTheService() throws Exception {
        rest = new RestService(Paths.get("stubs/fish.json"));
        ReadTagWIFIActivity activity = App.launch(null, 1).get();
        activity.findViewById(R.id.btn_test2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSendData).performClick();
        Intent started = App.nextStarted(activity);
        // The report count reaches TransferdataActivity as the string extra esizee.
        assertEquals("5", started.getStringExtra("esizee"));
        TransferdataActivity transfer = Robolectric.buildActivity(TransferdataActivity.class, started).setup().get();
        App.waitFor(() -> transfer.txtResult.getText().toString().equals("Reports sent: 5 of 5"));
        // The service kept five reports, and the fifth has test_number 5.
        assertEquals(5, rest.reports().size());
        assertEquals("5", rest.reports().get(4).getAsJsonObject().get("test_number").getAsString());
    }
}
