/*
 * Screen that creates or edits one Milk row. The "id" extra picks the mode: "Add" leaves the field
 * milk null and only prefills the ear tag, while any other value loads that row and fills all six
 * boxes. On Save, the listener either builds a new Milk from the boxes plus stored preferences,
 * the current location and the time (when milk is still null), or overwrites the six values of the
 * loaded one. It then saves, shows a toast and closes the screen.
 */
package com.evtetia.simaad.IRT_App;

import CustomViews.ErTag;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evtetia.simaad.IRT_App.Model.Milk;
import com.evtetia.simaad.IRT_App.serviceS.GPSTracker;

import tools.PublicMethods;

/** Adds a Milk ("id" = "Add") or edits the one with that id: its ear tag and its five values. */
public class MilkRecord extends Activity {
    /**
     * Null means add mode; it is set either by loading in onCreate or by the first Save, which
     * then persists it.
     */
    private Milk milk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milk_record);

        final ErTag txtErTag = (ErTag) findViewById(R.id.txtErTag);
        final EditText txtKK = (EditText) findViewById(R.id.txtKK);
        final EditText txtLN = (EditText) findViewById(R.id.txtLN);
        final EditText txtLL = (EditText) findViewById(R.id.txtLL);
        final EditText txtHLC = (EditText) findViewById(R.id.txtHLC);
        final EditText txtHLA = (EditText) findViewById(R.id.txtHLA);

        String id = getIntent().getStringExtra("id");
        // Any other value is parsed as a row key, so it must hold the decimal id of an existing
        // Milk.
        if ("Add".equals(id)) {
            txtErTag.setText(getIntent().getStringExtra("ErTag"));
        } else {
            milk = Milk.findById(Milk.class, Long.valueOf(id));
            txtErTag.setText(milk.ertag);
            txtKK.setText(milk.kk);
            txtLN.setText(milk.LN);
            txtLL.setText(milk.LL);
            txtHLC.setText(milk.HLC);
            txtHLA.setText(milk.HLA);
        }

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ErTag = txtErTag.GetErTag();
                String kk = txtKK.getText().toString(), LN = txtLN.getText().toString(),
                        LL = txtLL.getText().toString(), HLC = txtHLC.getText().toString(),
                        HLA = txtHLA.getText().toString();
                // Only a new record gets the farm, herd, device and user values from the
                // preferences, plus the location and time; editing keeps those as first saved.
                if (milk == null) {
                    GPSTracker gps = new GPSTracker(getApplicationContext());
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                    String FarmThisCode = prefs.getString("FarmCode", "");
                    // getInt defaults to 0, so a missing herd code is stored as the string "0".
                    String HeardCode = "" + prefs.getInt("HeardCode", 0);
                    String HeardName = "" + prefs.getString("HeardName", "");
                    String IMEI = prefs.getString("IMEI", "");
                    String UserName = prefs.getString("User", "");
                    // GPSTracker gives 0 for both when it has no location, which yields "0.0,0.0".
                    String LocationS = gps.getLatitude() + "," + gps.getLongitude();
                    String MTime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                    milk = new Milk(ErTag, "", HeardCode, HeardName
                            , FarmThisCode, MTime, kk, LN, LL, HLC, HLA, IMEI, UserName, LocationS);
                } else {
                    milk.ertag = ErTag;
                    milk.kk = kk;
                    milk.LN = LN;
                    milk.LL = LL;
                    milk.HLC = HLC;
                    milk.HLA = HLA;
                }
                milk.save();
                Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
