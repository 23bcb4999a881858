/*
 * Drives a handheld device reached over WiFi: it finds access points whose names start with IRT or
 * TTR, joins the first one, and exchanges small binary frames with it over TCP to read the model,
 * read the test count, fetch stored test records, set the clock or delete tests. Scanning passes
 * permission, location and WiFi gates, and a paused gate resumes from a permission result,
 * activity result, onResume or delayed post, guarded by pendingScanFlow. Every command opens a
 * fresh socket on a worker thread and posts the reply through updateConversationHandler to
 * updateUIThread2, which decodes it on the UI thread.
 */
package com.evtetia.simaad.IRT_App;

import CustomViews.ErTag;
import CustomViews.MyTextView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.evtetia.simaad.IRT_App.Model.Fish;
import com.evtetia.simaad.IRT_App.Model.Milk;
import com.evtetia.simaad.IRT_App.Model.Sheep;
import com.evtetia.simaad.IRT_App.Model.Survey;
import com.evtetia.simaad.IRT_App.adapter.IRTReportsDrawerAdaptor;
import com.evtetia.simaad.IRT_App.serviceS.GPSTracker;

import cz.msebera.android.httpclient.Header;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.PublicMethods;

/**
 * Implements the Google API client, location listener and settings result interfaces, but those
 * callback bodies further down are empty. The working logic lives in the click listeners, the scan
 * flow methods and the inner Runnable classes. Fields declared near the bottom of the class hold
 * the views, the socket and the frame constants that all of these share.
 */
public class ReadTagWIFIActivity extends Activity
        implements
        GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
        , LocationListener
        , ResultCallback<LocationSettingsResult>
{

    /**
     * Request codes that tell results apart: onRequestPermissionsResult accepts either permission
     * code, and onActivityResult acts only on REQ_LOCATION_SETTINGS.
     */
    private static final int REQ_LOCATION_PERMISSION = 1001;
    private static final int REQ_WIFI_PERMISSION = 1002;
    private static final int REQ_LOCATION_SETTINGS = 500;

    /**
     * True from startIrt10ScanFlow until the flow reaches scanDevices or stopScanFlow.
     * continueIrt10ScanFlow returns at once while it is false, so a late callback from a flow that
     * already ended does nothing.
     */
    private boolean pendingScanFlow = false;
    /**
     * Set while the Android 10+ WiFi panel is open. onResume clears it and then either continues
     * or stops the flow, depending on whether WiFi came on.
     */
    private boolean waitingForWifiEnable = false;
    /**
     * Set before the location settings check starts. Whichever of the check's success path,
     * onActivityResult or onResume sees it first clears it.
     */
    private boolean waitingForLocationEnable = false;
    /**
     * Marks that a system panel was opened to turn WiFi on; both the scan step and stopScanFlow
     * clear it.
     */
    private boolean openingSystemPanel = false;
    /**
     * Set while a permission dialog is pending; both outcomes in onRequestPermissionsResult reset
     * it.
     */
    private boolean pendingScanAfterPermission = false;

    /**
     * Callback of the current Android 10+ network request. It is kept so that
     * releaseIrt10NetworkRequest can unregister it before a new request is made or when the
     * activity is destroyed.
     */
    private ConnectivityManager.NetworkCallback irt10NetworkCallback;
    /**
     * Network granted for the device's access point. createIrt10Socket binds sockets to it. On
     * Android 10+, btnRead treats null as not joined and rescans. onLost resets it to null.
     */
    private Network irt10Network;

    /**
     * Sets a progress dialog's message from any thread by hopping to the UI thread, because
     * dialogs may only be touched there.
     */
    protected void onProgressUpdate(final String values, final ProgressDialog pb) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb.setMessage(values);
            }
        });
    }

    /**
     * Receives the answer to requestRequiredWifiScanPermission. Every requested permission must be
     * granted for the scan flow to continue; anything else ends the flow with a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQ_LOCATION_PERMISSION && requestCode != REQ_WIFI_PERMISSION) {
            return;
        }

        // An empty grant array counts as denied, because isGranted starts false when there is
        // nothing to check.
        boolean isGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }

        if (isGranted) {
            pendingScanAfterPermission = false;
            // Re-enters the gate chain, which now passes the permission check and moves on to the
            // location and WiFi gates.
            continueIrt10ScanFlow();
        } else {
            pendingScanAfterPermission = false;
            stopScanFlow("Permission denied. WiFi scan cannot continue.");
        }
    }

    /**
     * Forces an English locale, inflates the layout, wires every button and reads the saved host
     * address. Nothing is scanned until Refresh is pressed or Read triggers a rescan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);


        // The locale is switched before setContentView so resources inflate in English.
        // String.format calls made later in this class also use this default.
        final String languageToLoad = "En";

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Chooses the mode the type spinner starts in: Animal, Milk and Survey map to positions 0,
        // 1 and 2. A missing extra means Animal, and any other value leaves the spinner at its
        // default.
        String idWorks = getIntent().getStringExtra("id");
        if (idWorks == null) {
            idWorks = "Animal";
        }


        setContentView(R.layout.activity_read_tag_wifi);

        list = (ListView) findViewById(R.id.Wifi_Sr10_Net);

        // The listener removes itself on the first layout pass and does nothing else.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.MyLiner_w);
        final ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout is complete here, so measured dimensions are known.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Highlights the selected row by first clearing the background of every visible child.
        // Only visible children are cleared; rows off screen are not touched.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    for (int j = 0; j < parent.getChildCount(); j++)
                        parent.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                    view.setBackgroundColor(Color.GREEN);
                } catch (Exception ex) {
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Tapping a device name joins that SSID directly, without a new scan. The row must be a
        // TextView whose text is the SSID.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView tv = (TextView) view;
                    String selectedSsid = tv.getText().toString().trim();
                    // Blank rows are ignored so an empty SSID never reaches getPass, which needs
                    // at least ten characters.
                    if (selectedSsid.length() == 0) return;

                    for (int j = 0; j < parent.getChildCount(); j++) {
                        parent.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                    }
                    view.setBackgroundColor(Color.GREEN);

                    mspinner.setVisibility(View.VISIBLE);
                    TxtState.setText("Connecting to " + selectedSsid + "...");
                    TxtState.setTextColor(Color.BLACK);

                    // Any socket to an earlier device is closed first, so later commands cannot
                    // reuse a connection to a different access point.
                    closeClientSocketSafe();

                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager == null) {
                        showScanFailed("WiFi service unavailable");
                        return;
                    }

                    // Wrapping the single SSID in an array reuses the scan path, which connects to
                    // element 0.
                    connectToIrt10Device(wifiManager, new String[] { selectedSsid });

                } catch (Exception ex) {
                    showScanFailed("Connection error: " + ex.getMessage());
                }
            }
        });

        text = (TextView) findViewById(R.id.TxtResult);
        TxtState = (TextView) findViewById(R.id.TxtState);

        String host_port_Str = String.valueOf(host_port);
        try {
            SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
             host_ip = prefs.getString("sIP", host_ip);
             host_port_Str = prefs.getString("sPort", host_port_Str);

            // An empty stored IP falls back to the default address. The port check reads the field
            // before the stored port text is parsed.
            if (host_ip.equals("")) host_ip = "192.168.4.1";
            if (host_port == 0) host_port = 13000;

            // Parsing happens after the zero check, so the stored sPort text is what ends up in
            // host_port. Text that does not parse throws, and the catch below then skips the
            // StrictMode change as well, because both are in the same try block.
            host_port = Integer.parseInt(host_port_Str);

            // permitAll removes StrictMode checks for disk and network work on the main thread,
            // where several click handlers here do blocking work.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

        } catch (Exception ex) {
        }

        // Checkbox states are mirrored into plain booleans so AminReceveErTag can read them
        // without touching the views.
        checkboxAutomatic = (CheckBox) findViewById(R.id.checkboxAutomatic);
        checkboxAutomatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BoolcheckboxAutomatic = isChecked;
            }
        });

        checkboxAutomaticRepeat = (CheckBox) findViewById(R.id.checkboxAutomaticRepeat);
        checkboxAutomaticRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BoolcheckboxAutomaticRepeat = isChecked;
            }
        });

        // Position 1, the group list mode in AminReceveErTag, shows the group register button and
        // the manual entry button. Positions 0, 2 and 3 hide both.
        spinType = (Spinner) findViewById(R.id.spinType);
        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == 0) {
                    btn_RegGrupValue.setVisibility(View.GONE);
                    btn_test.setVisibility(View.GONE);
                } else if (position == 1) {
                    btn_RegGrupValue.setVisibility(View.VISIBLE);
                    btn_test.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    btn_RegGrupValue.setVisibility(View.GONE);
                    btn_test.setVisibility(View.GONE);
                } else if (position == 3) {
                    btn_RegGrupValue.setVisibility(View.GONE);
                    btn_test.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        btnRead = (Button) findViewById(R.id.btn_ReadSocket);
        btnClose = (Button) findViewById(R.id.btn_CloseSocket);
        btnRefresh = (Button) findViewById(R.id.btn_Refresh);

        btn_test = (Button) findViewById(R.id.btn_test);
        btn_test2 = (Button) findViewById(R.id.btn_test2);
        btn_RegGrupValue = (Button) findViewById(R.id.btn_RegGrupValue);
        btn_RegFish = (Button) findViewById(R.id.btn_RegFish);
        btn_ShowFish = (Button) findViewById(R.id.btn_ShowFish);

        btnFNew = (Button) findViewById(R.id.btnFNew);
        btnDeleteTest = (Button) findViewById(R.id.btnDeleteTest);
        btnSetRtc = (Button) findViewById(R.id.btnSetRtc);
        btnSendData = (Button) findViewById(R.id.btnSendData);
        btnShareData = (Button) findViewById(R.id.btnShareData);
        btnShowTest = (Button) findViewById(R.id.btnShowTest);
        btnNumberOfTest = (Button) findViewById(R.id.btnNumberOfTest);

        mspinner = (ProgressBar) findViewById(R.id.mprogressBar);
        myicon2 = (ImageView) findViewById(R.id.myicon2);
        myicon3 = (ImageView) findViewById(R.id.myicon3);

        if (myicon2 != null) myicon2.setVisibility(View.VISIBLE);
        if (myicon3 != null) myicon3.setVisibility(View.GONE);

        // The selection listener above then sets the button visibility for the chosen mode.
        if (idWorks.equals("Animal")) {
            spinType.setSelection(0, true);
        } else if (idWorks.equals("Milk")) {
            spinType.setSelection(1, true);
        } else if (idWorks.equals("Survey")) {
            spinType.setSelection(2, true);
        }


        TxtState.setText(getString(R.string.StickReaderWifi_4));
        TxtState.setTextColor(Color.RED);
        eTxtSearch = (EditText) findViewById(R.id.txtFSearch);
        txtDeviceModel = (EditText) findViewById(R.id.txtDeviceModel);
        txtfromTestD = (EditText) findViewById(R.id.txtfromTestD);
        txttoTestD = (EditText) findViewById(R.id.txttoTestD);
        txttoTestS = (EditText) findViewById(R.id.txttoTestS);
        txtfromTestS = (EditText) findViewById(R.id.txtfromTestS);
        txtNumberOfTest = (EditText) findViewById(R.id.txtNumberOfTest);

        txtfromTestD.requestFocus();

        eTxtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final Button btnSearch = (Button) findViewById(R.id.btnFSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchList(eTxtSearch.getText().toString());
            }
        });


        // Replaces the local fish table with server data. isConnected pings an outside host and
        // blocks this handler for up to two seconds. If the ping process cannot be started, the
        // exception is printed and the download still runs.
        btn_RegFish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (!isConnected()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.NoAccsessInternet), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                getAnimalExtended();


            }
        });


        // Asks the device for its stored test count. The reply handler in updateUIThread2 writes
        // the number back into txtNumberOfTest. The field is cleared first so a stale count does
        // not stay on screen when no reply arrives.
        btnNumberOfTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtNumberOfTest.setText("");
                // A bare command frame is nine bytes: one header byte, two length bytes, two node
                // id bytes, two command code bytes, a checksum byte and a terminator byte, with no
                // data bytes.
                int command_len = constant_command_frame_len;
                byte[] bytes = Prepear_frame_part(command_len, test_count_cmm);
                // For a nine-byte frame the checksum XORs bytes 3 to 6. With node id 0 and command
                // 10101 (bytes 117 and 39), it is 117 ^ 39 = 82.
                bytes[frame_checksum_offset] = calculate_checksum(bytes);
                bytes[frame_terminator_offset] = Terminator_H22;
                PreaperSend(bytes, test_count_cmm);
            }
        });
        btnShareData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        btnSendData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });


        // Sends the phone's current clock to the device, one byte per field, using only the year's
        // last two digits.
        btnSetRtc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int system_time_data_frame_len = 9;
                // The frame length is 9 + 1 + 9 = 19. Bytes 7 to 16 carry ten data bytes, byte 17
                // holds the checksum and byte 18 the terminator, which fills the array exactly.
                int command_len = constant_command_frame_len + 1 + system_time_data_frame_len;
                byte[] bytes = Prepear_frame_part(command_len, set_Rtc_cmm);

                Calendar calendar = Calendar.getInstance();
                int InputPara = 2;
                int S = calendar.get(Calendar.SECOND);
                int M = calendar.get(Calendar.MINUTE);
                int H = calendar.get(Calendar.HOUR_OF_DAY);
                int D = calendar.get(Calendar.DAY_OF_MONTH);
                // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one sends 0 to 6. MONTH
                // is zero-based, so adding one sends 1 to 12.
                int DW = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int Mo = calendar.get(Calendar.MONTH) + 1;


                int YY = calendar.get(Calendar.YEAR);
                // Takes characters 2 and 3 of the four-digit year text, so the byte holds the
                // year's last two digits.
                String y = String.valueOf(YY).substring(2, 4);
                int Y = Integer.valueOf(y);


                // The first data byte is the parameter value 2, followed by two zero bytes. The
                // time fields then go out as seconds, minutes, hours, day, weekday, month and
                // year.
                bytes[frame_data_offset] = (byte) (InputPara);
                bytes[frame_data_offset + 1] = (byte) (0);
                bytes[frame_data_offset + 2] = (byte) (0);
                bytes[frame_data_offset + 3] = (byte) (S);
                bytes[frame_data_offset + 4] = (byte) (M);
                bytes[frame_data_offset + 5] = (byte) (H);
                bytes[frame_data_offset + 6] = (byte) (D);
                bytes[frame_data_offset + 7] = (byte) (DW);
                bytes[frame_data_offset + 8] = (byte) (Mo);
                bytes[frame_data_offset + 9] = (byte) (Y);

                // The checksum is taken after all data bytes are written, because it XORs every
                // byte from index 3 up to, but not including, the last two.
                bytes[frame_data_offset + 10] = calculate_checksum(bytes);
                bytes[frame_data_offset + 10 + 1] = Terminator_H22;
                PreaperSend(bytes, set_Rtc_cmm);
            }
        });


        // Deletes a range of stored tests after confirmation. Both range fields must be filled, or
        // a toast stops the command.
        btnDeleteTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (txttoTestD.getText().toString().trim().matches("") || txtfromTestD.getText().toString().trim().matches("")) {
                    Toast.makeText(getApplicationContext(), "Please enter Number", Toast.LENGTH_SHORT).show();
                    return;
                }

               AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setMessage("Do you want to delete selected tests?");
                builder1.setCancelable(true);

                builder1.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                hideSoftKeyboard(ReadTagWIFIActivity.this);
                                // Thirteen bytes: the nine-byte base plus four data bytes holding
                                // the two 16-bit test numbers, big-endian, at offsets 7 to 10. The
                                // checksum is at 11 and the terminator at 12.
                                int command_len = constant_command_frame_len + 4;
                                byte[] bytes = Prepear_frame_part(command_len, delete_from_cmm);
                                int fromNumber = Integer.valueOf(txtfromTestD.getText().toString());
                                int toNumber = Integer.valueOf(txttoTestD.getText().toString());

                                // Splits each number into a high and a low byte; for example 300
                                // is 0x012C, so 1 then 44. Values above 65535 lose their upper
                                // bits.
                                bytes[frame_data_offset + 0] = (byte) ((fromNumber >> 8) & 0xFF);
                                bytes[frame_data_offset + 1] = (byte) ((fromNumber) & 0xFF);
                                bytes[frame_data_offset + 2] = (byte) ((toNumber >> 8) & 0xFF);
                                bytes[frame_data_offset + 3] = (byte) ((toNumber) & 0xFF);
                                bytes[frame_data_offset + 4] = calculate_checksum(bytes);
                                bytes[frame_data_offset + 4 + 1] = Terminator_H22;
                                PreaperSend(bytes, delete_from_cmm);
                                dialog.cancel();
                            }
                        });

                builder1.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();

            }
        });

        // Requests a range of stored test records. Unlike the other commands it uses PreaperSend2,
        // which keeps reading until the whole expected reply has arrived.
        btnShowTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSoftKeyboard(ReadTagWIFIActivity.this);

                int command_len = constant_command_frame_len + 4;
                byte[] bytes = Prepear_frame_part(command_len, show_rp_cmm);
                // The frame is built before validation, so an empty field simply discards it.
                if (txttoTestS.getText().toString().trim().matches("") || txtfromTestS.getText().toString().trim().matches("")) {
                    Toast.makeText(getApplicationContext(), "Please enter Number", Toast.LENGTH_SHORT).show();
                    return;
                }

                int fromNumber = Integer.valueOf(txtfromTestS.getText().toString());
                int toNumber = Integer.valueOf(txttoTestS.getText().toString());
                // Expected record count for the reply reader. For example, tests 3 to 7 give 5
                // records and a reply of 5 * 132 + 10 = 670 bytes.
                int reportCount = toNumber - fromNumber + 1;
                // Division and remainder by 256 give the same high and low bytes as the shift and
                // mask in the delete command, for values 0 to 65535.
                bytes[frame_data_offset + 0] = (byte) (fromNumber / 256);
                bytes[frame_data_offset + 1] = (byte) (fromNumber % 256);
                bytes[frame_data_offset + 2] = (byte) (toNumber / 256);
                bytes[frame_data_offset + 3] = (byte) (toNumber % 256);
                bytes[frame_data_offset + 4] = calculate_checksum(bytes);
                bytes[frame_data_offset + 4 + 1] = Terminator_H22;

                PreaperSend2(bytes, show_rp_cmm, reportCount);

            }
        });


        // Reads the device model. currentDeviceName is cleared first so the report dialog can tell
        // whether a fresh model name has come back.
        btnFNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtDeviceModel.setText("");
                currentDeviceName = "";
                int command_len = constant_command_frame_len;
                byte[] bytes = Prepear_frame_part(command_len, read_device_model_cmm);
                bytes[frame_checksum_offset] = calculate_checksum(bytes);
                bytes[frame_terminator_offset] = Terminator_H22;
                PreaperSend(bytes, read_device_model_cmm);
            }
        });

        // Opens the fish records screen in add mode. CLEAR_TOP together with SINGLE_TOP reuses an
        // instance already on the back stack instead of stacking another one.
        btn_ShowFish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent main_intent = new Intent(ReadTagWIFIActivity.this, FishRecords.class);
                main_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                main_intent.putExtra("id", "Add");
                main_intent.putExtra("ErTag", "");
                main_intent.putExtra("FromActivity", "Start");
                startActivity(main_intent);
            }
        });

        // Opens the milk record screen in add mode, with an empty tag and marked as coming from
        // this screen.
        btn_RegGrupValue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                String ErT = prefs.getString("G_ErTag" + String.valueOf(0), "");

                Intent main_intent = new Intent(ReadTagWIFIActivity.this, MilkRecord.class);
                main_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                main_intent.putExtra("id", "Add");
                main_intent.putExtra("ErTag", "");
                main_intent.putExtra("FromActivity", "WIFI");
                startActivity(main_intent);
            }
        });


        btn_test2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                testReport();
            }
        });
        // Adds a body number or an ear tag to the preferences group list by hand, through a dialog
        // built in code.
        btn_test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                final int m_CurrentIndex = prefs.getInt("CurrentIndex", 0);

                // The group list holds at most 100 entries, counted by the CurrentIndex
                // preference. This value is captured when the button is pressed and reused by the
                // save handler.
                if (m_CurrentIndex >= 100) {
                    Toast.makeText(getApplicationContext(),
                            "تعداد رکوردهای جدول موقت نباید بیشتر از 100 باشد", Toast.LENGTH_SHORT).show();
                    m_Text = "";
                    return;
                }

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                // The tag entry view's GetErTag text decides below whether the entry is filed by
                // tag or by body number.
                final ErTag erTagBox = new ErTag(context);
                final EditText bodyNumberBox = new EditText(context);
                bodyNumberBox.setInputType(InputType.TYPE_CLASS_PHONE);
                bodyNumberBox.setEms(10);
                bodyNumberBox.setGravity(Gravity.LEFT);

                LinearLayout layoutErTag = new LinearLayout(context);
                layoutErTag.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layoutBN = new LinearLayout(context);
                layoutBN.setOrientation(LinearLayout.HORIZONTAL);
                MyTextView lblErt = new MyTextView(context);
                lblErt.setText(R.string.ertag);
                MyTextView lblBn = new MyTextView(context);
                lblBn.setText(R.string.bodynumber);

                bodyNumberBox.setWidth(470);
                bodyNumberBox.setPadding(20, 0, 0, 20);
                erTagBox.setPadding(0, 30, 10, 0);
                lblErt.setPadding(0, 70, 20, 0);
                lblBn.setPadding(70, 0, 0, 0);

                layoutErTag.addView(lblErt);
                layoutErTag.addView(erTagBox);
                layoutBN.addView(lblBn);
                layoutBN.addView(bodyNumberBox);
                layoutBN.setPadding(0, 70, 20, 0);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setMargins(5, 20, 2, 0);
                layoutBN.setLayoutParams(ll);

                layout.addView(layoutBN);
                layout.addView(layoutErTag);


                // Showing the keyboard is posted to the view's queue so it runs after focus has
                // settled inside the dialog.
                bodyNumberBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        bodyNumberBox.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(bodyNumberBox, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });

                bodyNumberBox.requestFocus();

                // The buttons get null listeners here and real ones in onShow, so a click can
                // leave the dialog open. The negative slot carries the OK label and does the
                // saving; the positive slot carries the Cancel label.
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setView(layout)
                        .setTitle(R.string.Register_Manually)
                        .setNegativeButton(android.R.string.ok, null)
                        .setPositiveButton(android.R.string.cancel, null)
                        .setCancelable(false).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // Listeners are replaced after show because AlertDialog buttons exist only
                        // then, and the default handler would dismiss the dialog on every click.
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String strBN = bodyNumberBox.getText().toString();
                                String strER = erTagBox.GetErTag().toString();

                                // An entry needs either a body number or a tag of at least 15
                                // characters. With a short tag and no body number, a toast shows
                                // and the dialog stays open.
                                if (strBN == null || strBN.isEmpty()) {
                                    if (strER.length() < 15) {
                                        Toast.makeText(getApplicationContext(),
                                                "شماره بدن یا پلاک را وارد کنید", Toast.LENGTH_SHORT).show();
                                        m_Text = "";
                                        return;
                                    }
                                }
                                // The time is recorded as the Persian date plus the clock time,
                                // both from PublicMethods.
                                String Time = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();

                                CurrentIndex = prefs.getInt("CurrentIndex", 0);
                                Incomplete_count = prefs.getInt("Incomplete_count", 0);
                                String BodyNumber = "";
                                String ErT = "";

                                // Tags under 15 characters count as absent. The entry is then
                                // filed by body number and checked for duplicates among the
                                // G_BodyNumber keys; otherwise it is filed by tag and checked
                                // among the G_ErTag keys. The loop bound is the count read when
                                // the button was pressed.
                                if (strER.length() < 15) {
                                    m_Text = strBN;
                                    String textToFind = strBN;
                                    if (m_CurrentIndex >= 100) {
                                        Toast.makeText(getApplicationContext(),
                                                "تعداد رکوردهای جدول موقت نباید بیشتر از 100 باشد", Toast.LENGTH_SHORT).show();
                                        m_Text = "";
                                        return;
                                    }
                                    for (int i = 0; i < m_CurrentIndex; ++i) {
                                        BodyNumber = prefs.getString("G_BodyNumber" + i, "");
                                        if (BodyNumber.equals(textToFind)) {
                                            Toast.makeText(getApplicationContext(),
                                                    "شماره بدن قبلا ثبت شده است.\n" + textToFind, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                } else {
                                    m_Text = strER;
                                    String textToFind = strER;

                                    for (int i = 0; i < m_CurrentIndex; ++i) {
                                        ErT = prefs.getString("G_ErTag" + i, "");
                                        if (ErT.equals(textToFind)) {
                                            Toast.makeText(getApplicationContext(),
                                                    "شماره پلاک گوش قبلا ثبت شده است.\n" + textToFind, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                }


                                // Each entry is a set of keys suffixed with its index; for
                                // example, index 4 writes G_ErTag4, G_Time4 and so on. The value
                                // and percentage fields start empty.
                                prefs.edit().putString("G_ErTag" + String.valueOf(CurrentIndex), strER).apply();
                                prefs.edit().putString("G_Time" + String.valueOf(CurrentIndex), Time).apply();
                                prefs.edit().putString("G_BodyNumber" + String.valueOf(CurrentIndex), strBN).apply();
                                prefs.edit().putString("G_Value" + String.valueOf(CurrentIndex), "").apply();
                                prefs.edit().putString("G_FatPercent" + String.valueOf(CurrentIndex), "").apply();
                                prefs.edit().putString("G_ProteinPercent" + String.valueOf(CurrentIndex), "").apply();

                                // Both counters advance together so the next entry lands at the
                                // next index.
                                CurrentIndex++;
                                Incomplete_count++;

                                prefs.edit().putInt("CurrentIndex", CurrentIndex).apply();
                                prefs.edit().putInt("Incomplete_count", Incomplete_count).apply();


                                // Appends the new entry to the on-screen log and scrolls down to
                                // it.
                                text.setText(text.getText().toString() + m_Text + "\n");
                                ScrollView mScrollView = (ScrollView) findViewById(R.id.SCROLLER_ID);
                                mScrollView.smoothScrollTo(0, text.getBottom());

                                dialog.dismiss();
                            }
                        });

                    }
                });

                dialog.show();
            }
        });


        // Refresh clears the device list and starts the gated scan flow from the beginning.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                list.setAdapter(null);
                mspinner.setVisibility(View.VISIBLE);
                TxtState.setText("Please Wait ....");
                TxtState.setTextColor(Color.BLACK);

                startIrt10ScanFlow();
            }
        });

        // Read connects a TCP socket to the device, but only after a scan has filled the list.
        btnRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (list.getAdapter() == null) {
                    TxtState.setText(getString(R.string.NoDeviceFind));
                    TxtState.setTextColor(Color.RED);
                    return;
                }

                // On Android 10+ sockets go through the requested network. With no joined network,
                // Read rescans and rejoins instead of trying to connect.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                        && irt10Network == null) {

                    TxtState.setText("Reconnecting to IRT10 WiFi...");
                    TxtState.setTextColor(Color.BLACK);
                    mspinner.setVisibility(View.VISIBLE);

                    startIrt10ScanFlow();
                    return;
                }

                mspinner.setVisibility(View.VISIBLE);
                TxtState.setText("Connecting to IRT10...");
                TxtState.setTextColor(Color.BLACK);

                // A socket connect blocks for up to five seconds, so it runs on a worker thread
                // and reports back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeClientSocketSafe();
                            clientSocket = createIrt10Socket();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showIrt10ConnectedState();
                                }
                            });

                        } catch (final Exception ex) {
                            closeClientSocketSafe();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showIrt10ConnectionError("Connection error: " + ex.getMessage());
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        // Closing happens off the UI thread because shutting down and closing the socket can
        // block.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mspinner.setVisibility(View.VISIBLE);
                TxtState.setText("Disconnecting...");
                TxtState.setTextColor(Color.BLACK);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeClientSocketSafe();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showIrt10DisconnectedState();
                            }
                        });
                    }
                }).start();
            }
        });


        TxtState.setText(getString(R.string.StickReaderWifi_4));


    }


    /**
     * Derives the WiFi passphrase from the SSID: the four characters at indexes 6 to 9, written
     * twice. An SSID shorter than ten characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String getPass(String ssid) {
        return ssid.substring(6,10)+ssid.substring(6,10);
    }
    /**
     * Returns the live row view when the position is on screen; otherwise it returns a new row
     * built by the adapter, and changes made to that new view do not show in the list. Callers
     * pass 0, so the list needs an adapter with at least one row.
     */
    public View getViewByPosition(int pos,
                                  ListView listView) {
        final int firstListItemPosition = listView
                .getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition
                + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }




    /**
     * Set by the first back press and cleared two seconds later. A second press inside that window
     * finishes the activity.
     */
    boolean doubleBackToExitPressedOnce = false;


    /**
     * Parcelable holder for an id and a name. Fields are written and read in the same order, id
     * then name, and the Parcel constructor depends on that order.
     */
    public class Student implements Parcelable {
        int id;
        String name;

        public Student(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int arg1) {
            dest.writeInt(id);
            dest.writeString(name);

        }

        /**
         * Rebuilds instances through the Parcel constructor below and creates typed arrays.
         */
        public final Parcelable.Creator<Student> CREATOR
                = new Parcelable.Creator<Student>() {
            public Student createFromParcel(Parcel in) {
                return new Student(in);
            }

            public Student[] newArray(int size) {
                return new Student[size];
            }
        };

        public Student(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }
    }

    /**
     * The first press only warns and arms the flag; the posted runnable disarms it after 2000 ms.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Marks the screen inactive under the WifiActiv preference and closes a connected socket, so
     * the device connection is released while the screen is hidden.
     */
    @Override
    protected void onStop() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
        prefs.edit().putString("WifiActiv", "NoActive").apply();
        try {
            if (clientSocket != null && clientSocket.isConnected()) {
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
            }

        } catch (IOException ignore) {
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Pairs with onStop, so WifiActiv reads Active while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
        prefs.edit().putString("WifiActiv", "Active").apply();
    }

    /**
     * Resumes the scan flow after the user returns from a system screen. Location is handled
     * before WiFi, and each wait flag is cleared before its check so one return is acted on only
     * once. onActivityResult runs before onResume, so the answer from the location dialog has
     * already cleared its flag.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (waitingForLocationEnable) {
            waitingForLocationEnable = false;

            if (isLocationEnabled()) {
                continueIrt10ScanFlow();
            } else {
                stopScanFlow("Location is required for scan");
            }

            return;
        }

        if (waitingForWifiEnable) {
            waitingForWifiEnable = false;

            WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                continueIrt10ScanFlow();
            } else {
                stopScanFlow("WiFi is required for scan");
            }
        }
    }


    /**
     * Files a scanned ear tag according to the type spinner: 0 sheep, 1 group list, 2 survey, 3
     * tag change. With the automatic checkbox set it saves directly; otherwise the matching edit
     * screen opens. Where the repeat checkbox is read, it allows another record for a tag that
     * already exists.
     */
    private void AminReceveErTag(String ErTag) {

        SearchList(ErTag);
        eTxtSearch.setText(ErTag);

        if (spinType.getSelectedItemId() == 0) {
            if (BoolcheckboxAutomatic) {
                // A new sheep is stored only when no row has this tag. The record gets the GPS
                // position and the farm details from preferences; every other field is empty.
                if (Sheep.count(Sheep.class, "ertag = ?", new String[]{ErTag}) == 0) {
                    GPSTracker gps = new GPSTracker(getApplicationContext());
                    double Latitude = gps.getLatitude();
                    double Longitude = gps.getLongitude();

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);

                    String FarmThisCode = prefs.getString("FarmCode", "");
                    String HeardCode = "" + prefs.getInt("HeardCode", 0);
                    String HeardName = "" + prefs.getString("HeardName", "");
                    String City = prefs.getString("City", "");
                    String State = prefs.getString("State", "");
                    String Town = prefs.getString("Town", "");
                    String Section = prefs.getString("Section", "");
                    String Village = prefs.getString("Village", "");
                    String IMEI = prefs.getString("IMEI", "");
                    String UserName = prefs.getString("User", "");
                    String BodyNumber = "";
                    String UniqueProductCode = "";
                    String Gender = "";
                    String BD = "";
                    String BW = "";
                    String motherErTag = "";
                    String FatherErtag = "";
                    String MIL = "";
                    String BreedCode = "";
                    String DateOfBirth = "";
                    String Details = "";
                    String Status = "";
                    String MedicineValues = "";
                    // The location is stored as latitude and longitude text joined by a comma.
                    String LocationS = Latitude + "," + Longitude;
                    String STime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                    String MColor = "";
                    String FColor = "";
                    String MBreed = "";
                    String FBreed = "";
                    String MGender = "";
                    String FGender = "";
                    String MBreedCode = "";
                    String FBreedCode = "";
                    String Characteristics = "";


                    Sheep myShe = new Sheep(ErTag, BreedCode, FatherErtag
                            , State, Town, City
                            , Section, Village, Details
                            , Status, UniqueProductCode, Gender
                            , BodyNumber, BD, BW
                            , MIL, IMEI, UserName
                            , LocationS, STime, MedicineValues
                            , motherErTag
                            , DateOfBirth, MColor, FColor
                            , Characteristics, MBreed, FBreed
                            , MGender, FGender, MBreedCode, FBreedCode);
                    myShe.save();

                    Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.ExistSuccess), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without automatic saving, an unknown tag opens the sheep screen in add mode, and
                // a known tag opens it for the first matching row by id.
                List<Sheep> sheep = null;
                if (Sheep.count(Sheep.class, "ertag = ?", new String[]{ErTag}) == 0) {
                    Intent main_intent = new Intent(this, SheepActivity.class);
                    main_intent.putExtra("id", "Add");
                    main_intent.putExtra("ErTag", ErTag);
                    main_intent.putExtra("FromActivity", "WIFI");
                    startActivity(main_intent);
                    Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                } else {
                    Intent main_intent;
                    // find returns every match; the first row's id is passed so the screen opens
                    // that row for editing.
                    sheep = Sheep.find(Sheep.class, "ertag = ?", ErTag);
                    main_intent = new Intent(this, SheepActivity.class);
                    main_intent.putExtra("id", sheep.get(0).getId().toString());
                    main_intent.putExtra("ErTag", ErTag);
                    main_intent.putExtra("FromActivity", "WIFI");
                    startActivity(main_intent);
                    Toast.makeText(getApplicationContext(), getString(R.string.EditSuccess), Toast.LENGTH_SHORT).show();
                }


            }
        } else if (spinType.getSelectedItemId() == 1) {
            // groupReg is set to true, so this mode files the tag into the preferences group list
            // using the same key layout as the manual dialog.
            boolean groupReg = true;

            if (groupReg) {
                String STime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                CurrentIndex = prefs.getInt("CurrentIndex", 0);
                Incomplete_count = prefs.getInt("Incomplete_count", 0);
                // Writes the tag at the current index with empty body number, value and percentage
                // fields, then advances both counters.
                prefs.edit().putString("G_ErTag" + String.valueOf(CurrentIndex), ErTag).apply();
                prefs.edit().putString("G_Time" + String.valueOf(CurrentIndex), STime).apply();
                prefs.edit().putString("G_BodyNumber" + String.valueOf(CurrentIndex), "").apply();
                prefs.edit().putString("G_Value" + String.valueOf(CurrentIndex), "").apply();
                prefs.edit().putString("G_FatPercent" + String.valueOf(CurrentIndex), "").apply();
                prefs.edit().putString("G_ProteinPercent" + String.valueOf(CurrentIndex), "").apply();
                CurrentIndex++;
                Incomplete_count++;
                prefs.edit().putInt("CurrentIndex", CurrentIndex).apply();
                prefs.edit().putInt("Incomplete_count", Incomplete_count).apply();


            } else {

                if (BoolcheckboxAutomatic) {
                    if (BoolcheckboxAutomaticRepeat) {
                        GPSTracker gps = new GPSTracker(getApplicationContext());
                        double Latitude = gps.getLatitude();
                        double Longitude = gps.getLongitude();
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                        String FarmThisCode = prefs.getString("FarmCode", "");
                        String HeardCode = "" + prefs.getInt("HeardCode", 0);
                        String HeardName = "" + prefs.getString("HeardName", "");
                        String IMEI = prefs.getString("IMEI", "");
                        String UserName = prefs.getString("User", "");

                        String LocationS = Latitude + "," + Longitude;
                        String MTime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                        String kk = "", LN = "", LL = "", HLC = "", HLA = "";
                        Milk mN = new Milk(ErTag, "", HeardCode, HeardName
                                , FarmThisCode, MTime, kk, LN, LL, HLC, HLA, IMEI, UserName, LocationS);
                        mN.save();
                        Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();

                    } else {
                        if (Milk.count(Milk.class, "ertag = ?", new String[]{ErTag}) == 0) {
                            GPSTracker gps = new GPSTracker(getApplicationContext());
                            double Latitude = gps.getLatitude();
                            double Longitude = gps.getLongitude();
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                            String FarmThisCode = prefs.getString("FarmCode", "");
                            String HeardCode = "" + prefs.getInt("HeardCode", 0);
                            String HeardName = "" + prefs.getString("HeardName", "");
                            String IMEI = prefs.getString("IMEI", "");
                            String UserName = prefs.getString("User", "");

                            String LocationS = Latitude + "," + Longitude;
                            String MTime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                            String kk = "", LN = "", LL = "", HLC = "", HLA = "";
                            Milk mN = new Milk(ErTag, "", HeardCode, HeardName
                                    , FarmThisCode, MTime, kk, LN, LL, HLC, HLA, IMEI, UserName, LocationS);
                            mN.save();
                            Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                        } else {

                            Toast.makeText(getApplicationContext(), getString(R.string.ExistSuccess), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    if (BoolcheckboxAutomaticRepeat) {
                        Intent main_intent = new Intent(this, MilkRecord.class);
                        main_intent.putExtra("id", "Add");
                        main_intent.putExtra("ErTag", ErTag);
                        main_intent.putExtra("FromActivity", "WIFI");
                        startActivity(main_intent);
                        Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                    } else {
                        if (Milk.count(Milk.class, "ertag = ?", new String[]{ErTag}) == 0) {
                            Intent main_intent = new Intent(this, MilkRecord.class);
                            main_intent.putExtra("id", "Add");
                            main_intent.putExtra("ErTag", ErTag);
                            main_intent.putExtra("FromActivity", "WIFI");
                            startActivity(main_intent);
                            Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                        } else {
                            List<Milk> milk = null;
                            Intent main_intent;

                            milk = Milk.find(Milk.class, "ertag = ?", ErTag);
                            main_intent = new Intent(this, MilkRecord.class);
                            main_intent.putExtra("id", milk.get(0).getId().toString());
                            main_intent.putExtra("ErTag", ErTag);
                            main_intent.putExtra("FromActivity", "WIFI");


                            startActivity(main_intent);
                            Toast.makeText(getApplicationContext(), getString(R.string.EditSuccess), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }


        } else if (spinType.getSelectedItemId() == 2) {
            // Survey mode. Automatic saving with repeat stores a new survey every time; without
            // repeat it stores one only when no survey has this tag. The survey type and
            // description come from preferences.
            if (BoolcheckboxAutomatic) {
                if (BoolcheckboxAutomaticRepeat) {
                    GPSTracker gps = new GPSTracker(getApplicationContext());
                    double Latitude = gps.getLatitude();
                    double Longitude = gps.getLongitude();

                    String Location = Latitude + "," + Longitude;
                    String STime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                    String FarmCode = prefs.getString("FarmCode", "");
                    String HeardCode = "" + prefs.getInt("HeardCode", 0);
                    String HeardName = "" + prefs.getString("HeardName", "");
                    String IMEI = prefs.getString("IMEI",  "");
                    String UserName = prefs.getString("User",  "");
                    String SurveyType = prefs.getString("SurveyStatusType",  "");
                    String Description = prefs.getString("SurveyDescription",  "");
                    Survey survey = new Survey(ErTag, "0", FarmCode
                            , HeardCode, HeardName, STime
                            , SurveyType, Description
                            , IMEI, UserName, Location);
                    survey.save();
                    Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                } else {
                    if (Survey.count(Survey.class, "ertag = ?", new String[]{ErTag}) == 0) {
                        GPSTracker gps = new GPSTracker(getApplicationContext());
                        double Latitude = gps.getLatitude();
                        double Longitude = gps.getLongitude();

                        String Location = Latitude + "," + Longitude;
                        String STime = PublicMethods.getDateShamsi() + " " + PublicMethods.getTime();
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
                        String FarmCode = prefs.getString("FarmCode", "");
                        String HeardCode = "" + prefs.getInt("HeardCode", 0);
                        String HeardName = "" + prefs.getString("HeardName", "");
                        String IMEI = prefs.getString("IMEI",  "");
                        String UserName = prefs.getString("User", "");
                        String SurveyType = prefs.getString("SurveyStatusType",  "");
                        String Description = prefs.getString("SurveyDescription",  "");
                        Survey survey = new Survey(ErTag, "0", FarmCode
                                , HeardCode, HeardName, STime
                                , SurveyType, Description
                                , IMEI, UserName, Location);
                        survey.save();
                        Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.ExistSuccess), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Manual survey mode opens the survey screen in add mode when repeat is set or the
                // tag is new, and in edit mode on the first match otherwise.
                if (BoolcheckboxAutomaticRepeat) {
                    Intent main_intent = new Intent(this, SurveyActivity.class);
                    main_intent.putExtra("id", "Add");
                    main_intent.putExtra("ErTag", ErTag);
                    main_intent.putExtra("FromActivity", "WIFI");
                    startActivity(main_intent);
                    Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                } else {
                    if (Survey.count(Survey.class, "ertag = ?", new String[]{ErTag}) == 0) {
                        Intent main_intent = new Intent(this, SurveyActivity.class);
                        main_intent.putExtra("id", "Add");
                        main_intent.putExtra("ErTag", ErTag);
                        main_intent.putExtra("FromActivity", "WIFI");
                        startActivity(main_intent);
                        Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
                    } else {
                        List<Survey> Aitem = Survey.find(Survey.class, "ertag = ?", ErTag);
                        Intent main_intent = new Intent(this, SurveyActivity.class);
                        main_intent.putExtra("id", Aitem.get(0).getId().toString());
                        main_intent.putExtra("ErTag", ErTag);
                        main_intent.putExtra("FromActivity", "WIFI");
                        startActivity(main_intent);
                        Toast.makeText(getApplicationContext(), getString(R.string.EditSuccess), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (spinType.getSelectedItemId() == 3) {
            // Tag change pairs two scans. The first is kept as the old tag; the second becomes the
            // new tag and opens the change screen. After a pair is complete, the next scan clears
            // both and starts a new pair. For example, scans A, B, C give the pair A to B, and C
            // is then held as the old tag of the next pair.
            if (!ErTagNew.equals("")) {
                ErTagOld = "";
                ErTagNew = "";
            }

            if (!ErTagOld.equals("")) {
                ErTagNew = ErTag;
                Intent main_intent = new Intent(this, TagChangeActivity.class);
                main_intent.putExtra("id", "Add");
                main_intent.putExtra("ErTagOld", ErTagOld);
                main_intent.putExtra("ErTagNew", ErTagNew);
                main_intent.putExtra("FromActivity", "WIFI");
                startActivity(main_intent);
                Toast.makeText(getApplicationContext(), getString(R.string.RegisteSuccess), Toast.LENGTH_SHORT).show();
            } else {
                ErTagOld = ErTag;
            }
        }


    }

    /**
     * Sends the settings widget broadcast only when the allowed providers text lacks "gps".
     * turnGPSOff sends the same broadcast when the text contains it; the two methods differ only
     * in that condition.
     */
    private void turnGPSOn() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    private void turnGPSOff() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider.contains("gps")) { //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    /**
     * Returns true only when the settings package has an exported receiver with the widget
     * provider's class name, which is the receiver the broadcast above targets.
     */
    private boolean canToggleGPS() {
        PackageManager pacman = getPackageManager();
        PackageInfo pacInfo = null;

        try {
            pacInfo = pacman.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return false; //package not found
        }

        if (pacInfo != null) {
            for (ActivityInfo actInfo : pacInfo.receivers) {
                //test if receiver is exported. if so, we can toggle GPS.
                if (actInfo.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && actInfo.exported) {
                    return true;
                }
            }
        }

        return false; //default

    }

    /**
     * Posts startIrt10ScanFlow to the UI thread, so it can be called from YourAsyncTask's
     * background step.
     */
    private void displayLocationSettingsRequest(Context context){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startIrt10ScanFlow();
            }
        });
    }

    /**
     * Required by the implemented interfaces. These bodies are empty, so settings results,
     * location updates and client connection events change nothing here.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onConnected(Bundle bundle) {
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Single-method callback type held in the recyclerViewReadyCallback field.
     */
    public interface RecyclerViewReadyCallback {
        void onLayoutReady();
    }

    /**
     * AsyncTask whose background step only posts the scan flow to the UI thread. onPostExecute
     * then marks completion and hides the progressBar view.
     */
    class YourAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Looked up when the task object is constructed, so the task must be created after
         * setContentView.
         */
        ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar);

        @Override
        protected Void doInBackground(Void... arg0) {

            displayLocationSettingsRequest(ReadTagWIFIActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            compeletedS = true;
            super.onPostExecute(result);
            spinner.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runnable posted to the UI thread. It puts a status message in TxtState, appends the received
     * text to the log and scrolls to the bottom.
     */
    class updateUIThread implements Runnable {
        private String msg;
        private String Res;

        public updateUIThread(String str, String res) {
            this.msg = str;
            this.Res = res;
        }

        @Override
        public void run() {
            int StrStart = msg.indexOf('!');
            int StrEnd = msg.indexOf('?', StrStart);
            String ErTag = msg;

            TxtState.setText(Res);

            boolean groupReg = true;
            String A_MatchedStr = "";

            if (groupReg) {
                String textToFind = ErTag;
                A_MatchedStr = text.getText().toString();

            }


            text.setText(text.getText().toString() + ErTag + "\n");
            ScrollView mScrollView = (ScrollView) findViewById(R.id.SCROLLER_ID);
            mScrollView.smoothScrollTo(0, text.getBottom());

        }
    }

    /**
     * Decodes one device reply on the UI thread. It checks the status byte, extracts the data
     * bytes using the length in the header, then acts on the command that was sent.
     */
    class updateUIThread2 implements Runnable {
        private byte[] RecBytes;
        private byte[] SendBytes;
        private int commandCode;

        public updateUIThread2(int mcommandCode, byte[] mRecBytes, byte[] mSendBytes) {
            this.commandCode = mcommandCode;
            this.RecBytes = mRecBytes;
            this.SendBytes = mSendBytes;

        }

        @Override
        public void run() {
            boolean status = true;
            // A non-zero byte at index 7 of the reply marks a failed command, and nothing else is
            // decoded in that case.
            if (RecBytes[frame_data_offset] != 0) {
                status = false;
                Toast.makeText(getApplicationContext(), "Error executing command ", Toast.LENGTH_LONG).show();
            }

            if (status) {
                try {
                    // The reply length is a 24-bit little-endian value in bytes 1 to 3; for
                    // example, bytes 0x0C, 0x00, 0x00 give 12. Masking with 0xFF stops negative
                    // Java bytes from corrupting the sum.
                    int recHigh = (RecBytes[3] & 0xFF) * 65536;
                    int Response_frame_Lengh = recHigh + (RecBytes[2] & 0xFF) * 256 + (RecBytes[1] & 0xFF);
                    // Ten bytes of every reply are overhead and the data starts at index 8, so a
                    // 12-byte reply carries 2 data bytes at indexes 8 and 9. The clamp keeps the
                    // copy inside the received buffer when the stated length is longer than that
                    // buffer or below ten.
                    int Data_lengh = Response_frame_Lengh - constant_response_len;
                    int Rec_start_index = response_frame_data_offset;
                    Data_lengh = Math.max(0, Math.min(Data_lengh, RecBytes.length - Rec_start_index));
                    byte[] dataBytes = new byte[Data_lengh];
                    for (int ii = 0; ii < Data_lengh; ii++) {
                        dataBytes[ii] = RecBytes[Rec_start_index + ii];
                    }

                    // UTF-8 text of the data bytes; only the model command uses it.
                    String replyText = new String(dataBytes, "UTF-8");

                    switch (commandCode) {
                        case test_count_cmm:

                            // The count is a big-endian 16-bit number; for example, 0x01 0x2C
                            // gives 300. Fewer than two data bytes reads as 0.
                            int Report_count = dataBytes.length >= 2 ? (dataBytes[0] & 0xFF) * 256 + (dataBytes[1] & 0xFF) : 0;
                            CurrentTestCount = Report_count;
                            txtNumberOfTest.setText(String.valueOf(Report_count));

                            break;
                        case show_rp_cmm:

                            // Records are fixed 132-byte blocks. Integer division drops any
                            // trailing partial block; for example, 670 - 10 = 660 data bytes give
                            // 5 records.
                            int recordLengh = 132;
                            List<IRT_Report> rpt_arr = new ArrayList<>();
                            int numberofReport = dataBytes.length / recordLengh;
                            for (int reportIndex = 0; reportIndex < numberofReport; reportIndex++) {
                                int[] record = new int[recordLengh];

                                // Each block is widened to unsigned ints so getreport_type can
                                // build characters and 32-bit values without sign extension.
                                byte[] recordBytes = Arrays.copyOfRange(dataBytes, reportIndex * recordLengh, reportIndex * recordLengh + recordLengh);

                                for (int j = 0; j < recordBytes.length; j++) {
                                    record[j] = recordBytes[j] & 0xFF;
                                }
                                IRT_Report rp = getreport_type(record, reportIndex);

                                rpt_arr.add(rp);
                            }

                            // The adapter numbers rows from the requested start test, which is
                            // read again from the input field.
                            int fromNumber = Integer.valueOf(txtfromTestS.getText().toString());
                            IRTReportsDrawerAdaptor reportsAdapter = new IRTReportsDrawerAdaptor(ReadTagWIFIActivity.this, rpt_arr,fromNumber);
                            g_rpt_arr = rpt_arr;

                            // If no model name is known yet, the model command is sent one second
                            // later so shared text and saved file names can include it.
                            if (currentDeviceName.length() < 1) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnFNew.callOnClick();
                                    }
                                }, 1000);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReadTagWIFIActivity.this);
                            builder.setCancelable(false);
                            LayoutInflater inflater = getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                            ListView reportList = (ListView) dialogView.findViewById(R.id.List);
                            reportList.setAdapter(reportsAdapter);
                            Button button = (Button) dialogView.findViewById(R.id.Accept);
                            Button btnShareData = (Button) dialogView.findViewById(R.id.btnShareData);
                            Button btnSave = (Button) dialogView.findViewById(R.id.btnSave);
                            Button btnSendData = (Button) dialogView.findViewById(R.id.btnSendData);

                            final AlertDialog alertDialog = builder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.setView(dialogView);
                            alertDialog.show();
                            // The attributes are copied and resized after show, when the dialog
                            // window exists, so the dialog fills the screen.
                            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                            alertDialog.getWindow().setAttributes(layoutParams);

                            // Share and Save build the same plain-text report from g_rpt_arr: a
                            // header with the device model, then one block per test.
                            btnShareData.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (g_rpt_arr.size() < 1) {
                                        Toast.makeText(getApplicationContext(), "No test recrod  exist", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    String reportText = "Acme IRT_Report\n" + "Device Model:" + currentDeviceName + "\n";
                                    for (IRT_Report mrp : g_rpt_arr) {
                                        reportText += "...............................................\n";
                                        reportText += "\n";
                                        reportText += "Test # " + mrp.test_number + "\n";
                                        reportText += "Date: " + mrp.date + "\n";
                                        reportText += "Time: " + mrp.time + "\n";
                                        reportText += "Site: " + mrp.site + "\n";
                                        reportText += "Serial: " + mrp.sn + "\n";
                                        reportText += "Device: " + mrp.device + "\n";
                                        reportText += "Volt_set: " + mrp.volt_set + "\n";
                                        reportText += "Volt_meen: " + mrp.volt_meen + "\n";
                                        reportText += "IR: " + mrp.ir_im + "\n";
                                        reportText += "Time Dur: " + mrp.run_time + "\n";
                                        reportText += "DAR: " + mrp.dar + "\n";
                                        reportText += "PI: " + mrp.pi + "\n";
                                        reportText += "t1: " + mrp.t1 + "\n";
                                        reportText += "t2: " + mrp.t2 + "\n";
                                        reportText += "t3: " + mrp.t3 + "\n";
                                    }
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Test Report");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportText);
                                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                }
                            });

                            btnSendData.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        if (!isConnected()) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.NoAccsessInternet), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    Intent main_intent = new Intent(getApplicationContext(), TransferdataActivity.class);

                                    // Reports go to the transfer screen as a JSON array string in
                                    // the epuzzle extra, with the count as text in esizee. The
                                    // TypeToken keeps the element type for Gson.
                                    String jReports = new Gson().toJson(g_rpt_arr, new TypeToken<List<IRT_Report>>() {
                                    }.getType());
                                    main_intent.putExtra("epuzzle", jReports);
                                    main_intent.putExtra("esizee", String.valueOf(g_rpt_arr.size()));

                                    startActivity(main_intent);

                                }
                            });


                            // Save writes the report to the IRT10 folder under Downloads, or to
                            // IRT10 on external storage, named model_date_time.txt.
                            btnSave.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (g_rpt_arr.size() < 1) {
                                        Toast.makeText(getApplicationContext(), "No test recrod  exist", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    String reportText = "Acme IRT_Report\n" + "Device Model:" + currentDeviceName + "\n";
                                    for (IRT_Report mrp : g_rpt_arr) {
                                        reportText += "...............................................\n";
                                        reportText += "\n";
                                        reportText += "Test # " + mrp.test_number + "\n";
                                        reportText += "Date: " + mrp.date + "\n";
                                        reportText += "Time: " + mrp.time + "\n";
                                        reportText += "Site: " + mrp.site + "\n";
                                        reportText += "Serial: " + mrp.sn + "\n";
                                        reportText += "Device: " + mrp.device + "\n";
                                        reportText += "Volt_set: " + mrp.volt_set + "\n";
                                        reportText += "Volt_meen: " + mrp.volt_meen + "\n";
                                        reportText += "IR: " + mrp.ir_im + "\n";
                                        reportText += "Time Dur: " + mrp.run_time + "\n";
                                        reportText += "DAR: " + mrp.dar + "\n";
                                        reportText += "PI: " + mrp.pi + "\n";
                                        reportText += "t1: " + mrp.t1 + "\n";
                                        reportText += "t2: " + mrp.t2 + "\n";
                                        reportText += "t3: " + mrp.t3 + "\n";
                                    }

                                    PersianCalendar displayPersianDate = new PersianCalendar();
                                    int year = displayPersianDate.getPersianYear();
                                    int month = displayPersianDate.getPersianMonth();
                                    int day = displayPersianDate.getPersianDay();
                                    Calendar calendar = Calendar.getInstance();
                                    int S = calendar.get(Calendar.SECOND);
                                    int M = calendar.get(Calendar.MINUTE);
                                    int H = calendar.get(Calendar.HOUR_OF_DAY);

                                    String mDays = String.format(Locale.US, "%02d", day);
                                    String mMonths = String.format(Locale.US, "%02d", month);
                                    String ss = String.format(Locale.US, "%02d", S);
                                    String mm = String.format(Locale.US, "%02d", M);
                                    String hh = String.format(Locale.US, "%02d", H);
                                    // Builds the stamp as year, two-digit month and day, an
                                    // underscore, then two-digit hours, minutes and seconds. For
                                    // example, month 3, day 7 and 9:05:04 give ...0307_090504.
                                    String mdate = String.valueOf(year) + mMonths + mDays + "_" + hh+mm+ss;
                                    generateNoteOnSD(context, currentDeviceName + "_" + mdate + ".txt", reportText, "IRT10");
                                }
                            });

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });

                            break;
                        // RTC, model and delete replies need only the status check above. The
                        // model reply's text becomes currentDeviceName and fills the model field.
                        case set_Rtc_cmm:
                            Toast.makeText(getApplicationContext(), "RTC setup completed successfully", Toast.LENGTH_LONG).show();
                            break;
                        case read_device_model_cmm:
                            currentDeviceName = replyText;
                            txtDeviceModel.setText(replyText);
                            break;
                        case delete_from_cmm:
                            Toast.makeText(getApplicationContext(), "Deletion completed successfully", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Worker for commands with a single reply. It writes the frame once, takes whatever one read
     * returns, up to buffer_len bytes, and posts that for decoding.
     */
    class CommunicationThread2 implements Runnable {
        private Socket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private byte[] Sendbytes;
        private int CommandCode;

        /**
         * If the constructor fails it only shows a toast and leaves the streams null; run then
         * fails on its first write and reports through its own catch.
         */
        public CommunicationThread2(Socket clientSocket, byte[] bytes, int mCommandCode) {
            try {
                socket = clientSocket;
                // The read timeout drops from the five seconds set at connect to two seconds, so a
                // silent device ends the read with an exception after two seconds.
                clientSocket.setSoTimeout(2000);

                inputStream = clientSocket.getInputStream();
                outputStream = clientSocket.getOutputStream();
                Sendbytes = bytes;
                CommandCode = mCommandCode;
            } catch (IOException e) {
                showToastOnUiThread("Read Socket Error - " + e.getMessage());
            } catch (Exception ex) {
                showToastOnUiThread("Read Socket Error - " + ex.getMessage());
            }
        }

        public void run() {
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    // The buffer size buffer_len also caps the longest reply this path can decode.
                    byte[] mybytearray = new byte[buffer_len];
                    //Send command
                    outputStream.write(Sendbytes);
                    //Read response (the socket's timeout ends the wait)
                    int inputStreamResult = inputStream.read(mybytearray, 0, buffer_len);
                    // A result of -1 means the device closed the stream. It is turned into an
                    // exception so the cleanup below runs.
                    if (inputStreamResult <= 0) {
                        throw new EOFException("Connection closed");
                    }
                    // Posted through the handler that PreaperSend created on the UI thread, so
                    // updateUIThread2 runs there.
                    updateConversationHandler.post(new updateUIThread2(CommandCode, mybytearray, Sendbytes));
                } catch (IOException e) {
                    // Errors, including a read timeout, show a toast and shut the socket down. The
                    // interrupt only ends this single run.
                    showToastOnUiThread("Error - " + e.getMessage());
                    Thread.currentThread().interrupt();

                    try {

                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                    } catch (IOException ignore) {


                    }
                } catch (Exception ex) {
                    showToastOnUiThread(" Error - " + ex.getMessage());
                    Thread.currentThread().interrupt();
                    try {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }


    /**
     * Worker for the report command. It knows how many records to expect and loops until exactly
     * that many bytes have arrived.
     */
    class CommunicationThread3 implements Runnable {
        private Socket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private byte[] Sendbytes;
        private int NumbrerOfRrcords;
        private int CommandCode;

        /**
         * As in CommunicationThread2, a constructor failure leaves the streams null and run
         * reports the resulting error.
         */
        public CommunicationThread3(Socket clientSocket, byte[] bytes, int mCommandCode,int mNumbrerOfRrcords) {
            try {
                socket = clientSocket;
                clientSocket.setSoTimeout(2000);

                inputStream = clientSocket.getInputStream();
                outputStream = clientSocket.getOutputStream();
                Sendbytes = bytes;
                CommandCode = mCommandCode;
                NumbrerOfRrcords=mNumbrerOfRrcords;
            } catch (IOException e) {
                showToastOnUiThread("Read Socket Error - " + e.getMessage());
            } catch (Exception ex) {
                showToastOnUiThread("Read Socket Error - " + ex.getMessage());
            }
        }

        /**
         * Runs once; the interrupted check only matters for a thread interrupted before it starts.
         */
        public void run() {
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    int sizeReport=132;
                    // The expected size is the record count times 132 plus the 10 overhead bytes;
                    // for example, 5 records need 670 bytes.
                    int packet_Size = NumbrerOfRrcords * sizeReport + constant_response_len;
                    outputStream.write(Sendbytes);
                    byte[] bytes = new byte[packet_Size];
                    int Tout = 1500;
                    int len = 0;
                    // Reads in chunks, each asking only for the bytes still missing, so nothing
                    // past the expected size is read.
                    while (len < packet_Size) {
                        int got = inputStream.read(bytes, len, packet_Size - len);
                        if (got < 0) {
                            throw new EOFException("Connection closed");
                        }
                        len += got;
                        // After the first chunk the timeout becomes 1.5 seconds, so later waits
                        // between chunks are shorter than the first wait of two seconds.
                        socket.setSoTimeout(Tout);
                    }
                    updateConversationHandler.post(new updateUIThread2(CommandCode, bytes, Sendbytes));
                }
                catch (IOException e) {
                    showToastOnUiThread("Read Socket Error - " + e.getMessage());
                    Thread.currentThread().interrupt();
                    try {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                    } catch (IOException ignore) {
                    }
                } catch (Exception e) {
                    showToastOnUiThread("Read Socket Error - " + e.getMessage());
                    Thread.currentThread().interrupt();
                    try {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }




    /**
     * Listener loop for a socket that pushes data. It reads up to 20 bytes at a time, acknowledges
     * each read with a fixed text reply after 400 ms, and posts the text to updateUIThread. The
     * constructor sets TxtState, so it must be built on the UI thread.
     */
    class CommunicationThread implements Runnable {
        private InputStream inputStream;
        private OutputStream outputStream;

        public CommunicationThread(Socket clientSocket) {
            try {
                inputStream = clientSocket.getInputStream();
                outputStream = clientSocket.getOutputStream();

                TxtState.setText(getString(R.string.StickReaderWifi_5));
                TxtState.setTextColor(Color.RED);

            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), "Read Socket Error - " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Read Socket Error - " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    byte[] mybytearray = new byte[buffer_len];
                    // Only 20 bytes are read per pass, even though the buffer holds 1024.
                    int inputStreamResult = inputStream.read(mybytearray, 0, 20);
                    String StrResult = "";
                    if (inputStreamResult > 0) {
                        // Waits 400 ms before sending the acknowledgement for each read.
                        Thread.sleep(400);
                        String StrResultToWifi = "RECIVE OK!";
                        byte[] ResultToWifi = StrResultToWifi.getBytes("UTF-8");
                        outputStream.write(ResultToWifi);
                        StrResult = getString(R.string.StickReaderWifi_6);
                    } else {
                        StrResult = getString(R.string.StickReaderWifi_7);
                    }

                    // The text is decoded from the whole buffer, not only from the bytes just
                    // read.
                    String read = new String(mybytearray, "UTF-8");
                    updateConversationHandler.post(new updateUIThread(read, StrResult));
                    // A read of -1 or 0 ends the loop after the final status has been posted.
                    if (inputStreamResult <= 0) {
                        Thread.currentThread().interrupt();
                    }
                } catch (IOException e) {
                    // Cleanup closes the activity's clientSocket field.
                    Thread.currentThread().interrupt();
                    try {
                        clientSocket.shutdownInput();
                        clientSocket.shutdownOutput();
                        clientSocket.close();
                    } catch (IOException ignore) {
                    }
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                    try {
                        clientSocket.shutdownInput();
                        clientSocket.shutdownOutput();
                        clientSocket.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Latest worker objects; each new command replaces its reference.
     */
    CommunicationThread commThread;
    CommunicationThread2 commThread2;
    CommunicationThread3 commThread3;

    EditText eTxtSearch;
    List<Fish> AFish;
    Button btnFNew;
    Button btnDeleteTest;
    Button btnSetRtc;
    Button btnSendData;
    Button btnShareData;
    Button btnShowTest;
    Button btnNumberOfTest;
    EditText txtDeviceModel;
    EditText txtfromTestD;
    EditText txttoTestD;
    EditText txttoTestS;
    EditText txtfromTestS;
    EditText txtNumberOfTest;

    ListView list;
    Button btnRead;
    Button btnClose;
    Button btnRefresh;
    Button btn_RegGrupValue;
    Button btn_RegFish;
    Button btn_ShowFish;
    Button btn_test;
    Button btn_test2;

    ProgressBar spinner;
    ProgressDialog progress;
    ProgressBar mspinner;
    TextView text;
    private CheckBox checkboxAutomatic;
    private CheckBox checkboxAutomaticRepeat;
    private Spinner spinType;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;
    TextView TxtState;
    ImageView myicon2;
    ImageView myicon3;


    /**
     * Copied into the customerid of every parsed report.
     */
    private int CustomerCode = 1;
    /**
     * The last parsed report list, shared by the Share, Send and Save buttons. Each report reply
     * or test run replaces it.
     */
    public List<IRT_Report> g_rpt_arr = new ArrayList<>();
    public List<mIRT_Report> m_g_rpt_arr = new ArrayList<>();

    /**
     * Sorted thresholds for format(). floorEntry picks the largest power of 1000 that is not above
     * the value.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();

    static {
        suffixes.put(1_000L, " k");
        suffixes.put(1_000_000L, " M");
        suffixes.put(1_000_000_000L, " G");
        suffixes.put(1_000_000_000_000L, " T");
        suffixes.put(1_000_000_000_000_000L, " P");
        suffixes.put(1_000_000_000_000_000_000L, " E");
    }
    /**
     * Activity reference for dialogs and services built inside anonymous classes.
     */
    final Context context = this;
    /**
     * Socket for the current command. createIrt10Socket opens one per command and
     * closeClientSocketSafe sets it back to null. Both worker threads and the UI thread replace
     * it.
     */
    Socket clientSocket = null;
    /**
     * Set from the test count reply.
     */
    int CurrentTestCount = 0;
    /**
     * Model name from the last model reply. It stays empty until a reply arrives, and while empty
     * the report dialog requests it.
     */
    String currentDeviceName = "";
    /**
     * Device address and port. onCreate and scanDevices overwrite them from the sIP and sPort
     * preferences.
     */
    private String host_ip = "192.168.4.1";
    private int host_port = 13000;
    /**
     * Size of the single-read buffer used by CommunicationThread2 and CommunicationThread.
     */
    private int buffer_len = 1024;
    Thread serverThread = null;
    private boolean BoolcheckboxAutomatic = false;
    private boolean BoolcheckboxAutomaticRepeat = false;
    String m_Text = "";
    /**
     * Mirror of the CurrentIndex preference, the number of entries in the group list. It is read
     * again before every write.
     */
    int CurrentIndex = 0;
    int Incomplete_count = 0;
    /**
     * Frame constants: every command starts with the header byte and ends with the terminator
     * byte, and node id 0 is written into bytes 3 and 4.
     */
    byte Header_H11 = 0x11;
    byte Terminator_H22 = 0x22;
    byte Def_NodeID = 0x0;
    /**
     * A command frame with no data is 9 bytes. Replies carry 10 bytes around their data, which
     * starts at index 8.
     */
    byte constant_command_frame_len = 9;
    byte constant_response_len = 10;
    byte response_frame_data_offset = 8;
    /**
     * Offsets into command frames. Data and checksum share index 7: commands with data start
     * writing there and put the checksum after the data, while data-less commands put the checksum
     * there.
     */
    byte frame_header_offset = 0;
    byte frame_length_offset = 1;
    byte frame_node_id_offset = 3;
    byte frame_command_code_offset = 5;
    byte frame_data_offset = 7;
    byte frame_checksum_offset = 7;
    byte frame_terminator_offset = 8;
    byte F_Len = 19;
    /**
     * Command codes. Each is sent as two little-endian bytes and also selects the branch in
     * updateUIThread2.
     */
    public static final int read_device_model_cmm = 10100;
    public static final int test_count_cmm = 10101;
    public static final int show_rp_cmm = 10102;
    public static final int set_Rtc_cmm = 10103;
    public static final int delete_from_cmm = 10104;
    /**
     * Old and new tags for tag change mode; AminReceveErTag pairs them.
     */
    private String ErTagOld = "";
    private String ErTagNew = "";

    /**
     * Handler built on the UI thread by PreaperSend or PreaperSend2 before their worker starts.
     * Worker threads post decoded replies through it.
     */
    Handler updateConversationHandler;


    /**
     * One decoded test record. The strings hold display text, including units added during
     * parsing, and Gson serializes the record for the transfer screen.
     */
    public class IRT_Report {
        public String test_number = "";
        public int customerid;
        public String rec_status = "";
        public String processed = "";
        public String measure_status = "";
        public String ir_range = "";
        public String chrcksum2 = "";
        public String date = "";
        public String time = "";
        public String site = "";
        public String sn = "";
        public String device = "";
        public String ir_im = "";
        public String volt_set;
        public String volt_meen;
        public String curr_meen;
        public String ir = "";
        public String dar = "";
        public String pi = "";
        public String t1 = "";
        public String t2 = "";
        public String t3 = "";
        public String run_time = "";
        public String checksum1;
    }

    /**
     * Lighter report shape with display-oriented field names; m_g_rpt_arr holds instances of it.
     */
    public class mIRT_Report {
        public String test_number = "";
        public String date = "";
        public String time = "";
        public String site = "";
        public String serial = "";
        public String device = "";
        public String ir = "";
        public String dar = "";
        public String pi = "";
        public String t1 = "";
        public String t2 = "";
        public String t3 = "";
        public String time_dur = "";
        public String volt_set;
        public String volt_meen;
    }


    /**
     * Decodes one 132-byte record, given as unsigned ints, into display text.
     */
    public final IRT_Report getreport_type(int[] data, int mindex) {
        IRT_Report rpt = new IRT_Report();
        int idx = 0;
        rpt.customerid = CustomerCode;
        // The test number is the record's position within this reply plus one.
        rpt.test_number = String.valueOf(mindex + 1);
        // Bytes 0 to 4 are single-character flags. After them: date at 5 to 14, time at 16 to 24,
        // site at 25 to 45, serial at 46 to 61, device at 62 to 72, IR text at 73 to 84, then
        // eleven 32-bit little-endian numbers from 88 to 131.
        rpt.rec_status = rpt.rec_status + (char) (data[0]);
        rpt.processed = rpt.processed + (char) (data[1]);
        rpt.measure_status = rpt.measure_status + (char) (data[2]);
        rpt.ir_range = rpt.ir_range + (char) (data[3]);
        rpt.chrcksum2 = rpt.chrcksum2 + (char) (data[4]);
        idx = 5;
        // The date takes all ten bytes as characters, zeros included. The advance of 11 skips
        // index 15, and the time then takes nine bytes, 16 to 24.
        for (int i = idx; i < idx + 10; i++) {
            rpt.date = rpt.date + (char) (data[i]);
        }
        idx += 11;
        for (int i = idx; i < idx + 9; i++) {
            rpt.time = rpt.time + (char) (data[i]);
        }
        idx += 9;

        // Text fields stop at the first zero byte, so strings shorter than their slot are
        // zero-padded in the record.
        for (int i = idx; i < idx + 21; i++) {
            if (data[i] == 0) {
                break;
            }
            rpt.site = rpt.site + (char) (data[i]);
        }
        idx += 21;
        for (int i = idx; i < idx + 16; i++) {
            if (data[i] == 0) {
                break;
            }
            rpt.sn = rpt.sn + (char) (data[i]);
        }
        idx += 16;

        for (int i = idx; i < idx + 11; i++) {
            if (data[i] == 0) {
                break;
            }
            rpt.device = rpt.device + (char) (data[i]);
        }
        idx += 11;

        for (int i = idx; i < idx + 12; i++) {
            if (data[i] == 0) {
                break;
            }
            rpt.ir_im = rpt.ir_im + (char) (data[i]);
        }
        // The ohm sign is appended even when the IR text is empty.
        rpt.ir_im = rpt.ir_im + "Ω";
        // Advances by 15 rather than 12, skipping bytes 85 to 87 before the numeric block.
        idx += 15;

        // Little-endian 32-bit value; for example, bytes 0x10, 0x27, 0, 0 give 10000. A top byte
        // of 128 or more gives a negative int.
        rpt.checksum1 = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx]));
        idx += 4;
        rpt.volt_set = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx])) + " V";
        idx += 4;
        rpt.volt_meen = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx])) + " V";
        idx += 4;
        rpt.curr_meen = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx]));
        idx += 4;
        rpt.ir = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx]));
        idx += 4;

        rpt.dar = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx]));
        idx += 4;
        rpt.pi = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx]));
        idx += 4;
        rpt.t1 = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx])) + " S";
        idx += 4;
        rpt.t2 = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx])) + " S";
        idx += 4;
        rpt.t3 = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx])) + " S";
        idx += 4;
        rpt.run_time = String.valueOf(data[idx + 3] << 24 | (data[idx + 2] << 16) |
                (data[idx + 1] << 8) | (data[idx]));
        idx += 4;
        // The run time is in seconds and is formatted as a time of day in GMT, so no time zone
        // shift applies; for example, 3725 becomes 01:02:05.
        int sec = Integer.valueOf(rpt.run_time);
        Date d = new Date(sec * 1000L);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String mrun_time = df.format(d);
        rpt.run_time = mrun_time;
        // PI and DAR arrive as hundredths; for example, 215 becomes 2.15. The labels show which t
        // values each ratio compares.
        double mpi = Integer.valueOf(rpt.pi) / 100.0;
        String pVal = String.format("%.2f", mpi);
        double mDar = Integer.valueOf(rpt.dar) / 100.0;
        String DarVal = String.format("%.2f", mDar);

        rpt.pi = pVal + " (t3/t2)";
        rpt.dar = DarVal + " (t2/t1)";

        return rpt;
    }

    /**
     * Builds five synthetic records in memory and shows them in the same report dialog as device
     * data, with no network traffic.
     */
    public void testReport() {

       int testRecordCount = 5;
       int recordLengh= 132;
        byte[] m = new byte[(recordLengh * testRecordCount )] ;

        // Fills every byte with its index, wrapping past 127, then overwrites the flag, date and
        // time bytes of each record and bytes 100 to 103.
        for(int i = 0; i <  m.length; i++)
            m[i] = (byte)i;

        for (int j = 0; j < testRecordCount; j++) {
           int ps = j * recordLengh;
                m[ps + 0] = 49;
                m[ps + 1] = 65;
                m[ps + 2] = 66;
                m[ps + 3] = 67;
                m[ps + 4] = (byte)(68+j);

                m[ps + 5] = 49;
                m[ps + 6] = 51;
                m[ps + 7] = 57;
                m[ps + 8] = 56;
                m[ps + 9] = 47;
                m[ps + 10] = (byte)(48 + j);
                m[ps + 11] = (byte)(55 + j);
                m[ps + 12] = 47;
                m[ps + 13] = (byte)(49 + j);
                m[ps + 14] = (byte)(54 + j);
                m[ps + 15] = 0;
                m[ps + 16] = 49;
                m[ps + 17] = 50;
                m[ps + 18] = 58;
                m[ps + 19] = (byte)(49 + j);
                m[ps + 20] = (byte)(48 + j);
                m[ps + 21] = 58;
                m[ps + 22] = (byte)(51 + j);
                m[ps + 23] = (byte)(49 + j);
                m[ps + 24] = 0;


                // Bytes 100 to 103 form curr_meen; for record 0 the value is 51 * 256 + 68 =
                // 13124.
                m[ps + 100] = (byte)(68 + j);
                m[ps + 101] = (byte)(51 + j);
                m[ps + 102] =  0;
                m[ps + 103] = 0;

        }

        List<IRT_Report> rpt_arr = new ArrayList<>();
        int numberofReport = m.length / recordLengh;
        for (int recordIndex = 0; recordIndex < numberofReport ; recordIndex++) {
            int[] record = new int[recordLengh];
             byte[] recordBytes = Arrays.copyOfRange(m, recordIndex * recordLengh, recordIndex * recordLengh + recordLengh);
            for (int j = 0; j < recordBytes.length; j++) {

                record[j] = recordBytes[j] & 0xFF;
            }
            IRT_Report rp = getreport_type(record, recordIndex);
            // After parsing, the run time, PI and DAR are overwritten with plain numbers, so these
            // fields show unformatted.
            rp.run_time=String.valueOf(recordIndex*100);
            rp.pi=String.valueOf(recordIndex*10+1);
            rp.dar=String.valueOf(recordIndex*2*10+1);

            rpt_arr.add(rp);

        }

        g_rpt_arr = rpt_arr;



        List<IRT_Report> mFinalList;
        mFinalList = new ArrayList<>();
        for (IRT_Report report : rpt_arr) {
            if (report.chrcksum2.equalsIgnoreCase("E")) {
                mFinalList.add(report);
            }
        }
        // Rows in this dialog are numbered from 1.
        IRTReportsDrawerAdaptor reportsAdapter = new IRTReportsDrawerAdaptor(this, rpt_arr, 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        ListView reportList = (ListView) dialogView.findViewById(R.id.List);
        reportList.setAdapter(reportsAdapter);
        Button button = (Button) dialogView.findViewById(R.id.Accept);
        Button btnShareData = (Button) dialogView.findViewById(R.id.btnShareData);
        Button btnSave = (Button) dialogView.findViewById(R.id.btnSave);

        Button btnSendData = (Button) dialogView.findViewById(R.id.btnSendData);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setView(dialogView);
        alertDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(layoutParams);

        btnShareData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_rpt_arr.size() < 1) {
                    Toast.makeText(getApplicationContext(), "No test recrod  exist", Toast.LENGTH_LONG).show();
                    return;
                }
                String reportText = "Acme IRT_Report\n" + "Device Model:" + currentDeviceName + "\n";
                for (IRT_Report mrp : g_rpt_arr) {
                    reportText += "...............................................\n";
                    reportText += "\n";
                    reportText += "Test # " + mrp.test_number + "\n";
                    reportText += "Date: " + mrp.date + "\n";
                    reportText += "Time: " + mrp.time + "\n";
                    reportText += "Site: " + mrp.site + "\n";
                    reportText += "Serial: " + mrp.sn + "\n";
                    reportText += "Device: " + mrp.device + "\n";
                    reportText += "Volt_set: " + mrp.volt_set + "\n";
                    reportText += "Volt_meen: " + mrp.volt_meen + "\n";
                    reportText += "IR: " + mrp.ir_im + "\n";
                    reportText += "Time Dur: " + mrp.run_time + "\n";
                    reportText += "DAR: " + mrp.dar + "\n";
                    reportText += "PI: " + mrp.pi + "\n";
                    reportText += "t1: " + mrp.t1 + "\n";
                    reportText += "t2: " + mrp.t2 + "\n";
                    reportText += "t3: " + mrp.t3 + "\n";
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Test Report");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportText);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });


        btnSendData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (!isConnected()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.NoAccsessInternet), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent main_intent = new Intent(getApplicationContext(), TransferdataActivity.class);

                String jReports = new Gson().toJson(g_rpt_arr, new TypeToken<List<IRT_Report>>() {
                }.getType());
                main_intent.putExtra("epuzzle", jReports);
                main_intent.putExtra("esizee", String.valueOf(g_rpt_arr.size()));

                startActivity(main_intent);

            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (g_rpt_arr.size() < 1) {
                    Toast.makeText(getApplicationContext(), "No test recrod  exist", Toast.LENGTH_LONG).show();
                    return;
                }
                String reportText = "Acme IRT_Report\n" + "Device Model:" + currentDeviceName + "\n";
                for (IRT_Report mrp : g_rpt_arr) {
                    reportText += "...............................................\n";
                    reportText += "\n";
                    reportText += "Test # " + mrp.test_number + "\n";
                    reportText += "Date: " + mrp.date + "\n";
                    reportText += "Time: " + mrp.time + "\n";
                    reportText += "Site: " + mrp.site + "\n";
                    reportText += "Serial: " + mrp.sn + "\n";
                    reportText += "Device: " + mrp.device + "\n";
                    reportText += "Volt_set: " + mrp.volt_set + "\n";
                    reportText += "Volt_meen: " + mrp.volt_meen + "\n";
                    reportText += "IR: " + mrp.ir_im + "\n";
                    reportText += "Time Dur: " + mrp.run_time + "\n";
                    reportText += "DAR: " + mrp.dar + "\n";
                    reportText += "PI: " + mrp.pi + "\n";
                    reportText += "t1: " + mrp.t1 + "\n";
                    reportText += "t2: " + mrp.t2 + "\n";
                    reportText += "t3: " + mrp.t3 + "\n";
                }

                PersianCalendar displayPersianDate = new PersianCalendar();
                int year = displayPersianDate.getPersianYear();
                int month = displayPersianDate.getPersianMonth();
                int day = displayPersianDate.getPersianDay();
                Calendar calendar = Calendar.getInstance();
                int S = calendar.get(Calendar.SECOND);
                int M = calendar.get(Calendar.MINUTE);
                int H = calendar.get(Calendar.HOUR_OF_DAY);

                String mDays = String.format(Locale.US, "%02d", day);
                String mMonths = String.format(Locale.US, "%02d", month);
                String ss = String.format(Locale.US, "%02d", S);
                String mm = String.format(Locale.US, "%02d", M);
                String hh = String.format(Locale.US, "%02d", H);
                String mdate = String.valueOf(year) + mMonths + mDays + "_" + hh+mm+ss;
                generateNoteOnSD(context, currentDeviceName + "_" + mdate + ".txt", reportText, "IRT10");
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }

        });
    }


    /**
     * Hides the keyboard using the window token of the focused view, so some view must have focus
     * when this is called.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Formats a number with a metric suffix and at most one decimal place; for example, 1234 gives
     * 1.2 k, 15000 gives 15 k and 999999 gives 999 k.
     */
    public static String format(long value) {
        // Long.MIN_VALUE cannot be negated, so it is moved up by one first.
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Divides by a tenth of the threshold to keep one decimal digit. For example, 1234 / 100 =
        // 12, shown as 1.2 because 12 is under 100 and not a multiple of 10.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Writes text to a file. On Android 10+ it inserts the file into MediaStore Downloads under
     * rootFolder; on older versions it writes straight into that folder on external storage. Any
     * failure shows a toast with the message.
     */
    public void generateNoteOnSD(Context context, String sFileName, String sBody, String rootFolder) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, sFileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + File.separator + rootFolder);

                // insert returns null when the provider refuses the row, and that case is turned
                // into an exception so it reaches the toast.
                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                if (uri == null) {
                    throw new IOException("Could not create output file");
                }

                OutputStream outputStream = null;
                try {
                    outputStream = context.getContentResolver().openOutputStream(uri, "w");
                    if (outputStream == null) {
                        throw new IOException("Could not open output file");
                    }
                    outputStream.write(sBody.getBytes("UTF-8"));
                    outputStream.flush();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                Toast.makeText(context, "File Saved Successfully in Download/" + rootFolder, Toast.LENGTH_LONG).show();
                return;
            }

            // The older path creates the folder first and reports an mkdirs failure directly,
            // before any file is opened.
            File root = new File(Environment.getExternalStorageDirectory(), rootFolder);
            if (!root.exists()) {
                if (!root.mkdirs()) {
                    throw new IOException("Could not create folder: " + root.getAbsolutePath());
                }
            }

            File file = new File(root, sFileName);

            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                writer.write(sBody);
                writer.flush();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            Toast.makeText(context, "File Saved Successfully in " + root.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Save file error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Downloads all fish records from the web service and replaces the local Fish table with them,
     * under a progress dialog that cannot be cancelled.
     */
    public void getAnimalExtended() {
        final ProgressDialog csprogress = new ProgressDialog(ReadTagWIFIActivity.this);
        csprogress.setCancelable(false);

        csprogress.setMessage("منتظر بمانید...");
        csprogress.show();
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(getApplicationContext(), "http://api.example/RestService/RestServiceImpl.svc/get_Fish_Records", null, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                long progress = (100 * bytesWritten) / totalSize;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {



                    JsonParser parser = new JsonParser();
                    // getJSONArray throws JSONException when the key is missing; that lands in the
                    // catch, which dismisses the dialog.
                    JSONArray jArray = response.getJSONArray("Animal_Fish_Data");

                    // Existing rows are deleted before parsing, so if an item fails midway, only
                    // the items saved before it remain.
                    if (Fish.count(Fish.class) != 0) {
                        Fish.deleteAll(Fish.class);
                    }


                    List<Sheep> Asheep = new ArrayList<>();
                    if (jArray != null) {
                        int len = jArray.length();
                        for (int i = 0; i < len; i++) {
                            // Each item is parsed again from its text and needs all ten keys;
                            // getString throws when one is missing.
                            JSONObject inItem = new JSONObject(jArray.get(i).toString());
                            Fish item = new Fish(
                                    inItem.getString("mid")
                                ,inItem.getString("serial")
                                ,inItem.getString("date")
                                ,inItem.getString("time")
                                ,inItem.getString("weight")
                                ,inItem.getString("height")
                                ,inItem.getString("width")
                                ,inItem.getString("diameter")
                                ,inItem.getString("father")
                                ,inItem.getString("mother"));
                            item.save();
                        }

                        Toast.makeText(getApplicationContext(), R.string.RegisteSuccess, Toast.LENGTH_SHORT)
                                .show();
                        csprogress.dismiss();
                    }

                } catch (JSONException e) {
                    csprogress.dismiss();
                    Toast.makeText(getApplicationContext(), "خطا در دریافت", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // The three failure overloads cover JSON array, plain text and JSON object error
            // bodies. Each shows the same toast and closes the dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // When the response returned by REST has Http response code other than '200'
                Toast.makeText(getApplicationContext(), "خطا در دریافت", Toast.LENGTH_SHORT).show();
                csprogress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(getApplicationContext(), "خطا در دریافت", Toast.LENGTH_SHORT).show();
                csprogress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(getApplicationContext(), "خطا در دریافت", Toast.LENGTH_SHORT).show();
                csprogress.dismiss();
            }

        });
    }


    private void SearchList(String Where) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
        String FarmCode = prefs.getString("FarmCode", "");
        String NowService = "" + prefs.getInt("HeardCode", 0);
        int ccount = 0;


    }

    /**
     * Checks internet reach by running one ping as a separate process and polling its exit code
     * every 50 ms for up to two seconds. Exit code 0 means reachable. A ping still running after
     * that counts as unreachable and is destroyed.
     */
    public boolean isConnected() throws InterruptedException, IOException {
        String command = "ping -c 1 google.com";
        Process ping = Runtime.getRuntime().exec(command);
        try {
            for (int waited = 0; waited < 2000; waited += 50) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, which is what keeps the wait loop going.
                    return ping.exitValue() == 0;
                } catch (IllegalThreadStateException running) {
                    Thread.sleep(50);
                }
            }
            return false;
        } finally {
            ping.destroy();
        }
    }


    /**
     * Allocates a frame of the given length and fills in the header, the 16-bit length, the node
     * id and the command code, each low byte first. Callers fill in the data, checksum and
     * terminator. For example, length 19 puts bytes 19 and 0 at indexes 1 and 2.
     */
    private final byte[] Prepear_frame_part(int command_len, int command_code) {
        byte bytes[] = new byte[command_len];
        bytes[frame_header_offset] = Header_H11;
        bytes[frame_length_offset] = (byte) (command_len % 256);
        bytes[frame_length_offset + 1] = (byte) (command_len / 256);
        bytes[frame_node_id_offset] = (byte) (Def_NodeID % 256);
        bytes[frame_node_id_offset + 1] = (byte) (Def_NodeID / 256);
        // For example, command 10100 becomes bytes 116 and 39.
        bytes[frame_command_code_offset] = (byte) (command_code % 256);
        bytes[frame_command_code_offset + 1] = (byte) (command_code / 256);
        return bytes;
    }


    /**
     * XOR of the bytes from index 3 up to the third-last byte, which leaves out the header, the
     * length bytes and the checksum and terminator slots. Callers must write all data bytes first.
     */
    private final byte calculate_checksum(byte[] b) {
        byte checksumeValue = 0;
        for (int i = frame_node_id_offset; i < (b.length - 2); i++) {
            checksumeValue = (byte) (b[i] ^ checksumeValue);
        }
        return checksumeValue;
    }


    /**
     * Extracts reply data with the same clamp as updateUIThread2, but reads the 24-bit length from
     * bytes 2 to 4 as signed values and starts the data at index 9.
     */
    private final byte[] get_Receive_Data(byte[] Command_frame, byte[] Response_frame) {
        int Response_frame_Lengh = Response_frame[4] * 65536 + Response_frame[3] * 256 + Response_frame[2];
        int Data_lengh = Response_frame_Lengh - constant_response_len;
        int Rec_start_index = frame_data_offset + 2;
        Data_lengh = Math.max(0, Math.min(Data_lengh, Response_frame.length - Rec_start_index));
        byte[] dataBytes = new byte[Data_lengh];
        for (int ii = 0; ii < Data_lengh; ii++) {
            dataBytes[ii] = Response_frame[Rec_start_index + ii];
        }
        return dataBytes;
    }

    /**
     * Sends one frame on a fresh socket and hands the reply to CommunicationThread2. It returns
     * silently when the device list has no adapter, that is, when no scan has found a device.
     */
    private final void PreaperSend(final byte[] bytes, final int command_cmm) {
        if (list.getAdapter() == null) {
            return;
        }

        // Created here on the UI thread so that worker posts land there; each send replaces the
        // handler.
        updateConversationHandler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The socket is created on this thread because connect blocks; the worker then
                    // runs on a separate thread.
                    closeClientSocketSafe();
                    clientSocket = createIrt10Socket();

                    commThread2 = new CommunicationThread2(clientSocket, bytes, command_cmm);
                    new Thread(commThread2).start();

                } catch (final Exception ex) {
                    closeClientSocketSafe();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TxtState.setText("Connection error: " + ex.getMessage());
                            TxtState.setTextColor(Color.RED);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same as PreaperSend, but for replies of known size, read by CommunicationThread3 for
     * reportCount records.
     */
    private final void PreaperSend2(final byte[] bytes, final int command_cmm, final int reportCount) {
        if (list.getAdapter() == null) {
            return;
        }

        updateConversationHandler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    closeClientSocketSafe();
                    clientSocket = createIrt10Socket();

                    commThread3 = new CommunicationThread3(clientSocket, bytes, command_cmm, reportCount);
                    new Thread(commThread3).start();

                } catch (final Exception ex) {
                    closeClientSocketSafe();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TxtState.setText("Connection error: " + ex.getMessage());
                            TxtState.setTextColor(Color.RED);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens a TCP socket to host_ip and host_port. On Android 10+ with a joined device network,
     * the socket comes from that network's factory, so traffic goes to the device even when the
     * phone's default network is elsewhere. Connect and read both time out after five seconds.
     */
    private Socket createIrt10Socket() throws IOException {
        Socket socket;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                && irt10Network != null) {
            socket = irt10Network.getSocketFactory().createSocket();
        } else {
            socket = new Socket();
        }

        socket.connect(new InetSocketAddress(host_ip, host_port), 5000);
        socket.setSoTimeout(5000);

        return socket;
    }

    /**
     * Entry point of the scan flow: marks a flow as pending, clears the list and the status, then
     * runs the first gate.
     */
    @SuppressLint("MissingPermission")
    private void startIrt10ScanFlow() {
        pendingScanFlow = true;
        list.setAdapter(null);
        mspinner.setVisibility(View.VISIBLE);
        TxtState.setText("Please Wait ....");
        TxtState.setTextColor(Color.BLACK);

        continueIrt10ScanFlow();
    }

    /**
     * Runs the gates in order (permission, location, WiFi) and stops at the first one that needs
     * the user; whatever handles the user's answer calls back here. Only when every gate passes
     * does the flow clear its pending flag and scan.
     */
    private void continueIrt10ScanFlow() {
        if (!pendingScanFlow) return;

        if (!hasRequiredWifiScanPermission()) {
            requestRequiredWifiScanPermission();
            return;
        }

        if (!isLocationEnabled()) {
            requestLocationSettings();
            return;
        }

        if (!isWifiEnabled()) {
            requestWifiEnableByUser();
            return;
        }

        pendingScanFlow = false;
        openingSystemPanel = false;
        scanDevices();
    }

    /**
     * Ends a flow with an error. It clears every wait flag so later callbacks cannot resume the
     * flow, and shows the message in red.
     */
    private void stopScanFlow(String message) {
        pendingScanFlow = false;
        openingSystemPanel = false;
        waitingForWifiEnable = false;
        waitingForLocationEnable = false;

        TxtState.setText(message);
        TxtState.setTextColor(Color.RED);
        mspinner.setVisibility(View.INVISIBLE);
        compeletedS = true;
    }

    private boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * On Android 10+ the system WiFi panel opens and onResume continues the flow. Older versions
     * switch WiFi on and check again after 1.5 seconds, repeating this step until WiFi reports
     * enabled.
     */
    private void requestWifiEnableByUser() {
        openingSystemPanel = true;
        TxtState.setText("Please turn on WiFi, then return to the app");
        TxtState.setTextColor(Color.BLACK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            waitingForWifiEnable = true;
            startActivity(new Intent(Settings.Panel.ACTION_WIFI));
            return;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                continueIrt10ScanFlow();
            }
        }, 1500);
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled. An error from
     * either check counts as off for that provider.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) return false;

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignore) {
        }

        return gpsEnabled || networkEnabled;
    }

    /**
     * Asks Play services whether high-accuracy location is available. If it is not, the system
     * resolution dialog opens, and its answer arrives in onActivityResult with
     * REQ_LOCATION_SETTINGS.
     */
    private void requestLocationSettings() {
        // The flag is set first so onResume can also resume the flow if the user leaves the app
        // and comes back.
        waitingForLocationEnable = true;

        TxtState.setText("Please turn on Location to scan WiFi devices");
        TxtState.setTextColor(Color.BLACK);

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(1000);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);

        // setAlwaysShow keeps the dialog from offering a never option.
        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this)
                        .checkLocationSettings(builder.build());

        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failure as ApiException. Success means the settings
                    // already fit, so the flow continues at once.
                    task.getResult(ApiException.class);

                    waitingForLocationEnable = false;
                    continueIrt10ScanFlow();
                } catch (ApiException ex) {
                    switch (ex.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvableApiException =
                                        (ResolvableApiException) ex;
                                resolvableApiException.startResolutionForResult(
                                        ReadTagWIFIActivity.this,
                                        REQ_LOCATION_SETTINGS
                                );
                            } catch (IntentSender.SendIntentException ignore) {
                                stopScanFlow("Location setting error");
                            }
                            break;

                        default:
                            stopScanFlow("Location setting unavailable");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Android 13+ needs both the nearby WiFi devices and the fine location permissions; older
     * versions need only fine location.
     */
    private boolean hasRequiredWifiScanPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            ) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
        }

        return ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the same permission set that hasRequiredWifiScanPermission checks, under the
     * request code for that Android version.
     */
    private void requestRequiredWifiScanPermission() {
        pendingScanAfterPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.NEARBY_WIFI_DEVICES,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    REQ_WIFI_PERMISSION
            );
            return;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_LOCATION_PERMISSION
        );
    }

    /**
     * Starts a WiFi scan after reloading the host address from preferences, then reads the results
     * 2.5 seconds later. If the scan start is refused, the last cached results are still read.
     */
    @SuppressLint({"SetTextI18n", "NewApi", "MissingPermission"})
    private void scanDevices() {
        ViewGroup vg = (ViewGroup) findViewById(R.id.Wifi_Sr10_Net);
        vg.invalidate();

        list.setAdapter(null);

        text = (TextView) findViewById(R.id.TxtResult);
        TxtState = (TextView) findViewById(R.id.TxtState);

        mspinner.setVisibility(View.VISIBLE);
        TxtState.setText("Scanning IRT10 devices...");
        TxtState.setTextColor(Color.BLACK);
        compeletedS = false;

        try {
            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);

            String host_port_Str = String.valueOf(host_port);
            this.host_ip = prefs.getString("sIP", this.host_ip);
            host_port_Str = prefs.getString("sPort", host_port_Str);

            if (this.host_ip == null || this.host_ip.equals("")) {
                this.host_ip = "192.168.4.1";
            }

            if (host_port == 0) {
                host_port = 13000;
            }

            host_port = Integer.parseInt(host_port_Str);

            final WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                showScanFailed("WiFi service unavailable");
                return;
            }

            boolean scanStarted = wifiManager.startScan();

            if (!scanStarted) {
                TxtState.setText("Using last available WiFi scan results...");
                TxtState.setTextColor(Color.BLACK);
            }

            // Results are read after a fixed delay rather than by waiting for the scan broadcast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processWifiScanResults(wifiManager);
                }
            }, 2500);

        } catch (Exception ex) {
            showScanFailed("Scan error: " + ex.getMessage());
        }
    }

    /**
     * Keeps SSIDs that start with IRT or TTR, without duplicates and in scan order, shows them in
     * the list and joins the first one.
     */
    @SuppressLint("SetTextI18n")
    private void processWifiScanResults(WifiManager wifiManager) {
        try {
            // The permission is checked again because it may have been revoked during the delay.
            if (!hasRequiredWifiScanPermission()) {
                showScanFailed("WiFi scan permission is required");
                return;
            }

            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            ArrayList<String> irt10Devices = new ArrayList<>();

            if (wifiScanList != null) {
                for (ScanResult result : wifiScanList) {
                    if (result == null || result.SSID == null) continue;

                    String dev = result.SSID.trim();

                    if ((dev.startsWith("IRT") || dev.startsWith("TTR"))
                            && !irt10Devices.contains(dev)) {
                        irt10Devices.add(dev);
                    }
                }
            }

            if (irt10Devices.size() == 0) {
                list.setAdapter(null);
                showScanFailed(getString(R.string.NoDeviceFind));
                Toast.makeText(getApplicationContext(), R.string.NoDeviceFind, Toast.LENGTH_LONG).show();
                return;
            }

            final String[] devices = irt10Devices.toArray(new String[0]);

            list.setAdapter(new ArrayAdapter<>(
                    getApplicationContext(),
                    R.layout.list_item,
                    R.id.label,
                    devices
            ));

            TxtState.setText("IRT10 device found. Connecting...");
            TxtState.setTextColor(Color.BLACK);

            connectToIrt10Device(wifiManager, devices);

        } catch (Exception ex) {
            showScanFailed("Scan result error: " + ex.getMessage());
        }
    }

    /**
     * Joins devices[0] with the passphrase derived from its name, through a network request on
     * Android 10+ or a saved configuration on older versions.
     */
    private void connectToIrt10Device(final WifiManager wifiManager, final String[] devices) {
        final String ssid = devices[0];
        final String password = getPass(ssid);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            connectToIrt10DeviceAndroid10Plus(ssid, password);
            return;
        }

        connectToIrt10DeviceLegacy(wifiManager, devices);
    }

    @SuppressLint("MissingPermission")
    private void connectToIrt10DeviceLegacy(
            final WifiManager wifiManager,
            final String[] devices
    ) {
        try {
            final WifiConfiguration conf = new WifiConfiguration();

            final String dev = devices[0];
            // WifiConfiguration expects the SSID and the key wrapped in double quotes.
            conf.SSID = String.format("\"%s\"", dev);
            conf.preSharedKey = String.format("\"%s\"", getPass(dev));

            // addNetwork returns -1 when the system rejects the configuration.
            int netId = wifiManager.addNetwork(conf);

            if (netId == -1) {
                showScanFailed("Cannot add WiFi network");
                return;
            }

            // Disconnects, enables the new network with the others disabled, then reconnects,
            // which moves the phone onto the device network. The result is checked 6.5 seconds
            // later.
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkIrt10Connection(conf, devices);
                }
            }, 6500);

        } catch (Exception ex) {
            showScanFailed("Connection error: " + ex.getMessage());
        }
    }

    @SuppressLint({"SetTextI18n", "NewApi"})
    private void connectToIrt10DeviceAndroid10Plus(
            final String ssid,
            final String password
    ) {
        try {
            // Drops any earlier request and process binding so that only one request is live.
            releaseIrt10NetworkRequest();

            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();

            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // These callbacks arrive on a system thread, so UI changes go through runOnUiThread.
            irt10NetworkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    irt10Network = network;
                    // Binds the whole process to the device network, so ordinary sockets use it
                    // too; releaseIrt10NetworkRequest undoes this.
                    connectivityManager.bindProcessToNetwork(network);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TxtState.setText("Connected to " + ssid);
                            TxtState.setTextColor(Color.BLACK);
                            mspinner.setVisibility(View.INVISIBLE);
                            compeletedS = true;
                            // Shows the connected state. No TCP socket is opened until a command
                            // or Read runs.
                            startTimerThread();
                        }
                    });
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);

                    // Only the network this request produced is forgotten, so btnRead rescans on
                    // its next press.
                    if (irt10Network != null && irt10Network.equals(network)) {
                        irt10Network = null;
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showScanFailed("User cancelled or connection failed");
                        }
                    });
                }
            };

            TxtState.setText("Please approve connection to " + ssid);
            TxtState.setTextColor(Color.BLACK);

            // The system asks the user to approve joining, and the result arrives through the
            // callbacks above.
            connectivityManager.requestNetwork(request, irt10NetworkCallback);

        } catch (Exception ex) {
            showScanFailed("Android 10+ connection error: " + ex.getMessage());
        }
    }

    /**
     * Result check for the older path. It succeeds only if WiFi is connected and the SSID equals
     * the quoted SSID in conf, since getSSID returns names in quotes. Otherwise the list is
     * restored so the user can tap a device and try again.
     */
    private void checkIrt10Connection(WifiConfiguration conf, String[] devices) {
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mWifi =
                    connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi != null && mWifi.isConnected()) {
                WifiManager wifiManager2 =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifiManager2.getConnectionInfo();
                String ssid = wifiInfo.getSSID();

                if (conf.SSID.equals(ssid)) {
                    TxtState.setText("Connected to " + ssid);
                    TxtState.setTextColor(Color.BLACK);
                    mspinner.setVisibility(View.INVISIBLE);
                    compeletedS = true;
                    startTimerThread();
                } else {
                    list.setAdapter(new ArrayAdapter<>(
                            getApplicationContext(),
                            R.layout.list_item,
                            R.id.label,
                            devices
                    ));

                    showScanFailed("Please disconnect " + ssid + " from WiFi settings, then try again");
                }

            } else {
                list.setAdapter(new ArrayAdapter<>(
                        getApplicationContext(),
                        R.layout.list_item,
                        R.id.label,
                        devices
                ));

                showScanFailed(getString(R.string.NoDeviceFind));
            }

        } catch (Exception ex) {
            showScanFailed("Connection check error: " + ex.getMessage());
        }
    }

    /**
     * Common failure display: red message, hidden spinner and the completion flag set.
     */
    @SuppressLint("SetTextI18n")
    private void showScanFailed(String message) {
        TxtState.setText(message);
        TxtState.setTextColor(Color.RED);
        mspinner.setVisibility(View.INVISIBLE);
        compeletedS = true;
    }

    /**
     * Older synchronous scan. It reads the last cached results, lists the matching names, joins
     * the first by saved configuration while sleeping on the calling thread, then presses Read.
     */
    @SuppressLint({"SetTextI18n", "NewApi"})
    private void scanDevices2(YourAsyncTask mysyncTask) {

        ViewGroup vg = (ViewGroup) findViewById(R.id.Wifi_Sr10_Net);
        vg.invalidate();

        if (TxtState.getText().toString() == getString(R.string.StickReaderWifi_1)) {
            btnClose.callOnClick();
        }

        list.setAdapter(null);
        text = (TextView) findViewById(R.id.TxtResult);
        TxtState = (TextView) findViewById(R.id.TxtState);
        String host_port_Str = String.valueOf(host_port);

        try {
            SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("com.evtetia.simaad", MODE_PRIVATE);
            host_ip = prefs.getString("sIP", host_ip);
            host_port_Str = prefs.getString("sPort", host_port_Str);

            if (host_ip.equals("")) host_ip = "192.168.4.1";
            if (host_port == 0) host_port = 13000;

            host_port = Integer.parseInt(host_port_Str);

            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }


            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);

            wifiManager.getConfiguredNetworks();
            boolean IfFound = false;
            final List<ScanResult> wifiScanList = wifiManager.getScanResults();


            int counterSr10 = 0;
            String SR10Devi = "";
            for (int i = 0; i < wifiScanList.size(); i++) {
                // The name is the first comma-separated part of the result's text form, with its
                // first five characters removed.
                String[] temp = wifiScanList.get(i).toString().split(",");
                String dev = temp[0].substring(5).trim();

                if (dev.startsWith("IRT") || dev.startsWith("TTR")) {
                    // Names are joined with commas here and split again below, giving one list
                    // entry per match.
                    SR10Devi += dev;
                    if (i != wifiScanList.size() - 1) {
                        SR10Devi += ",";
                    }
                    counterSr10++;
                }
            }

            String[] wifisSr10 = SR10Devi.split(",");
            if (counterSr10 > 0) {
                ArrayAdapter listAdapter = new ArrayAdapter(getApplicationContext(), R.layout.list_item, R.id.label, wifisSr10);
                list.setAdapter(listAdapter);

                final WifiConfiguration conf = new WifiConfiguration();


                try {
                    // The two-second sleep and the one-second sleep below both block whichever
                    // thread runs this method.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                IfFound = true;
                String dev = wifisSr10[0];
                conf.SSID = String.format("\"%s\"", dev);
                final String networkPass = getPass(dev);
                conf.preSharedKey = String.format("\"%s\"", networkPass);

                int netId = wifiManager.addNetwork(conf);
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();

                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The counter check above ensures the list has at least one row, so position 0
                // exists.
                getViewByPosition(0, list).setBackgroundColor(Color.GREEN);
                // This rerenders view
                vg.invalidate();
                vg.requestFocusFromTouch();
                compeletedS = true;
            } else {
                Toast.makeText(getApplicationContext(), R.string.NoDeviceFind, Toast.LENGTH_LONG).show();
                compeletedS = true;
            }
        } catch (Exception ex) {

        }

        try {
            if (TxtState.getText().toString() == getString(R.string.StickReaderWifi_4)) {
                btnRead.callOnClick();
            } else if (TxtState.getText().toString() == getString(R.string.StickReaderWifi_3) || TxtState.getText().toString() == getString(R.string.StickReaderWifi_2)) {
                btnRead.callOnClick();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Answer from the location resolution dialog. Clearing the flag first keeps onResume from
     * acting on the same return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_LOCATION_SETTINGS) {
            waitingForLocationEnable = false;

            if (resultCode == Activity.RESULT_OK) {
                continueIrt10ScanFlow();
            } else {
                stopScanFlow("Location is required for WiFi scan");
            }
        }
    }


    /**
     * Worker threads do not show toasts directly, so this hops to the UI thread.
     */
    private void showToastOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shuts down both directions and closes the socket, ignoring every error, and always leaves
     * clientSocket null so the next command starts fresh.
     */
    private void closeClientSocketSafe() {
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                try {
                    clientSocket.shutdownInput();
                } catch (Exception ignore) {
                }

                try {
                    clientSocket.shutdownOutput();
                } catch (Exception ignore) {
                }

                clientSocket.close();
            }
        } catch (Exception ignore) {
        } finally {
            clientSocket = null;
        }
    }

    /**
     * Unregisters the network callback, unbinds the process and forgets the network. Below Android
     * 10 it does nothing.
     */
    private void releaseIrt10NetworkRequest() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return;
        }

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (irt10NetworkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(irt10NetworkCallback);
                } catch (Exception ignore) {
                }
            }

            connectivityManager.bindProcessToNetwork(null);
        } catch (Exception ignore) {
        }

        irt10NetworkCallback = null;
        irt10Network = null;
    }

    /**
     * Connected look: Read hidden, Close shown, icons swapped and a green status.
     */
    private void showIrt10ConnectedState() {
        btnRead.setVisibility(View.GONE);
        btnClose.setVisibility(View.VISIBLE);

        TxtState.setText(getString(R.string.StickReaderWifi_1));
        TxtState.setTextColor(Color.parseColor("#28943f"));

        if (myicon2 != null) myicon2.setVisibility(View.GONE);
        if (myicon3 != null) myicon3.setVisibility(View.VISIBLE);

        mspinner.setVisibility(View.INVISIBLE);
        compeletedS = true;
    }

    /**
     * Disconnected look, the reverse of showIrt10ConnectedState.
     */
    private void showIrt10DisconnectedState() {
        btnRead.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);

        if (myicon3 != null) myicon3.setVisibility(View.GONE);
        if (myicon2 != null) myicon2.setVisibility(View.VISIBLE);

        mspinner.setVisibility(View.INVISIBLE);
        TxtState.setText(getString(R.string.StickReaderWifi_3));
        TxtState.setTextColor(Color.RED);
        compeletedS = true;
    }

    private void showIrt10ConnectionError(String message) {
        TxtState.setText(message);
        TxtState.setTextColor(Color.RED);
        mspinner.setVisibility(View.INVISIBLE);
        compeletedS = true;
    }

    /**
     * Set when a scan, connect or disconnect step finishes, and cleared when scanDevices starts.
     */
    boolean compeletedS = false;
    /**
     * Waits 100 ms on a worker thread, then on the UI thread switches to the connected look and
     * highlights the first device row. The handler is created on the calling thread, which must be
     * the UI thread.
     */
    private void startTimerThread() {
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            private long startTime = System.currentTimeMillis();

            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    public void run() {
                        try {
                            mspinner.setVisibility(View.VISIBLE);
                            // This sleep runs on the UI thread and holds it for 100 ms.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        TxtState.setText(getString(R.string.StickReaderWifi_1));
                        TxtState.setTextColor(Color.parseColor("#28943f"));
                        showIrt10ConnectedState();
                        getViewByPosition(0, list).setBackgroundColor(Color.GREEN);
                        list.invalidate();
                        list.requestFocusFromTouch();

                        btnRead.setVisibility(View.GONE);
                        btnRead.invalidate();
                        btnClose.setVisibility(View.VISIBLE);
                        btnClose.invalidate();
                        TxtState.invalidate();
                        mspinner.setVisibility(View.INVISIBLE);
                        mspinner.invalidate();
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Closes any socket and gives up the device network, so the process is no longer bound to it.
     */
    @Override
    protected void onDestroy() {
        closeClientSocketSafe();
        releaseIrt10NetworkRequest();
        super.onDestroy();
    }
}
