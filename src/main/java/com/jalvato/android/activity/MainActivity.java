package com.jalvato.android.activity;

/**
 * The screen that InfoChangeActivity and InfoEditActivity return to when they close.
 */
public class MainActivity extends BaseActivity {
}
