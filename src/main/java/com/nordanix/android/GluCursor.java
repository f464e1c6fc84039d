/*
 * Moves an on-screen cursor on devices where `Device.usesPSPControls()` is true. It takes input
 * from d-pad keys or from a touchpad. The key and touch handlers only set the velocity fields.
 * `onDraw` runs every frame, because it always calls `invalidate()`, and turns those velocities
 * and the milliseconds elapsed into fixed-point movement. `onCursorRepositioned` then clamps the
 * position to the screen and reports the top-left corner to `GluCanvasOverlayGroup`. A center-key
 * press becomes a fake touch, delivered to an overlay view or, if none takes it, to native code
 * through `GluView`.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GluCursor extends View {
    //////////////////////////////////////////////////
    // Consts
    //////////////////////////////////////////////////
    static public final int KEYS_VEL = 60; // from 0 to 100
    /**
     * Divisor for velocity levels: a level equal to this value moves at the full speed computed in
     * `calculateMovementOffsetFixed`, so `KEYS_VEL` of 60 gives 60% of full speed.
     */
    static public final int MAX_VEL_LEVEL = 100; // from 0 to 100
    /**
     * Passed as the pointer id to `touchEventToNative` for every cursor-generated down and up.
     */
    static public final int CURSOR_POINTER_ID_OFFSET = 0x400; // The GluCursor uses a special ID to avoid interfering with "real" touches.

    //////////////////////////////////////////////////
    // Static data
    //////////////////////////////////////////////////
    static public GluCursor instance = null;

    //////////////////////////////////////////////////
    // Instance variables
    //////////////////////////////////////////////////
    private Drawable m_cursor = null;
    /**
     * Integer pixel center, recomputed from `m_fixedX`/`m_fixedY` in `onCursorRepositioned`; the
     * fake touches use these coordinates.
     */
    private int m_x = 0;
    private int m_y = 0;
    private int m_cursorWidth = 2;
    private int m_cursorHeight = 2;
    /**
     * Fixed-point center and the authoritative position, so fractional per-frame movement
     * accumulates instead of being lost to rounding.
     */
    private int m_fixedX = 0;
    private int m_fixedY = 0;
    /**
     * Held-direction flags, kept separately so that opposite keys held together cancel out.
     */
    private boolean m_upPressed = false;
    private boolean m_downPressed = false;
    private boolean m_leftPressed = false;
    private boolean m_rightPressed = false;
    /**
     * Velocity levels, from -`MAX_VEL_LEVEL` to `MAX_VEL_LEVEL` for the touchpad, or ±`KEYS_VEL`
     * for keys.
     */
    public int m_touchXVel = 0;
    public int m_touchYVel = 0;
    /**
     * Whether a fake press is outstanding, so that repeated downs or ups are not sent twice.
     */
    private boolean m_touchDown = false;
    /**
     * Overlay view chosen at press time, so the release goes to the same view even if the cursor
     * has moved.
     */
    private int m_touchCanvasView = -1;
    private long m_lastTickTime = 0;

    //////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////
    public GluCursor(Context context) {
        super(context);
        setId(GluUtil.GLU_VIEW_ID_GCOG_CURSOR);

        // Store for the game's life
        instance = this;

        // Make cursor
        m_cursor = GluUtil.getDrawable(R.drawable.glucursor);

        // The cursor starts at the screen center.
        m_x = GluUtil.getScreenWidth() >> 1;
        m_y = GluUtil.getScreenHeight() >> 1;
        m_fixedX = GluUtil.intToFixed(m_x);
        m_fixedY = GluUtil.intToFixed(m_y);
        // Height is one eighth of the screen height and width keeps the drawable's aspect ratio;
        // for example, height 480 gives 60, and a 32x48 image gives width 40.
        m_cursorHeight = GluUtil.getScreenHeight() >> 3; // Magic numbers
        m_cursorWidth = (m_cursorHeight * m_cursor.getIntrinsicWidth()) / m_cursor.getIntrinsicHeight();
    }

    public int getCenterX() {
        return m_x;
    }

    public int getCenterY() {
        return m_y;
    }

    /**
     * Top-left from center; with `m_x` 240 and width 40, `getX1` is 220 and `getX2` is 259.
     */
    public int getX1() {
        return m_x - (m_cursorWidth >> 1);
    }

    public int getY1() {
        return m_y - (m_cursorHeight >> 1);
    }

    public int getX2() {
        return getX1() + m_cursorWidth - 1;
    }

    public int getY2() {
        return getY1() + m_cursorHeight - 1;
    }

    public boolean handleGluViewKeyEvent(KeyEvent event) {
        boolean ret = false;
        // Keys are consumed only while the cursor is in use and visible; otherwise `false` lets
        // other handlers see them.
        if (usesGluCursor() && isActive()) {
            int keyCode = event.getKeyCode();
            if (Device.usesPSPControls()) {
                // - PSP -----------------------------------
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // Center cursor click
                    Debug.log("Cursor click.");
                    ret = true;
                    // A down action presses and any other action releases; `sendFakeTouchEvent`
                    // ignores repeats of the current state.
                    sendFakeTouchEvent(event.getAction() == KeyEvent.ACTION_DOWN);
                } else if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // The d-pad, and the trackball through it, moves the cursor while held.
                    boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) m_upPressed = down;
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) m_downPressed = down;
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) m_leftPressed = down;
                    else m_rightPressed = down;
                    // Right plus up held gives velocities (60, -60); left plus right held gives an
                    // x velocity of 0.
                    m_touchXVel = ((m_rightPressed ? 1 : 0) - (m_leftPressed ? 1 : 0)) * KEYS_VEL;
                    m_touchYVel = ((m_downPressed ? 1 : 0) - (m_upPressed ? 1 : 0)) * KEYS_VEL;
                    ret = true;
                }
            }
        }

        return ret;
    }

    public boolean handleGluViewTouchEvent(MotionEvent event) {
        boolean ret = true;
        if (cursorShouldUseTouch(event)) {
            if (Device.usesPSPControls() && PSP.motionEventIsTouchpad(event)) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        // Offsets are measured from (180,180), clamped to ±180 and scaled to ±100;
                        // for example, x 270 gives dx 90 and an x velocity of 50, and y 90 gives
                        // dy 90 and a y velocity of 50.
                        int dx = (int) (event.getX() - 180);
                        int dy = -(int) (event.getY() - 180);
                        // Just use a basic threshold...
                        if (dx < -180) {
                            dx = -180;
                        } else if (dx > 180) {
                            dx = 180;
                        }
                        if (dy < -180) {
                            dy = -180;
                        } else if (dy > 180) {
                            dy = 180;
                        }
                        m_touchXVel = (dx * MAX_VEL_LEVEL) / 180;
                        m_touchYVel = (dy * MAX_VEL_LEVEL) / 180;
                    }
                    break;

                    // Lifting any pointer stops all movement.
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP: {
                        m_touchXVel = 0;
                        m_touchYVel = 0;
                    }
                    break;
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Clamps to [0, size-1] in fixed units, so the integer position stays on a screen pixel before
     * it is reported.
     */
    private void onCursorRepositioned() {
        // Clamp cursor to the screen
        if (m_fixedX < 0)
            m_fixedX = 0;
        else if (m_fixedX >= GluUtil.intToFixed(GluUtil.getScreenWidth()))
            m_fixedX = GluUtil.intToFixed(GluUtil.getScreenWidth()) - GluUtil.intToFixed(1);
        if (m_fixedY < 0)
            m_fixedY = 0;
        else if (m_fixedY >= GluUtil.intToFixed(GluUtil.getScreenHeight()))
            m_fixedY = GluUtil.intToFixed(GluUtil.getScreenHeight()) - GluUtil.intToFixed(1);

        // Get x/y positions
        m_x = GluUtil.fixedToInt(m_fixedX);
        m_y = GluUtil.fixedToInt(m_fixedY);

        // Tell parent group about the cursor position change.
        GluCanvasOverlayGroup.instance.setViewXY(GluCanvasOverlayGroup.VIEW_GLU_CURSOR, getX1(), getY1());
    }

    /**
     * Acts only on a state change; if the overlay group does not accept the event, it falls back
     * to a native touch carrying `CURSOR_POINTER_ID_OFFSET`.
     */
    private void sendFakeTouchEvent(boolean touchDown) {
        if(!touchDown && m_touchDown) {
            if(!GluCanvasOverlayGroup.instance.sendFakeTouchEvent(m_touchCanvasView, touchDown, m_x, m_y))
                GluView.instance.touchEventToNative(MotionEvent.ACTION_UP, m_x, m_y, CURSOR_POINTER_ID_OFFSET);
            m_touchDown = false;
        }
        else if(touchDown && !m_touchDown) {
            // Reset touch management
            GluView.instance.resetTouchManagement();

            // Find out which view (if any) should receive a fake touch event.
            m_touchCanvasView = GluCanvasOverlayGroup.instance.findCursorClickableView(m_x, m_y);
            
            // The press picks its target view first, so the release can be routed to that same
            // view.
            if(!GluCanvasOverlayGroup.instance.sendFakeTouchEvent(m_touchCanvasView, touchDown, m_x, m_y))
                GluView.instance.touchEventToNative(MotionEvent.ACTION_DOWN, m_x, m_y, CURSOR_POINTER_ID_OFFSET);
            m_touchDown = true;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Debug.log("cursor visibility changed: " + GluUtil.viewVisibilityToString(visibility));
        // Resets the tick clock so the next `onDraw` delta excludes time spent hidden, which would
        // otherwise make the cursor jump; any held fake touch is also released.
        m_lastTickTime = System.currentTimeMillis();
        if (GluView.instance != null) {
            sendFakeTouchEvent(false);
            GluView.instance.resetTouchManagement();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    //////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Calculate delta MS
        long curTickTimeMS = System.currentTimeMillis();
        // Milliseconds since the previous draw; the first frame after construction measures from
        // 0, since `m_lastTickTime` starts at 0.
        int deltaMS = (int) (curTickTimeMS - m_lastTickTime);
        m_lastTickTime = curTickTimeMS;

        // When PSP controls are used and the keyboard is closed, drawing and movement are skipped,
        // but `invalidate` keeps the frame loop alive.
        if (Device.usesPSPControls() && (GameLet.instance != null) && !GameLet.instance.isKeyboardOpen()) {
            // Be done.
            invalidate();
            return;
        } else {
            // Tick internals
            m_cursor.setBounds(0, 0, m_cursorWidth - 1, m_cursorHeight - 1);
            m_cursor.setAlpha(0xE0);
            m_cursor.draw(canvas);

            // Get new center X and Y positions
            m_fixedX += calculateMovementOffsetFixed(m_touchXVel, deltaMS);
            m_fixedY += calculateMovementOffsetFixed(m_touchYVel, deltaMS);

            // Prevent cursor from going off-screen.
            onCursorRepositioned();

            invalidate();
        }
    }

    //////////////////////////////////////////////////
    // Helper functions
    //////////////////////////////////////////////////
    private int calculateMovementOffsetFixed(int velLevel, int deltaMS) {
        // Velocity calculation: 85% of the shorter screen side per second at full velocity
        long velFixed = GluUtil.intToFixed(Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()));
        velFixed = (85L * velFixed) / 100;
        // Division by 1000 comes before scaling by level; `long` math avoids overflow. Example: a
        // shorter side of 480 gives 408 px/s, and 16 ms at level 60 gives about 3.9 px, in fixed
        // units.
        return (int) ((((velFixed * deltaMS) / 1000) * velLevel) / MAX_VEL_LEVEL);
    }

    static public boolean usesGluCursor() {
        return (Device.usesPSPControls());
    }

    /**
     * Requires the cursor to be used and visible, and the event to come from the touchpad.
     */
    private boolean cursorShouldUseTouch(MotionEvent event) {
        boolean ret = (usesGluCursor() && isActive() && Device.usesPSPControls());
        if (ret)
            ret = PSP.motionEventIsTouchpad(event);
        return ret;
    }

    /**
     * Active means visible; visibility is changed through the overlay group in `setActive`.
     */
    public boolean isActive() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the cursor is not used.
     */
    public void setActive(boolean active) {
        if (usesGluCursor()) {
            GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_GLU_CURSOR, active);
        }
    }
}
