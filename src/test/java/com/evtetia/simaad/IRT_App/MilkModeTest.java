/*
 * Drives ReadTagWIFIActivity in Milk mode under Robolectric and checks what it leaves behind:
 * lines in TxtResult, counters and G_ keys in the com.evtetia.simaad preferences, toasts for
 * refused input, and Milk rows saved from MilkRecord. The register and fill helpers type in values
 * and press the confirming button, and each test then reads the preferences, the result text or
 * the Milk table.
 */
package com.evtetia.simaad.IRT_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evtetia.simaad.IRT_App.Model.Milk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import CustomViews.ErTag;

@RunWith(RobolectricTestRunner.class)
public class MilkModeTest {
    private static final String TAG = "982000123456789";

    private static SharedPreferences settings() {
        return App.context().getSharedPreferences("com.evtetia.simaad", Context.MODE_PRIVATE);
    }

    /**
     * Collects each EditText depth-first, in child order. register relies on that order to tell
     * the body-number box (index 0) from the ear-tag box (index 1).
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Register manually: the body number and ear tag typed, then the dialog's OK. */
    private static void register(ReadTagWIFIActivity activity, String bodyNumber, String erTag) {
        // Clears older toasts so that getTextOfLatestToast shows only what this registration
        // raised, or null if it raised none.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_test).performClick();
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> boxes = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), boxes);
        // Fails here if the second box is not the ErTag, before any value can go into the wrong
        // field.
        assertTrue(boxes.get(1) instanceof ErTag);
        boxes.get(0).setText(bodyNumber);
        boxes.get(1).setText(erTag);
        // Confirms with BUTTON_NEGATIVE. The checks in every test depend on this being the button
        // that adds the entry.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private static String result(ReadTagWIFIActivity activity) {
        return ((TextView) activity.findViewById(R.id.TxtResult)).getText().toString();
    }

    @Test
    public void registerManuallyAddsToTheGroupTable() {
        // Either field alone makes an entry: the first call gives only a body number and the
        // second only an ear tag.
        ReadTagWIFIActivity activity = App.launch("Milk", 1).get();
        register(activity, "12", "");
        register(activity, "", TAG);
        assertEquals("12\n" + TAG + "\n", result(activity));
        SharedPreferences settings = settings();
        // Two entries leave CurrentIndex and Incomplete_count at 2. G_ keys count from 0 in entry
        // order, and an empty field is stored as an empty string rather than left absent.
        assertEquals(2, settings.getInt("CurrentIndex", 0));
        assertEquals(2, settings.getInt("Incomplete_count", 0));
        assertEquals("12", settings.getString("G_BodyNumber0", null));
        assertEquals("", settings.getString("G_ErTag0", null));
        assertEquals(TAG, settings.getString("G_ErTag1", null));
        assertEquals("", settings.getString("G_BodyNumber1", null));
        assertTrue(settings.getString("G_Time1", "").matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        for (String value : new String[]{"G_Value1", "G_FatPercent1", "G_ProteinPercent1"}) {
            assertEquals("", settings.getString(value, null));
        }
    }

    @Test
    public void registerManuallyRefusesWhatItCannotAdd() {
        // Only the second and fourth of the five calls are added, so each refusal leaves the table
        // unchanged.
        ReadTagWIFIActivity activity = App.launch("Milk", 1).get();
        register(activity, "", "12345");
        assertEquals("شماره بدن یا پلاک را وارد کنید", ShadowToast.getTextOfLatestToast());
        register(activity, "12", "");
        register(activity, "12", "");
        assertEquals("شماره بدن قبلا ثبت شده است.\n12", ShadowToast.getTextOfLatestToast());
        register(activity, "", TAG);
        // A new body number does not save an entry whose ear tag is already taken: 13 with TAG is
        // refused.
        register(activity, "13", TAG);
        assertEquals("شماره پلاک گوش قبلا ثبت شده است.\n" + TAG, ShadowToast.getTextOfLatestToast());
        assertEquals(2, settings().getInt("CurrentIndex", 0));
        assertEquals("12\n" + TAG + "\n", result(activity));

        // With CurrentIndex forced to 100, pressing btn_test raises the limit toast, whose text
        // contains 100.
        settings().edit().putInt("CurrentIndex", 100).commit();
        ShadowToast.reset();
        activity.findViewById(R.id.btn_test).performClick();
        assertEquals("تعداد رکوردهای جدول موقت نباید بیشتر از 100 باشد", ShadowToast.getTextOfLatestToast());
    }

    private static MilkRecord open(Intent intent) {
        return Robolectric.buildActivity(MilkRecord.class, intent).setup().get();
    }

    private static void fill(MilkRecord form, String erTag, String... values) {
        // Fields in the order fill writes them: the ear tag, then kk, LN, LL, HLC and HLA. Passing
        // fewer values leaves the remaining fields as the form loaded them.
        int[] ids = {R.id.txtErTag, R.id.txtKK, R.id.txtLN, R.id.txtLL, R.id.txtHLC, R.id.txtHLA};
        ((EditText) form.findViewById(ids[0])).setText(erTag);
        for (int i = 0; i < values.length; i++) ((EditText) form.findViewById(ids[i + 1])).setText(values[i]);
        form.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void registerGroupValueAddsAndEditsAMilk() {
        // These values reappear in the saved Milk as FarmThisCode, as HeardCode (the string 4) and
        // as UserName.
        settings().edit().putString("FarmCode", "F9").putInt("HeardCode", 4).putString("User", "ali").commit();
        ReadTagWIFIActivity activity = App.launch("Milk", 1).get();
        activity.findViewById(R.id.btn_RegGrupValue).performClick();
        Intent started = App.nextStarted(activity);
        assertEquals("Add", started.getStringExtra("id"));
        fill(open(started), TAG, "1", "2", "3", "4", "5");
        Milk milk = Milk.listAll(Milk.class).get(0);
        assertEquals(List.of(TAG, "1", "2", "3", "4", "5", "F9", "4", "ali"),
                List.of(milk.ertag, milk.kk, milk.LN, milk.LL, milk.HLC, milk.HLA, milk.FarmThisCode, milk.HeardCode,
                        milk.UserName));
        assertTrue(milk.MTime.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        MilkRecord edit = open(new Intent(App.context(), MilkRecord.class).putExtra("id", milk.getId().toString()));
        assertEquals("3", ((EditText) edit.findViewById(R.id.txtLL)).getText().toString());
        assertEquals(TAG, ((ErTag) edit.findViewById(R.id.txtErTag)).GetErTag());
        // Saving an edit updates the row instead of adding one: the count stays 1, kk becomes 9
        // and LN keeps the 2 it was loaded with.
        fill(edit, TAG, "9");
        assertEquals(1, Milk.count(Milk.class));
        assertEquals("9", Milk.findById(Milk.class, milk.getId()).kk);
        assertEquals("2", Milk.findById(Milk.class, milk.getId()).LN);
    }
}
