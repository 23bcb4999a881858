/*
 * Posts the JSON text from the "epuzzle" extra to a REST endpoint and reports progress in a
 * TextView built in code. The text starts with the count from "esizee". AsyncHttpClient runs the
 * request off the main thread and then calls one of the three handlers, each of which rewrites the
 * same TextView.
 */
package com.evtetia.simaad.IRT_App;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

/** Sends the reports it is given ("epuzzle", JSON; "esizee", their number) to the REST service and shows the answer. */
public class TransferdataActivity extends Activity {
    TextView txtResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtResult = new TextView(this);
        setContentView(txtResult);

        // The count is shown exactly as passed, so a missing extra appears as "null".
        final String size = getIntent().getStringExtra("esizee");
        txtResult.setText("Sending " + size + " reports...");

        StringEntity reports = new StringEntity(getIntent().getStringExtra("epuzzle"), ContentType.APPLICATION_JSON);
        new AsyncHttpClient().post(this, "http://api.example/RestService/RestServiceImpl.svc/set_IRT_Reports",
                reports, "application/json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // optInt gives 0 when the answer has no Saved field, e.g. "Reports sent: 0
                        // of 12".
                        txtResult.setText("Reports sent: " + response.optInt("Saved") + " of " + size);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        txtResult.setText("Send error: " + statusCode);
                    }

                    // This overload takes answers whose body is not JSON, so both kinds of failure
                    // show the status code.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        txtResult.setText("Send error: " + statusCode);
                    }
                });
    }
}
