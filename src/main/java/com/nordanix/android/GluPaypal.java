/*
 * Extends IAP.DummyIAP without adding purchase logic: the constructor publishes itself as
 * instance, and onActivityResult only writes a debug log.
 */
package com.nordanix.android;

import android.content.Intent;

public class GluPaypal extends IAP.DummyIAP {
    public static GluPaypal instance = null;
    public static final boolean STUB = true;

    public GluPaypal() {
        instance = this;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.log("well now this is odd...");
    }
}
