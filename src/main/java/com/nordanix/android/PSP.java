/*
 * Static helpers for devices that use PSP controls. A flag tracks whether position-event
 * processing was switched on through GluUtil, and two helpers remap a key and classify a motion
 * event.
 */
package com.nordanix.android;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class PSP {
    public static boolean sm_pspControlsEnabled = false;

    public static final int PSP_POINTER_ID_OFFSET = 512;
    public static final int PSP_TOUCH_INVALID = -1;

    public static final int PSP_TOUCH_MIDPOINT_Y = 180;
    public static final int PSP_TOUCH_LEFT_MIDPOINT_X = 180;
    public static final int PSP_TOUCH_RIGHT_MIDPOINT_X = 786;
    public static final int PSP_TOUCH_DIAMETER = 360;
    
    public static final int KEYCODE_BUTTON_L1 = 102;
    public static final int KEYCODE_BUTTON_R1 = 103;

    public static final int GAMEPAD_OFFSET = 0x10000000;
    
    public static void reset() {
        sm_pspControlsEnabled = false;
    }
    
    public static void enablePSPControls() {
        // Does nothing on other devices or when controls are already on, so repeated calls make
        // one reflective call; reset clears only the flag.
        if (!Device.usesPSPControls() || sm_pspControlsEnabled) {
            return;
        }
        
        GluUtil.reflectedViewRootProcessPositionEvents(true);
        sm_pspControlsEnabled = true;
    }
    
    public static void disablePSPControls() {
        if (!Device.usesPSPControls() || !sm_pspControlsEnabled) {
            return;
        }
        
        GluUtil.reflectedViewRootProcessPositionEvents(false);
        sm_pspControlsEnabled = false;
    }
    
    public static int translatePSPKey(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        // Back with Alt held is moved into the GAMEPAD_OFFSET range, so KEYCODE_BACK 4 becomes
        // 0x10000004; every other key passes through unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.isAltPressed()) {
            return keyCode + GAMEPAD_OFFSET;
        }
         
        return keyCode;
    }
    
    public static boolean motionEventIsTouchpad(MotionEvent event) {
        // This is an exact comparison: a source value with other bits set alongside the touchpad
        // bits returns false.
        if (GluUtil.reflectedMotionEventGetSource(event) == InputDevice.SOURCE_TOUCHPAD) {
            return true; 
        } else {
            return false;
        }
    }
}
