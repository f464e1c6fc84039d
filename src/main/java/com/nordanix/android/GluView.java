/*
 * Renders the game through a GameRenderer on a GL surface and turns Android key, touchscreen,
 * mouse and PSP touchpad input into GluJNI calls that are queued onto the GL thread with
 * queueEvent. Key events pass through the console, cursor, stereoscopy, overlay, block and ignore
 * filters before the key state is recorded and keyPressed or keyReleased is queued. Touch events,
 * including PSP touchpad events remapped onto the left stick area with offset pointer ids, all
 * funnel into touchEventToNative. That method clamps coordinates, maps pointer ids onto a
 * two-entry slot table and queues pointer calls by slot index. The slot table, touch count and
 * menu-key block are shared state, reset when window focus or visibility changes; init must run
 * after construction to set the instance, renderer and EGL config.
 */
package com.nordanix.android;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GluView extends ModifiedGLSurfaceView
{
    /**
     * Assigned in init, not in the constructor, so it stays null until init runs.
     */
    public static GluView instance = null;

    public static int m_glVersionMinor = 1;
    public static int m_glVersionMajor = 1;

    public GameRenderer m_renderer = null;

    /**
     * Indexed by key code for codes 0 to 254; a true entry suppresses repeated keyPressed calls
     * until the key is released. Codes outside that range are still forwarded but never tracked.
     */
    public boolean[] m_keyStates = new boolean[255];
    /**
     * Marks key codes whose press was blocked, so that the matching release is blocked too;
     * cleared by init and resetInputManagement.
     */
    private boolean[] m_keyBlocklist = new boolean[256];
    /**
     * Used only by adjustTouchValue: the threshold is subtracted from large values and the range
     * is the clamp and the divisor of its scaling.
     */
    private static final int GUNBROS_ACCEL_HACK_THRESHOLD = 1500;
    private static final int GUNBROS_ACCEL_HACK_RANGE = 2500;  
    private int m_debugTapCount = 0;
    /**
     * Set at the end of every touchEventToNative call; it is true only while touches are held on
     * devices where Device.badlyPositionedMenuKeys is true.
     */
    private boolean m_blockMenuKeys = false;

    /**
     * Size of the slot table, so at most two pointers are forwarded at once; m_touchCount is
     * clamped to 0..2.
     */
    private static final int TOUCHES_LIMIT = 2;
    private int m_touchCount = 0;
    /**
     * Computed on the first touchEventToNative call as scaleRelativeToG1(10) and kept from then
     * on.
     */
    private static int TOUCH_MOVE_THRESHOLD = -1;
    
    public static final boolean SIMULATING_LEFT_STICK = true;
    /**
     * All PSP bounds stay -1 until the first PSP event fills them in onPSPEvent.
     */
    public static int PSP_GUNBROS_LEFT_XMIN = -1;
    public static int PSP_GUNBROS_LEFT_XMAX = -1;
    public static int PSP_GUNBROS_RIGHT_XMIN = -1;
    public static int PSP_GUNBROS_RIGHT_XMAX = -1;
    public static int PSP_GUNBROS_YMIN = -1;
    public static int PSP_GUNBROS_YMAX = -1;
    public static int PSP_DEVICE_LEFT_XMIN = -1;
    public static int PSP_DEVICE_LEFT_XMAX = -1;
    public static int PSP_DEVICE_RIGHT_XMIN = -1;
    public static int PSP_DEVICE_RIGHT_XMAX = -1;
    public static int PSP_DEVICE_YMIN = -1;
    public static int PSP_DEVICE_YMAX = -1;
    /**
     * Stick geometry in unscaled units; onPSPEvent rescales it once to the current screen.
     */
    public static int LEFT_STICK_ORIGIN_X = 100;
    public static int RIGHT_STICK_ORIGIN_X = 717;
    /**
     * Copies the unscaled left origin when the class loads; onPSPEvent does not update it.
     */
    public static int STICK_ORIGIN_X = LEFT_STICK_ORIGIN_X;
    public static int STICK_ORIGIN_Y = 400;
    public static int STICK_RADIUS = 100;
    
    public static final int MAX_TOUCHES = 4;
    /**
     * Value of a free entry in m_realPointerIds.
     */
    private final int NO_TOUCH = -1;
    /**
     * Each index is the slot number passed to native; each value is the Android pointer id held
     * there, plus PSP.PSP_POINTER_ID_OFFSET for touchpad pointers.
     */
    private int[] m_realPointerIds = new int[TOUCHES_LIMIT]; 
    
    /**
     * Down position of pointer id 0, used to drop small moves; -1 means no filtering is active.
     */
    private int m_lastX = -1;
    private int m_lastY = -1;
    
    /**
     * Mask and shift split getAction() into action and pointer index; 5 and 6 are the platform's
     * pointer-down and pointer-up action codes.
     */
    public static final int MT_ACTION_MASK = 0xFF;
    public static final int MT_ACTION_SHIFT = 8;
    public static final int ACTION_MT_POINTER_DOWN = 5;
    public static final int ACTION_MT_POINTER_UP = 6;
    private int m_lastFakePointerEventAction = 1;
    
    private int m_fakeFireOriginX = -1;
    private int m_fakeFireOriginY = -1;

    /**
     * Cleared by the first PSP event once the stick geometry has been rescaled.
     */
    public boolean m_stickLocationsNeedAdjustment = true;
    

    public GluView(Context context)
    {
        super(context);

        setId(R.id.GluView);
        
        // Starts with every slot free.
        for (int i = 0; i < m_realPointerIds.length; ++i)
        {
            m_realPointerIds[i] = NO_TOUCH;
        }
    }

    /**
     * The order matters: the EGL config chooser must be set before setRenderer, and GluJNI gets
     * the same RGB565, depth and stencil settings so the native side matches the surface.
     */
    public void init()
    {
        instance = this;

        GluUtil.zero(m_keyBlocklist);

        m_renderer = new GameRenderer();
        
        setEGLConfigChooser(5, 6, 5, 0, GameLet.GL_DEPTH_SIZE, GameLet.GL_STENCIL_SIZE);
        GluJNI.initGLAttributes(GluJNI.COLOR_RGB565, 1, 1, GameLet.GL_DEPTH_SIZE, GameLet.GL_STENCIL_SIZE);

        setRenderer(m_renderer);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Set up the user wakelock settings immediately so we can engage the wakelock, if necessary.
        GluUtil.loadUserWakeLockSettings();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, and the view always takes the full screen size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // On platform versions below 8, shrink the view to a 1x1 "dot" while a video is playing.

        int width = GluUtil.getScreenWidth();
        int height = GluUtil.getScreenHeight();

        // For example, on a platform older than 2.2 with the video view visible, the view is
        // measured 1x1 instead of the screen size.
        if ((GameLet.instance.m_platformVersionI < GluUtil.ANDROID_OS_2_2) && (GluVideoView.instance != null) && GluVideoView.instance.m_visible)
        {
            width = 1;
            height = 1;
        }

        Debug.log("Calling (in game view) setMeasuredDimension(" + width + ", " + height + ")");
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        Debug.log("~~ onLayout(" + changed + ", " + left + ", " + top + ", " + right + ",  " + bottom + ")");
    }

    public void resetKeyStates()
    {
        GluUtil.zero(m_keyStates);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        Debug.log("~~ onWindowFocusChanged(" + hasWindowFocus + ")");

        // Held keys and touches are reset before native is resumed, so a touch that began before
        // focus was lost cannot stay pressed.
        resetInputManagement();

	    if (hasWindowFocus)
        {
            GameLet.instance.resumeNative();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    private void resetInputManagement()
    {
        m_blockMenuKeys = false;
        m_touchCount = 0;

        GluUtil.zero(m_keyBlocklist);
        resetTouchManagement();
    }
    
    /**
     * Sends an ACTION_UP at 0,0 for each occupied slot, so native gets a release for every pointer
     * it was told about. When native is not ready, the slots are left as they are.
     */
    public void resetTouchManagement()
    {
    	if (GameLet.instance != null && !GameLet.instance.nativeNotReady())
        {
    		for (int i = 0; i < m_realPointerIds.length; ++i)
            {
            	if (m_realPointerIds[i] != NO_TOUCH)
            	{
            		// touchEventToNative frees the slot and lowers m_touchCount itself; for a
            		// touchscreen id it can also free PSP slots, which the loop then skips as
            		// NO_TOUCH.
            		touchEventToNative(MotionEvent.ACTION_UP, 0, 0, m_realPointerIds[i]);
                	m_realPointerIds[i] = NO_TOUCH;
            	}
            }
        }
    }

    @Override
    public void onStartTemporaryDetach()
    {
        Debug.log("~~ onStartTemporaryDetach()");
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach()
    {
        Debug.log("~~ onFinishTemporaryDetach()");
        super.onFinishTemporaryDetach();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Debug.log("~~ onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow()
    {
        Debug.log("~~ onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility)
    {
        Debug.log("~~ onWindowVisibilityChanged(" + visibility + ")");

        // PSP controls are enabled only while the window is VISIBLE.
        resetInputManagement();

        if (visibility == VISIBLE)
        {
            PSP.enablePSPControls();
        }
        else
        {
            PSP.disablePSPControls();
        }

        super.onWindowVisibilityChanged(visibility);
    }

    private boolean isDPADOrNumber(int keyCode)
    {
        return ((keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                (keyCode == KeyEvent.KEYCODE_ENTER) ||
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) ||
                ((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z)));
    }

    // Blocks the menu, home, back and search keys while menu keys are blocked. A blocked key press is recorded
    // so that its matching release is blocked as well.
    private boolean shouldBlockKey(int keyCode, boolean pressed)
    {
        boolean ret = false;

        if (m_blockMenuKeys && ((keyCode == KeyEvent.KEYCODE_MENU) ||
                     (keyCode == KeyEvent.KEYCODE_HOME) ||
                     (keyCode == KeyEvent.KEYCODE_BACK) ||
                     (keyCode == KeyEvent.KEYCODE_SEARCH)))
        {
            ret = true;
        }
        // Example: MENU pressed while touches are held is blocked and recorded; if the touches end
        // before the release, m_blockMenuKeys is false, but the release is still blocked through
        // the record, which is then cleared.
        if ((keyCode >= 0) && (keyCode < m_keyBlocklist.length))
        {
            if (pressed && ret)
            {
                m_keyBlocklist[keyCode] = true;
            }
            else if (!pressed && m_keyBlocklist[keyCode])
            {
                ret = true;
                m_keyBlocklist[keyCode] = false;
            }
        }
        return ret;
    }

    // Ignores a key completely, never letting it reach the application layer.
    private boolean shouldIgnoreKey(int keyCode, boolean pressed)
    {
        boolean ret = false;

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
            (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Returns true, so the event counts as consumed, in every case except an ignored volume
        // key; events are swallowed when native is not ready or an earlier handler takes them.
        boolean result = true;

    	Debug.log("gluview up keyCode=" + keyCode);
    	
        if (!GameLet.instance.nativeNotReady() &&
        	(Debug.CONSOLE == null || !Debug.CONSOLE.handleKeyEvent(event)) && !GluCursor.instance.handleGluViewKeyEvent(event) &&
            (Stereoscopy.instance == null || !Stereoscopy.instance.processKeyEvent(event)))
        {
            // PSP translation happens only after the console, cursor and stereoscopy handlers have
            // passed on the raw event.
            keyCode = PSP.translatePSPKey(event);

            if (((GluCanvasOverlayGroup.instance == null) || !GluCanvasOverlayGroup.instance.handleKeyUp(keyCode, event)) && !shouldBlockKey(keyCode, false))
            {
                if (shouldIgnoreKey(keyCode, false))
                {
                    result = false;
                }
                else
                {
                    if ((keyCode >= 0) && (keyCode < m_keyStates.length))
                    {
                        m_keyStates[keyCode] = false;
                    }
                    final int releasedKey = keyCode;
                    // The key call runs on the GL thread; releasedKey is a final copy for the
                    // runnable.
                    queueEvent(new Runnable()
                    {
                    	public void run()
                    	{
                    		GluJNI.keyReleased(releasedKey);
                    	}
                    });
                }
            }
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        
        result = true;

	    Debug.log("gluview down keyCode=" + keyCode);
	    
        if (!GameLet.instance.nativeNotReady() &&
        	(Debug.CONSOLE == null || !Debug.CONSOLE.handleKeyEvent(event)) && !GluCursor.instance.handleGluViewKeyEvent(event) &&
            (Stereoscopy.instance == null || !Stereoscopy.instance.processKeyEvent(event)))
        {
            keyCode = PSP.translatePSPKey(event);

            if (((GluCanvasOverlayGroup.instance == null) || !GluCanvasOverlayGroup.instance.handleKeyDown(keyCode, event)) && !shouldBlockKey(keyCode, true))
            {
                if (shouldIgnoreKey(keyCode, true))
                {
                    result = false;
                }
                else
                {
                    if ((keyCode >= 0) && (keyCode < m_keyStates.length))
                    {
                        // A key already marked down returns at once, so auto-repeat never sends a
                        // second keyPressed; the mark is cleared by onKeyUp or resetKeyStates, not
                        // by resetInputManagement.
                        if (m_keyStates[keyCode])
                        {
                            return result;
                        }    
                        m_keyStates[keyCode] = true;
                    }

                    // Dismiss the soft input method if someone presses ENTER.
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        GluUtil.hideKeyboard();
                    }
                    
                	final int pressedKey = keyCode;
                	queueEvent(new Runnable()
                	{
                		public void run()
                		{
                			GluJNI.keyPressed(pressedKey);
                		}
                	});
                }
            }
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns true in every case, even when nothing is forwarded.
        if (GameLet.instance != null && !GameLet.instance.nativeNotReady() &&
        	!GluCursor.instance.handleGluViewTouchEvent(event))
        {
            // The source is read through a GluUtil helper, and only touchpad, touchscreen and
            // mouse sources are handled.
            int source = GluUtil.reflectedMotionEventGetSource(event);

            if ((source == InputDevice.SOURCE_TOUCHPAD) && Device.usesPSPControls())
            {
                onPSPEvent(event);
            }
            else if (((source == InputDevice.SOURCE_TOUCHSCREEN) || (source == InputDevice.SOURCE_MOUSE)))
            {
                // While the web view is showing, a tap on the game view closes it instead of reaching the game.
                if ((GluWebView.instance != null) && GluWebView.instance.isShowing())
                {
                	if (event.getAction() == (MotionEvent.ACTION_DOWN))
                    {
                		GameLet.instance.closeWebView();
                    }
                }
                else
                {
                    // Example: an action of 0x0105 decodes to pointer index 1 and action 5, a
                    // second pointer going down.
                    int mtEventIndex = ((event.getAction()) >> MT_ACTION_SHIFT);
                    int trueAction = (event.getAction()) & MT_ACTION_MASK;
            
                    // Without multitouch, every event is sent as pointer id 0 at the primary
                    // coordinates.
                    if (!GameLet.instance.m_multiTouchSupported)
                    {
                        switch (trueAction)
                        {
                            case MotionEvent.ACTION_DOWN:   touchEventToNative(MotionEvent.ACTION_DOWN, (int)event.getX(), (int)event.getY(), 0);
                                                            break;
                            case MotionEvent.ACTION_UP:     touchEventToNative(MotionEvent.ACTION_UP, (int)event.getX(), (int)event.getY(), 0);
                                                            break;
                            case MotionEvent.ACTION_MOVE:   touchEventToNative(MotionEvent.ACTION_MOVE, (int)event.getX(), (int)event.getY(), 0);
                                                            break;

                            default: break;
                        }
                    }
                    else
                    {
                        switch (trueAction)
                        {
                            case MotionEvent.ACTION_DOWN:
                                {
                                    // For the first pointer down or the last pointer up, the
                                    // pointer at index 0 is the one that changed.
                                    touchEventToNative(trueAction, (int)event.getX(), (int)event.getY(), GluUtil.reflectedMotionEventGetPointerId(event, 0));
                                }
                                break;
                                
                            case MotionEvent.ACTION_UP:
                                {
                                    touchEventToNative(trueAction, (int)event.getX(), (int)event.getY(), GluUtil.reflectedMotionEventGetPointerId(event, 0));
                                }
                                break;
                                
                            case MotionEvent.ACTION_MOVE:
                                {
                                    // Each pointer in a move is forwarded separately;
                                    // touchEventToNative drops ids that hold no slot.
                                    int count = GluUtil.reflectedMotionEventGetPointerCount(event);
                                    
                                    for (int i = 0; i < count; i++)
                                    {
    	                                int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, i);
    	                                touchEventToNative(MotionEvent.ACTION_MOVE, GluUtil.reflectedMotionEventGetX(event, i), GluUtil.reflectedMotionEventGetY(event, i), pointerId);
                                    }
                                }
                                break;

                            case ACTION_MT_POINTER_UP:
                            case ACTION_MT_POINTER_DOWN:
                                {
                                    // The pointer index taken from the action bits selects the id
                                    // and coordinates of the pointer that changed.
                                    int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, mtEventIndex);
                                    if (trueAction == ACTION_MT_POINTER_UP)
                                    {
                                        touchEventToNative(MotionEvent.ACTION_UP, GluUtil.reflectedMotionEventGetX(event, mtEventIndex), GluUtil.reflectedMotionEventGetY(event, mtEventIndex), pointerId);
                                    }
                                    else if (trueAction == ACTION_MT_POINTER_DOWN)
                                    {
                                        touchEventToNative(MotionEvent.ACTION_DOWN, GluUtil.reflectedMotionEventGetX(event, mtEventIndex), GluUtil.reflectedMotionEventGetY(event, mtEventIndex), pointerId);
                                    }
                                }
                                break;
                                
                            default: break;
                        }
                    }
                }
            }
            else
            {
                Debug.printTouch("Input event from invalid source", event);
            }
        }

        return true;
    }
    
    // PSP touchpad events and touchscreen events share this path to native. PSP pointer ids are offset by 512.
    public void touchEventToNative(int eventId, int x, int y, int pointerId)
    {
        boolean blockMenuKeys = false;
        if (TOUCH_MOVE_THRESHOLD == -1)
        	TOUCH_MOVE_THRESHOLD = GluUtil.scaleRelativeToG1(10);
        
        // Clamps into the screen: with a width of 480, x = -3 becomes 0 and x = 500 becomes 479.
        if (x < 0)
        	x = 0;
        else if (x >= GluUtil.getScreenWidth())
        	x = GluUtil.getScreenWidth() - 1;
        
        if (y < 0)
        	y = 0;
        else if (y >= GluUtil.getScreenHeight())
        	y = GluUtil.getScreenHeight() - 1;
        
        final int touchX = x;
    	final int touchY = y;
    	
        if (eventId == MotionEvent.ACTION_MOVE)
        {
            // Only pointer id 0 is filtered. With a threshold of 10 and a down at 100,100, a move
            // to 105,108 is dropped, while a move to 112,100 is sent and turns filtering off until
            // the next down.
            if (m_lastX != -1 && m_lastY != -1 && pointerId == 0)
            {
            	if (Math.abs(x - m_lastX) < TOUCH_MOVE_THRESHOLD && Math.abs(y - m_lastY) < TOUCH_MOVE_THRESHOLD)
            		return; // skip
            	else
            	{
            		m_lastX = -1;
            		m_lastY = -1;
            	}
            }
                
        	// A move is sent only for a pointer that already holds a slot.
        	for (int i = 0; i < m_realPointerIds.length; ++i)
            {
                if (m_realPointerIds[i] == pointerId)
                {
                	final int slot = i;
                	queueEvent(new Runnable()
                	{
                		public void run()
                		{
                			Debug.log("move processed");
                			GluJNI.pointerDragged(touchX, touchY, slot);
                		}
                	});
                	break;
                }
            }
        }
        else if (eventId == MotionEvent.ACTION_DOWN)
        {
        	// Records the start point for the move filter.
        	if (pointerId == 0)
        	{
        		m_lastX = x;
        		m_lastY = y;
        	}
        	
        	// Takes the first free slot; when both slots are held, the down is dropped, and a
        	// later up for that pointer finds no slot and sends nothing.
        	for (int i = 0; i < m_realPointerIds.length; ++i)
        	{
        		if (m_realPointerIds[i] == NO_TOUCH)
        		{
        			m_realPointerIds[i] = pointerId;
                	final int slot = i;
                	queueEvent(new Runnable()
                	{
                		public void run()
                		{
                			Debug.log("down processed");
                			GluJNI.pointerPressed(touchX, touchY, slot);
                		}
                	});
        			++m_touchCount;
        			break;
        		}
        	}
        }
        else if (eventId == MotionEvent.ACTION_UP)
        {
        	if (pointerId == 0)
        	{
        		m_lastX = -1;
        		m_lastY = -1;
        	}
        		
        	// The slot is freed before its release runs on the GL thread, so a new down can reuse
        	// it right away.
        	for (int i = 0; i < m_realPointerIds.length; ++i)
        	{
                if (m_realPointerIds[i] == pointerId)
                {
                	m_realPointerIds[i] = NO_TOUCH;
                	final int slot = i;
                	queueEvent(new Runnable()
                	{
                		public void run()
                		{
                			Debug.log("up processed");
                    		GluJNI.pointerReleased(touchX, touchY, slot);
                		}
                	});
                	--m_touchCount;
                	break;
                }
        	}
        	
        	// When a pointer from one source (touch screen or PSP pad) goes up, release any touches
        	// still held from the other source.
        	if (pointerId < PSP.PSP_POINTER_ID_OFFSET && Device.usesPSPControls())
        	{
        		// A touchscreen pointer has gone up, so every PSP slot is released.
        		for (int i = 0; i < m_realPointerIds.length; ++i)
            	{
            		if (m_realPointerIds[i] == NO_TOUCH)
            			continue;
            		if (m_realPointerIds[i] >= PSP.PSP_POINTER_ID_OFFSET)
            		{
            			// These releases are queued to the GL thread like the others, with fixed
            			// coordinates 900,900.
            			final int slot = i;
            			queueEvent(new Runnable()
            			{
            				public void run()
            				{
            					GluJNI.pointerReleased(900, 900, slot);
            				}
            			});
            			m_realPointerIds[i] = NO_TOUCH;
            			--m_touchCount;
            		}
            	}
        	}
        	else if (Device.usesPSPControls()) // from psp to touch screen
        	{
        		// A PSP pointer has gone up, so every touchscreen slot is released.
        		for (int i = 0; i < m_realPointerIds.length; ++i)
            	{
        			if (m_realPointerIds[i] == NO_TOUCH)
            			continue;
        			
            		if (m_realPointerIds[i] < PSP.PSP_POINTER_ID_OFFSET)
            		{
            			final int slot = i;
            			queueEvent(new Runnable()
            			{
            				public void run()
            				{
            					GluJNI.pointerReleased(900, 900, slot);
            				}
            			});
            			m_realPointerIds[i] = NO_TOUCH;
            			--m_touchCount;
            		}
            	}
        	}
        }

        // Keeps m_touchCount within 0..TOUCHES_LIMIT.
        if (m_touchCount > TOUCHES_LIMIT)
        {
        	m_touchCount = TOUCHES_LIMIT;
        }
        else if (m_touchCount < 0)
        {
        	m_touchCount = 0;
        }

        // Menu keys are blocked only on devices flagged by badlyPositionedMenuKeys, and only while
        // at least one touch is held.
        if (Device.badlyPositionedMenuKeys())
        {
        	blockMenuKeys = m_touchCount != 0;
        }
        m_blockMenuKeys = blockMenuKeys;
    }

    
    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        Debug.printTouch("trackball", ev);
        // Returning false leaves trackball events unconsumed.
        return false;
    }

    
    
    /**
     * Maps touchpad x onto the left stick: the left half of the pad, below the midpoint (360 +
     * 606) >> 1 = 483, scales a span of PSP_TOUCH_DIAMETER onto the stick width starting at the
     * left edge. Raw x of half the diameter lands at the stick centre. A negative raw x or a
     * right-half touch returns -1, which callers drop. Results are not capped at the stick's right
     * edge; only touchEventToNative clamps them to the screen.
     */
    private int getAdjustedPSPX(MotionEvent event, int pointerIndex)
    {
        int moddedX = -1;
        int rawX = GluUtil.reflectedMotionEventGetX(event, pointerIndex);
        
        if (rawX >= 0)
        {
            int PSP_DEVICE_MIDPOINT = ((PSP_DEVICE_LEFT_XMAX + PSP_DEVICE_RIGHT_XMIN) >> 1);
        	    	
            if (rawX < PSP_DEVICE_MIDPOINT)
            {
               int scaledX = ((rawX - PSP_DEVICE_LEFT_XMIN) * (STICK_RADIUS << 1)) / PSP.PSP_TOUCH_DIAMETER;
               moddedX = scaledX + PSP_GUNBROS_LEFT_XMIN;

               if (moddedX < PSP_GUNBROS_LEFT_XMIN)
               {
            	   moddedX = PSP_GUNBROS_LEFT_XMIN;
               }
            }
        }
        
        return moddedX;
    }

    /**
     * Flips and scales touchpad y onto the stick: raw y 0 maps to PSP_GUNBROS_YMAX, and a raw y of
     * PSP_TOUCH_DIAMETER or more maps to PSP_GUNBROS_YMIN.
     */
    private int getAdjustedPSPY(MotionEvent event, int pointerIndex)
    {
        int raw_ish_Y = (PSP.PSP_TOUCH_DIAMETER - GluUtil.reflectedMotionEventGetY(event, pointerIndex));
        
        if (raw_ish_Y < 0)
            raw_ish_Y = 0;
        
        return (((STICK_RADIUS << 1) * raw_ish_Y) / PSP.PSP_TOUCH_DIAMETER) + PSP_GUNBROS_YMIN;
    }

    // Maps PSP touchpad input onto the left stick area of the screen.
    private void onPSPEvent(MotionEvent event)
    {
        if (!GameLet.instance.m_multiTouchSupported)
        {
            Debug.printTouch("How did some random non-MT device get into PSP code?", event);
        }
        else
        {
        	// Runs once, because it rescales the stick values in place. The right origin mirrors
        	// the left one: a left origin of 100 on an 854-pixel-wide screen puts the right origin
        	// at 754.
        	if (m_stickLocationsNeedAdjustment)
            {
                m_stickLocationsNeedAdjustment = false;
                LEFT_STICK_ORIGIN_X = GluUtil.scaleRelativeToDroid(LEFT_STICK_ORIGIN_X);
                RIGHT_STICK_ORIGIN_X = GluUtil.getScreenWidth() - LEFT_STICK_ORIGIN_X;
                STICK_ORIGIN_Y = GluUtil.scaleRelativeToDroid(STICK_ORIGIN_Y);
                STICK_RADIUS = GluUtil.scaleRelativeToDroid(STICK_RADIUS);

                PSP_GUNBROS_LEFT_XMIN = LEFT_STICK_ORIGIN_X - STICK_RADIUS;
                PSP_GUNBROS_LEFT_XMAX = LEFT_STICK_ORIGIN_X + STICK_RADIUS;
                PSP_GUNBROS_RIGHT_XMIN = RIGHT_STICK_ORIGIN_X - STICK_RADIUS;
                PSP_GUNBROS_RIGHT_XMAX = RIGHT_STICK_ORIGIN_X + STICK_RADIUS;
                PSP_GUNBROS_YMIN = STICK_ORIGIN_Y - STICK_RADIUS;
                PSP_GUNBROS_YMAX = STICK_ORIGIN_Y + STICK_RADIUS;
                PSP_DEVICE_LEFT_XMIN = 0;
                PSP_DEVICE_LEFT_XMAX = 360;
                PSP_DEVICE_RIGHT_XMIN = 606;
                PSP_DEVICE_RIGHT_XMAX = 966;
                PSP_DEVICE_YMIN = 0;
                PSP_DEVICE_YMAX = 360;
            }

            int mtEventIndex = (event.getAction() >> MT_ACTION_SHIFT);
            int trueAction = (event.getAction() & MT_ACTION_MASK);
            
            switch (trueAction)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    {
                        // The offset lets touchEventToNative tell touchpad pointers from
                        // touchscreen pointers.
                        int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, 0) + PSP.PSP_POINTER_ID_OFFSET;

                        int x = getAdjustedPSPX(event, 0);
                        int y = getAdjustedPSPY(event, 0);
                        // Events whose x maps to -1, such as right-half touches, are not
                        // forwarded.
                        if (x != -1 && y != -1)
                        {
                        	touchEventToNative(trueAction, x, y, pointerId);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    {
                        int count = GluUtil.reflectedMotionEventGetPointerCount(event);
                        
                        for (int i = 0; i < count; i++)
                        {
                           int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, i) + PSP.PSP_POINTER_ID_OFFSET;
                           
                           int x = getAdjustedPSPX(event, i);
                           int y = getAdjustedPSPY(event, i);
                           
                           if (x != -1 && y != -1)
                           {
                        	   touchEventToNative(MotionEvent.ACTION_MOVE, x, y, pointerId);
                           }
                        }
                    }
                    break;

                case ACTION_MT_POINTER_UP:
                case ACTION_MT_POINTER_DOWN:
                    {
                        int pointerId = GluUtil.reflectedMotionEventGetPointerId(event, mtEventIndex) + PSP.PSP_POINTER_ID_OFFSET;

                        int x = getAdjustedPSPX(event, mtEventIndex);
                        int y = getAdjustedPSPY(event, mtEventIndex);
                        
                        if (x != -1 && y != -1)
                        {
                            if (trueAction == ACTION_MT_POINTER_UP)
                            {
                            	touchEventToNative(MotionEvent.ACTION_UP, x, y, pointerId);
                            }
                            else if (trueAction == ACTION_MT_POINTER_DOWN)
                            {
                            	touchEventToNative(MotionEvent.ACTION_DOWN, x, y, pointerId);
                            }
                        }

                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Clamps to -16384..16383: 20000 becomes 16383 and -20000 becomes -16384.
     */
    private int adjustAccelValue(int value)
    {
        if (Math.abs(value) > 16383)
        {
            value = (value < 0) ? -16384 : 16383; 
        }
        
        return value;
    }
    
    /**
     * Values of ±1500 or more move 1500 toward zero, the result is clamped to ±2500, and it is
     * scaled to the stick radius. With a radius of 100, 2750 becomes 1250 and then 50; 4500
     * becomes 3000, then 2500, then 100; 1000 is left unchanged and gives 40.
     */
    private int adjustTouchValue(int value)
    {
    	
    	if (value >= GUNBROS_ACCEL_HACK_THRESHOLD)
        {
            value -= GUNBROS_ACCEL_HACK_THRESHOLD;
        }
        else if (value <= -GUNBROS_ACCEL_HACK_THRESHOLD)
        {
            value += GUNBROS_ACCEL_HACK_THRESHOLD;
        }
    	
    	if (value >= GUNBROS_ACCEL_HACK_RANGE)
        {
            value = GUNBROS_ACCEL_HACK_RANGE;
    
        }
        else if (value <= -GUNBROS_ACCEL_HACK_RANGE)
        {
            value = -GUNBROS_ACCEL_HACK_RANGE;
        }
    	
     	return (STICK_RADIUS * value) / GUNBROS_ACCEL_HACK_RANGE;
    	
    }

    public void translateAccelerometerToTouch(int nativeX, int nativeY, int nativeZ)
    {
    }

}
