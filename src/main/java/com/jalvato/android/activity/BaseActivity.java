package com.jalvato.android.activity;

import android.app.Activity;

/**
 * Base of the account screens.
 */
public class BaseActivity extends Activity {
}
