package com.evtetia.simaad.IRT_App;

import android.app.Activity;

/** Opened by AminReceveErTag, which nothing calls yet. */
public class SheepActivity extends Activity {
}
