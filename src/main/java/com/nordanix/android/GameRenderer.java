/*
 * Drives the native game from the GL render thread. onSurfaceChanged initializes the native
 * library once, guarded by GameLet.instance.m_JNIinit. After that, each onDrawFrame throttles,
 * measures elapsed time and hands it to GluJNI.tickAndDraw. Frames are skipped while a destroy is
 * queued, while the surface or context is lost, or while native stays suspended. onSurfaceCreated
 * sets m_hasSurface, onSurfaceLost either queues a destroy or reports texture loss, and
 * lastTickTime is the time base shared by onDrawFrame and updateTime.
 */
package com.nordanix.android;

import android.content.DialogInterface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements ModifiedGLSurfaceView.Renderer
{
	static public GameRenderer instance = null;
	
	public long lastTickTime = 0;
	public int width = 480;
	public int height = 320;
	
	public boolean m_appDone  = false;
	public int numTicks       = 0;
	
	/**
	 * At 0 the sleep branch in onDrawFrame never runs, because it also requires MAX_TICK > 0.
	 */
	public static final int MAX_TICK = 0;
		
	// Sleep after every MAX_TICK ticks for sleepPerTick ms
	public static final int sleepPerTick = 0;
	
	public GameRenderer()
	{
		instance = this;
	}

	public boolean m_hasSurface = false;
	
	public static final int THROTTLEhZ = 30;
	/**
	 * 1000/30 truncates to 33 ms, the shortest frame interval.
	 */
	public static final int THROTTLEms = 1000 / THROTTLEhZ;
	/**
	 * Caps the delta sent to native, so any longer pause is reported as 333 ms.
	 */
	public static final int MAX_DELTA_TIME = 333;
	
	//Guards m_drawThreadInNative while the draw thread is inside native code.
	public final Object SPECIAL_INTERRUPT_HANDLING_LOCK = new Object();
	public boolean m_drawThreadInNative = false;
	
	
	/**
	 * When set, one SYSTEM_EVENT_SAVE_IMMEDIATELY is sent after the next native tick and the flag
	 * is cleared.
	 */
	public boolean m_immediateSaveAfterTick = false;
	
	public void onDrawFrame(GL10 gl)
	{
		// Once finishApp has run, every later frame returns here.
		if(m_appDone)
		{
			return;
		}
		if(GameLet.instance.m_destroyQueued)
		{
			GameLet.instance.destroyedFromAndroid = true;
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY);
			GameLet.instance.finishApp();
			m_appDone = true;
			return;
		}
		EGL10 egl = (EGL10)EGLContext.getEGL();
		// eglGetError also resets the pending error. m_hasSurface stays false until
		// onSurfaceCreated sets it again.
		if(egl.eglGetError() == EGL11.EGL_CONTEXT_LOST || ! m_hasSurface)
		{
			Debug.log("Context lost OR surface unavavilable.");
			m_hasSurface = false;
			return;
		}
		
		//wait a while for native to resume, skip this frame if it doesn't
		int sleepCount = 0;
		// Waits up to 6 × 333 ms, about 2 seconds, then skips this frame without advancing
		// numTicks.
		while(GameLet.instance.m_nativeSuspended)
		{
			if(sleepCount == 6)
			{
				return;
			}
			GluUtil.sleep(333);
			sleepCount++;
		}
		
		boolean doRepaint = true;
		
		// While video plays or the interstitial ad is visible, the game still ticks but native is
		// told not to repaint.
		if( 
		    (
		GluVideoView.instance != null && GluVideoView.instance.videoPlaybackActiveOrPending() ||
		(GluCanvasOverlayGroup.instance != null && GluCanvasOverlayGroup.instance.isViewVisible(GluCanvasOverlayGroup.VIEW_INTERSTITIAL_AD)))
		)
		{
			doRepaint = false;
		}
		
		
		if(numTicks >= MAX_TICK && MAX_TICK > 0)
		{
			if(sleepPerTick>0) GluUtil.sleep(sleepPerTick);
		}
		// Before native initialization only numTicks advances.
		if(GameLet.instance.m_JNIinit)
		{
			long curTime_ms = System.currentTimeMillis();
			long elapsedTime_ms = curTime_ms - lastTickTime;
			
			Debug.CONSOLE.logFPS(elapsedTime_ms);
			
			//throttle
			if(elapsedTime_ms < THROTTLEms)
			{
				// For example, 20 ms since the last tick sleeps 13 ms and reports 33. curTime_ms
				// is read again so the next frame measures from the end of the sleep.
				GluUtil.sleep(THROTTLEms - elapsedTime_ms);
				elapsedTime_ms = THROTTLEms;
				curTime_ms = System.currentTimeMillis();
			}
			
			int debugFPSDelayAmt = Debug.CONSOLE.getFPSDelay();
			// The debug delay is slept in slices of at most 500 ms and read again after each
			// slice, so lowering it cuts the wait short. For example, 1200 sleeps 500, 500 and
			// then 200.
			while(debugFPSDelayAmt > 0)
			{
				int curDelayToApply = debugFPSDelayAmt > 500 ? 500 : debugFPSDelayAmt;
				GluUtil.sleep(curDelayToApply);
				debugFPSDelayAmt -= curDelayToApply;
				if(debugFPSDelayAmt > Debug.CONSOLE.getFPSDelay())
				{
					debugFPSDelayAmt = Debug.CONSOLE.getFPSDelay();
				}
			}
			while(Debug.CONSOLE.isTickStopped())
			{
				GluUtil.sleep(100);
			}

			// For example, a 1000 ms gap after a resume is sent to native as 333 ms.
			if(elapsedTime_ms > MAX_DELTA_TIME)
			{
				Debug.log("Excessive tick " + elapsedTime_ms + "ms culled to " + MAX_DELTA_TIME + "ms");
				elapsedTime_ms = MAX_DELTA_TIME;
			}
			
			if(GameLet.instance == null)
			{
				return;
			}
			
			// While the resource file is missing, native is not ticked but lastTickTime still
			// advances. Resuming after the dialog therefore does not produce one large delta.
			if(!GluUtil.resFileExists())
			{
				if(!GluUtil.isModalDialogOpen())
				{
					GluUtil.openModalDialog(
					GluUtil.getString(R.string.app_name),
					GluUtil.getString(R.string.IDS_SD_EJECTED_PROMPT),
					GluUtil.getString(R.string.IDS_SD_EJECTED_RETRY),
					GluUtil.getString(R.string.IDS_SD_EJECTED_QUIT),
					GluUtil.getMethod("GameRenderer", "sdDialogCallback")
					);
				}
			}
			else
			{
				synchronized(SPECIAL_INTERRUPT_HANDLING_LOCK)
				{
					m_drawThreadInNative = true;
				}
				GameLet.instance.reportKeyboardState();
				GluJNI.tickAndDraw((int)elapsedTime_ms, doRepaint?1:0);
				synchronized(SPECIAL_INTERRUPT_HANDLING_LOCK)
				{
					m_drawThreadInNative = false;
				}
				if(m_immediateSaveAfterTick)
				{
					m_immediateSaveAfterTick = false;
					GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SAVE_IMMEDIATELY);
				}
			}
			
			
			// Taken from the time after the throttle, not after tickAndDraw, so time spent inside
			// native counts toward the next delta.
			lastTickTime = curTime_ms;
		}
		numTicks++;
		
	}
	
	/**
	 * Sleeps off whatever part of deltaTime has not yet passed since lastTickTime, then reports
	 * the larger of deltaTime and the real elapsed time. For example, deltaTime 100 with 30 ms
	 * elapsed sleeps 70 and reports about 100; with 150 ms elapsed it skips the sleep and reports
	 * 150. A zero or negative deltaTime does nothing.
	 */
	public void updateTime(int deltaTime){
		Debug.log("~~ updateTime(" + deltaTime + ")");
		if(deltaTime > 0)
		{
			long currentTime = System.currentTimeMillis();
			// Figure out how much to sleep to account for
			// drift between time passed in deltaTime and the
			// actual time that has passed
			int realTimeLeft = deltaTime - (int)(currentTime - lastTickTime);
		
			Debug.log("sleeping for " + realTimeLeft + "ms     at:" + currentTime);
			if (realTimeLeft > 0)
				GluUtil.sleep(realTimeLeft);
			
			// Check to see how much time has actually passed and report it to
			// the engine.
			currentTime = System.currentTimeMillis();
			
			Debug.log("done sleeping at:" + currentTime);
		
			GluJNI.updateTime(Math.max(deltaTime, (int)(currentTime - lastTickTime)));
		
			// Reset our clock for the next real frame
			lastTickTime = currentTime;
		}
	}
	
	public void onSurfaceChanged(GL10 gl, int _width, int _height)
	{
		Debug.log("~~ onSurfaceChanged(gl, " + _width + ", " + _height + ")");
		width = _width;
		height = _height;
		
		Stereoscopy.instance.enable3DStereoscopy(false);
		
		try
		{
			// The flag is set before initialization, so later surface changes never run it again,
			// even if initNativeLibrary returned an error.
			if(!GameLet.instance.m_JNIinit)
			{
				GameLet.instance.m_JNIinit = true;
				
				int offset;
				offset = GluJNI.initResFileJ();
				Debug.log("Resource file offset: " + offset);
				
				Debug.log("width=" + width + "   height=" + height);
				int textureSizeMax = 2048;
				
				GluFBConnect.instance.init();
				
				Debug.printFreeMemory("before init");
				// Every string is converted with charArrayToByteArray(..., true). A null field on
				// GameLet throws here and ends in the RuntimeException below.
				int ret = GluJNI.initNativeLibrary(width, height, textureSizeMax, 
						GluUtil.charArrayToByteArray(GameLet.instance.m_locale.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_language.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_deviceID.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_versionMajor.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_versionMinor.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_versionMicro.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_platformVersion.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_timezone.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_deviceModel.toCharArray(), true),
						GluUtil.charArrayToByteArray(GluUtil.stripPackagePrefix(GameLet.instance.m_packageID).toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_countryCode.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_platformVersionNice.toCharArray(), true));
				Debug.printFreeMemory("after init");
				
				// A return of 0 also reaches default and is logged; success is handled separately
				// below.
				switch(ret)
				{
					case -506:
					{
						Debug.log("ERROR: Could not create applet instance.");
						break;
					}
					case -505:
					{
						Debug.log("ERROR: Could not load mspace.");
						break;
					}
					default:
					{
						Debug.log("Native error: " + ret);
					}
				}

				if(ret == 0)
				{
					Debug.log("Native library loaded successfully!");
					lastTickTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception ex)
		{
			Debug.log("Exception: " + ex, ex);
			// The cause is only logged; the thrown exception carries just the message.
			throw new RuntimeException("Failed to load native libraries!");
		}
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		m_hasSurface = true;
	}
	
	public static void sdDialogCallback(int which)
	{
		Debug.log("sdDialogCallback: " + which);
		// Positive (retry) and neutral only close the dialog. onDrawFrame reopens it if the file is
		// still missing. Negative quits.
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			GameLet.instance.handlerCloseModalDialog();
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			GameLet.instance.finishApp();
		}
		else if(which == DialogInterface.BUTTON_NEUTRAL)
		{
			GameLet.instance.handlerCloseModalDialog();
		}
		else
		{
			Debug.log("Magical button pressed! wtf");
		}
	}
	
	public void onSurfaceLost()
	{
		// Low-heap VGA devices are torn down through the destroy queue that onDrawFrame processes.
		// Other devices keep running, and native reloads its textures.
		if(GameLet.instance != null && !GameLet.instance.nativeNotReady())
		{
			if(Device.isLowHeapVGA())
			{
				Debug.log("Surface lost. Queueing destroy.");
				GameLet.instance.queueDestroy();
			}
			else
			{
				Debug.log("+++++++++++++++++++++++++++++++++++++++++++++++++++\nSurface lost. Native will need to restore textures.\n+++++++++++++++++++++++++++++++++++++++++++++++++++\n");
				GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_GL_TEXTURES_LOST);
			}
		}
		else
		{
			Debug.log("Surface lost, probably initial.");
		}
	}
}
