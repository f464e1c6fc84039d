package com.nordanix.android;

class FlurryInitThread extends Thread {

    final GluFlurryAppCircle App_Circle;


    FlurryInitThread (GluFlurryAppCircle AC){

        this.App_Circle = AC;
    }

    /**
     * Always requests JSON from the server (preferJSON is true).
     */
    public void run() {
        App_Circle.doInit(true);
    }

} // end class FlurryInitThread
