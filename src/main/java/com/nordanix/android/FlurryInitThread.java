/*
 * Runs GluFlurryAppCircle.doInit(true) on a separate thread, so its blocking request asks for JSON
 * without holding up the caller.
 */
package com.nordanix.android;

class FlurryInitThread extends Thread {

    final GluFlurryAppCircle appCircle;


    FlurryInitThread (GluFlurryAppCircle appCircle){

        this.appCircle = appCircle;
    }

    public void run() {
        appCircle.doInit(true);
    }

} // end class FlurryInitThread
