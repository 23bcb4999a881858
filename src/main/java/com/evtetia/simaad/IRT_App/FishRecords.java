/*
 * Shows every stored Fish as one row of a plain list: onCreate reads all rows through Sugar ORM,
 * formats each into three text lines and hands them to an ArrayAdapter on a ListView built in
 * code.
 */
package com.evtetia.simaad.IRT_App;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evtetia.simaad.IRT_App.Model.Fish;

import java.util.ArrayList;
import java.util.List;

/** Lists the saved Fish. */
public class FishRecords extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        // listAll loads the whole table at once; an empty table gives an empty list.
        for (Fish fish : Fish.listAll(Fish.class)) {
            rows.add(fish.mid + "  " + fish.serial + "  " + fish.date + " " + fish.time
                    + "\nWeight: " + fish.weight + "  Height: " + fish.height
                    + "  Width: " + fish.width + "  Diameter: " + fish.diameter
                    + "\nFather: " + fish.father + "  Mother: " + fish.mother);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, R.id.label, rows));
        setContentView(list);
    }
}
