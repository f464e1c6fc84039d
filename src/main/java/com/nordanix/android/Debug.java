/*
 * Provides debugging aids for an Android game: helpers that turn input codes, object arrays and
 * directory listings into readable text, an on-screen command console, a watermark view, and a
 * save-data integrity check keyed on the package ID. The Console view registers itself in the
 * static CONSOLE field, reads a typed line from its entry buffer, splits it into words and
 * dispatches on the first word to commands that fake touches, rig test purchase results, drive
 * voice and multiplayer links, or tune the game tick. Replies go through logConsole into a capped,
 * wrapped history. The integrity check starts at verifyIntegrity, which calls loadFile (and
 * through it saveFile and getDebugKey) to compare a stored integer with one recomputed from the
 * package ID, then fills static flags and a popup message. displayIntegrityModal must run after
 * verifyIntegrity, because it shows that message and its callback iCallback reads the same flags.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

@SuppressWarnings("unused")
public class Debug
{
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_LOG_TO_FILE = false;
	public static final boolean DEBUG_LOCALES = false;
	public static final String DEBUG_FILE = "debug.txt";
	
	public static char[] rawLine = new char[80];
		
	public static void log(char[] lineC) { }
	public static void logSafe(String line) { }
	public static void logSafe(String line, Throwable t) { }
	
	public static void log(String line) { }
	
	public static void log(String line, String tag) { }
	
	public static void log(String line, Throwable t) { }
	
	public static void log(String line, String tag, Throwable t) { }
	
	public static void logWithLen(String line) { }
	
	private static void logToFile(String line) { }
    
    /**
     * Uses the directory's absolute path as the heading label, so callers that only have a File
     * get the same output as the two-argument form.
     */
    public static void printFilesNice(File dir) { printFilesNice(dir, dir.getAbsolutePath()); }
    
	public static void printFilesNice(File dir, String dirName)
    {
    	// A plain file or a missing path is skipped entirely, with no heading and no entries.
    	if(dir.isDirectory())
    	{
    		File[] files = dir.listFiles();
    		log("##in " + dirName + "##: ");
    		// Lists one level only; subdirectories are marked but not descended into, unlike
    		// printDirectoryRecursive.
    		for(int i = 0; i < files.length; ++i)
    		{
    			// Each entry shows its name as cut down by GluUtil.getRelativeFilename, then
    			// either its size in bytes for a file or the marker "[[directory]]" for a
    			// subdirectory.
    			log(" " + GluUtil.getRelativeFilename(files[i].getAbsolutePath()) + "    " + (!files[i].isDirectory() ? (files[i].length() + " bytes") : "[[directory]]"));
    		}
    		// A blank line closes the block so consecutive listings stay apart.
    		log(" ");
    	}
    }
	
	public static void printPathFiles() { }
    
    public static void printHexDump(byte[] bytes) { }
        
    public static void debugEGL(EGL10 egl) { }
    
    public static void printClipBounds(Rect rect) { printClipBounds(rect, null); }
	public static void printClipBounds(Rect rect, String point) { }
    
    /**
     * Entries that name an EGL10 constant line up by index with the same name in
     * EGL_ATTRIBUTE_NAMES, and both arrays hold 33 entries, so an insertion or removal in one must
     * be mirrored in the other to keep that alignment.
     */
    public static final int[] EGL_ATTRIBUTES =
    {
		EGL10.EGL_BUFFER_SIZE,
		EGL10.EGL_ALPHA_SIZE,
		EGL10.EGL_BLUE_SIZE,
		EGL10.EGL_GREEN_SIZE,
		EGL10.EGL_RED_SIZE,
		EGL10.EGL_DEPTH_SIZE,
		EGL10.EGL_STENCIL_SIZE,
		EGL10.EGL_CONFIG_CAVEAT,
		EGL10.EGL_CONFIG_ID,
		EGL10.EGL_LEVEL,
		EGL10.EGL_MAX_PBUFFER_HEIGHT,
		EGL10.EGL_MAX_PBUFFER_PIXELS,
		EGL10.EGL_MAX_PBUFFER_WIDTH,
		EGL10.EGL_NATIVE_RENDERABLE,
		EGL10.EGL_NATIVE_VISUAL_ID,
		EGL10.EGL_NATIVE_VISUAL_TYPE,
		12336,
		EGL10.EGL_SAMPLES,
		EGL10.EGL_SAMPLE_BUFFERS,
		EGL10.EGL_SURFACE_TYPE,
		EGL10.EGL_TRANSPARENT_TYPE,
		EGL10.EGL_TRANSPARENT_RED_VALUE,
		EGL10.EGL_TRANSPARENT_GREEN_VALUE,
		EGL10.EGL_TRANSPARENT_BLUE_VALUE,
		12345,
		12346,
		12347,
		12348,
		EGL10.EGL_LUMINANCE_SIZE,
		EGL10.EGL_ALPHA_MASK_SIZE,
		EGL10.EGL_COLOR_BUFFER_TYPE,
		EGL10.EGL_RENDERABLE_TYPE,
		12354
    }; 
    
	/**
	 * Labels for EGL_ATTRIBUTES, kept in the same order and with the same count of 33 entries.
	 */
	public static final String[] EGL_ATTRIBUTE_NAMES =
    {
		"EGL_BUFFER_SIZE",
		"EGL_ALPHA_SIZE",
		"EGL_BLUE_SIZE",
		"EGL_GREEN_SIZE",
		"EGL_RED_SIZE",
		"EGL_DEPTH_SIZE",
		"EGL_STENCIL_SIZE",
		"EGL_CONFIG_CAVEAT",
		"EGL_CONFIG_ID",
		"EGL_LEVEL",
		"EGL_MAX_PBUFFER_HEIGHT",
		"EGL_MAX_PBUFFER_PIXELS",
		"EGL_MAX_PBUFFER_WIDTH",
		"EGL_NATIVE_RENDERABLE",
		"EGL_NATIVE_VISUAL_ID",
		"EGL_NATIVE_VISUAL_TYPE",
		"EGL_PRESERVED_RESOURCES",
		"EGL_SAMPLES",
		"EGL_SAMPLE_BUFFERS",
		"EGL_SURFACE_TYPE",
		"EGL_TRANSPARENT_TYPE",
		"EGL_TRANSPARENT_RED_VALUE",
		"EGL_TRANSPARENT_GREEN_VALUE",
		"EGL_TRANSPARENT_BLUE_VALUE",
		"EGL_BIND_TO_TEXTURE_RGB",
		"EGL_BIND_TO_TEXTURE_RGBA",
		"EGL_MIN_SWAP_INTERVAL",
		"EGL_MAX_SWAP_INTERVAL",
		"EGL_LUMINANCE_SIZE",
		"EGL_ALPHA_MASK_SIZE",
		"EGL_COLOR_BUFFER_TYPE",
		"EGL_RENDERABLE_TYPE",
		"EGL_CONFORMANT"
    };
    
	public static void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) { }
    
    public static void printFreeMemory() { printFreeMemory(null); }
	public static void printFreeMemory(String point) { }
    
    public static void checkDataEmpty(byte[] data) { }
    
    /**
     * Checks run in a fixed order: range first, then null, then type, so an index past the end
     * never reaches the array access. For example, with {"a", null, 5}: index 0 gives "a", index 1
     * gives "NULL", index 2 gives "NOTSTRING", index 3 gives "OUTOFRANGE".
     */
    public static String getStringSafe(Object[] strings, int index)
    {
    	if(index >= strings.length)
    	{
    		return "OUTOFRANGE";
    	}
    	if(strings[index] == null)
    	{
    		return "NULL";
    	}
    	else if(!(strings[index] instanceof String))
    	{
    		return "NOTSTRING";
    	}
    	else
    	{
    		return (String)strings[index];
    	}
    }

    /**
     * Both helpers copy a map view into a fresh array; keys and values come out in the map's own
     * iteration order.
     */
    private static Object[] getMapKeys(Map map) { return map.keySet().toArray(); }
	private static Object[] getMapValues(Map map) { return map.values().toArray(); }
    
    public static void printMapProperties(Map map) { }
    
    public static void printMapListStringProperties(String tag, Map<String, List<String>> map) { }
    
	public static void printDirectoryRecursive(String filename) { printDirectoryRecursive(new File(filename)); }
	public static void printDirectoryRecursive(File file) { printDirectoryRecursive(file, 0); }
	
	public static void printDirectoryRecursive(File file, int depth) { }
	
	public static void printRect(String tag, Rect rect) { }
	
	/**
	 * Passes the raw action value, pointer-index bits included, so the masked checks in the int
	 * overload can still see them.
	 */
	public static String getTouchEventAsString(MotionEvent event) { return getTouchEventAsString(event.getAction()); }
    public static String getTouchEventAsString(int actionNum)
    {
    	// DOWN, UP and MOVE are compared against the whole value, so only the primary-pointer
    	// forms match here. The pointer cases mask with ACTION_MASK first: for example 0x105 masks
    	// to 0x05, which is ACTION_POINTER_DOWN, and is printed as "ACTION_POINTER_DOWN (0x105)"
    	// so the pointer index stays visible. Anything else, such as ACTION_CANCEL, falls to the
    	// UNKNOWN text with its hex value.
    	if(actionNum == MotionEvent.ACTION_DOWN) { return "ACTION_DOWN"; }
    	else if(actionNum == MotionEvent.ACTION_UP) { return "ACTION_UP"; }
    	else if(actionNum == MotionEvent.ACTION_MOVE) { return "ACTION_MOVE"; }
    	else if((actionNum & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) { return "ACTION_POINTER_DOWN (0x" + Integer.toHexString(actionNum) + ")"; }
    	else if((actionNum & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) { return "ACTION_POINTER_UP (0x" + Integer.toHexString(actionNum) + ")"; }
    	else return "UNKNOWN (0x" + Integer.toHexString(actionNum) + ") (probably multi-touch)";
    }
    
    public static String getKeyEventAsString(KeyEvent event) { return getKeyEventAsString(event.getAction()); }
    public static String getKeyEventAsString(int actionNum)
    {
		// Exact matches only; any other action value is shown as UNKNOWN with its hex form.
		if(actionNum == KeyEvent.ACTION_DOWN) { return "ACTION_DOWN"; }
		else if(actionNum == KeyEvent.ACTION_UP) { return "ACTION_UP"; }
    	else if(actionNum == KeyEvent.ACTION_MULTIPLE) { return "ACTION_MULTIPLE"; }
    	else return "UNKNOWN (0x" + Integer.toHexString(actionNum) + ")";
    }
    
    public static String getSourceAsString(int sourceNum)
    {
        // Compares with ==, so a source that combines several bit flags, for example keyboard
        // together with D-pad, matches no branch and is printed as UNKNOWN with its hex value.
        if(sourceNum == InputDevice.SOURCE_UNKNOWN)    { return "SOURCE_UNKNOWN"; }
        else if(sourceNum == InputDevice.SOURCE_DPAD)       { return "SOURCE_DPAD"; }
        else if(sourceNum == InputDevice.SOURCE_KEYBOARD)   { return "SOURCE_KEYBOARD"; }
        else if(sourceNum == InputDevice.SOURCE_MOUSE)      { return "SOURCE_MOUSE"; }
        else if(sourceNum == InputDevice.SOURCE_TOUCHPAD)   { return "SOURCE_TOUCHPAD"; }
        else if(sourceNum == InputDevice.SOURCE_TOUCHSCREEN){ return "SOURCE_TOUCHSCREEN"; }
        else if(sourceNum == InputDevice.SOURCE_TRACKBALL)  { return "SOURCE_TRACKBALL"; }
        else return "UNKNOWN(0x" + Integer.toHexString(sourceNum) + ")";
    }
    
    
    public static void printTouch(String tag, MotionEvent event) { }
    
    public static void printKey(String tag, KeyEvent event) { }
    
	public static void printTouch(String tag, int action, int x, int y) { }
        
    /**
     * File name appended directly to the secure save directory path by both loadFile and saveFile;
     * the two must agree for the check to find its own file.
     */
    private static final String DEBUG_INTEGRITY_FILE = "d";
    
	private static File m_debugFile = null;
    
    /**
     * Set by loadFile when the stored key is unreadable or differs from getDebugKey; read by
     * verifyIntegrity.
     */
    protected static boolean sm_fileInvalid = false;
    /**
     * Chooses between the exit and the continue paths in verifyIntegrity, displayIntegrityModal
     * and iCallback. loadFile clears it at the start and again before rewriting the file, so it is
     * false whenever loadFile returns.
     */
    protected static boolean sm_appMustClose = false;
    
    /**
     * Non-null only after verifyIntegrity has found an invalid file; displayIntegrityModal shows a
     * dialog only when it is set.
     */
    protected static String sm_debugPopupMessage = null;
    
    /**
     * Filled by the Console constructor; the most recently built console replaces any earlier one.
     */
    public static Console CONSOLE = null;
    
    public static class Console extends View
	{
		/**
		 * Caps for the history vectors: FPS samples, a shorter FPS window, and the number of
		 * unwrapped log lines kept by logConsole.
		 */
		private final int MAX_FPS_HISTORY = 50;
    	private final int SHORT_FPS_HISTORY = 10;
		private final int MAX_LOG_HISTORY = 30;
		/**
		 * The first word of a typed line is matched against these strings with equals, so matching
		 * is case-sensitive and needs an exact word.
		 */
		private final String COMMAND_FPS = "fps";
    	private final String COMMAND_MOVE_AD = "setadat";
    	private final String COMMAND_THROTTLE_DELAY = "delay";
    	private final String COMMAND_PAUSE = "stoptick";
    	private final String COMMAND_OEMPAUSE = "oempause";
    	private final String COMMAND_OEMRESUME = "oemresume";
    	private final String COMMAND_GLOBALNAV = "globalnav";
    	private final String COMMAND_PHONE_STATS = "phone";
    	private final String COMMAND_TOUCH_PRESS = "tp";
    	private final String COMMAND_TOUCH_MOVE = "tm";
    	private final String COMMAND_TOUCH_RELEASE = "tr";
    	private final String COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM = "iapasync";
        private final String COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM2 = "iapasync2";        
    	private final String COMMAND_TEST_IAP_RANDOM_ASYNCHRONOUS = "iaprandasync";
    	private final String COMMAND_TEST_IAP_SET_RESULT = "iapresult";
    	private final String COMMAND_TEST_IAP_SET_RESTORE = "iaprestore";
    	private final String COMMAND_TEST_IAP_CONFIG = "iapcfg";
    	private final String COMMAND_GOOGLE_IAP_SET_RESULT = "giapresult";
    	private final String COMMAND_VOIP_RECORD = "voiprec";
    	private final String COMMAND_VOIP_CONNECT = "voipconn";
    	private final String COMMAND_VOIP_LISTEN = "voiplisten";
    	private final String COMMAND_VOIP_DISCONNECT = "voipdc";
    	private final String COMMAND_VOIP_SEND = "voipsend";
    	private final String COMMAND_MP = "mp";
    	private final String COMMAND_PRINT_NETWORK_INFO = "printnet";
    	private final String COMMAND_HELP = "help";
    	private final String COMMAND_PROGRAM = "run";
    	private final String COMMAND_PROGRAM_WAIT = "wait";
    	
    	/**
    	 * Colors are ARGB: opaque white text, an opaque black shadow, and a partly transparent
    	 * dark background.
    	 */
    	private final int BASE_COLOR = 0xffffffff;
    	private final int BASE_COLOR_SHADOW = 0xff000000;
    	private final int BG_COLOR = 0xc0000040;
    	
    	/**
    	 * m_logBuffer holds whole lines in order of arrival; m_wrappedLogBuffer is rebuilt from it
    	 * on each logConsole call and holds the same text split to fit the console width.
    	 */
    	private Vector<String> m_logBuffer = new Vector<String>();
        private Vector<String> m_wrappedLogBuffer = new Vector<String>();
    	
    	private Vector<Integer> m_fpsLog = new Vector<Integer>();
        private Vector<String> m_fpsText = new Vector<String>();
    	
    	private boolean m_textEntryVisible = false;
    	
        /**
         * Fixed 80-character input line; its length is found with GluUtil.nativeCharArrayLen and
         * it is cleared by zeroing with GluUtil.zero.
         */
        private char[] m_entryBuffer = new char[80];
    	
    	private Paint m_textPaint = new Paint();
    	private Paint m_bgPaint = null;
    	
		private boolean m_fpsEnabled = false;    	

    	/**
    	 * A value of 0 means no added delay; submitCurrentEntryBuffer clamps negative input up to
    	 * 0.
    	 */
    	private int m_tickDelay = 0;
    	private boolean m_tickStopped = false;
    	private boolean m_adLocationOverride = false;
        
        /**
         * Lines of a script loaded by the run command; reset to null when the file has no lines.
         */
        private Vector<String> m_program = null;
    	
        /**
         * Test product identifiers that testGIAPResult hands out by number.
         */
        public final String GIAP_ITEM_SUCCESS = "android.test.purchased";
        public final String GIAP_ITEM_FAILURE = "android.test.canceled";
        public final String GIAP_ITEM_REFUNDED = "android.test.refunded";
        public final String GIAP_ITEM_UNAVAILABLE = "android.test.item_unavailable";

    	/**
    	 * Null means no override; the giapresult command sets it through testGIAPResult.
    	 */
    	public String GOOGLE_IAP_OVERRIDE_ITEM = null;        
    	
    	public Console(Context context)
    	{
    		super(context);
			// Registers the console as the static CONSOLE so other code can reach it without
			// holding a reference.
			setId(GluUtil.GLU_VIEW_ID_GCOG_DEBUG_CONSOLE);
    		CONSOLE = this;
    	}
    	
    	public int getFPSDelay() { return m_tickDelay; }
    	public boolean isTickStopped() { return m_tickStopped; }
    	public boolean isAdLocationOverriden() { return m_adLocationOverride; }
    	
    	public void determineNeedsToBeDisplayed()
    	{
        	// The console stays on screen while either the FPS overlay or the text entry needs it,
        	// and is hidden only when both are off.
        	boolean needsDisplaying = m_fpsEnabled || m_textEntryVisible;
    		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_DEBUG_CONSOLE, needsDisplaying);
    	}
    	
    	public void setFPSEnabled(boolean flag)
    	{
    		m_fpsEnabled = flag;
    		determineNeedsToBeDisplayed();
    	}
    	
    	private void setTextEntryVisible(boolean visible)
    	{
        	// Acts only on a real change, so repeated calls with the same value neither toggle the
        	// keyboard nor move the view.
        	if(m_textEntryVisible != visible)
        	{
        		m_textEntryVisible = visible;
        		determineNeedsToBeDisplayed();
        		
        		// With no hardware keyboard a soft keyboard takes the lower part of the screen, so
        		// the console is shifted up while typing and put back when entry closes.
        		if(!GameLet.instance.m_keyboardSupported)
        		{
        			// Shift is seven sixteenths of screen height. On an 800-pixel-high screen this
        			// is 350; getDesiredY there is (800 - 533) / 3 = 89, so the console moves to y
        			// = 89 - 350 = -261, partly above the top edge.
        			int bumpUpConsole = ((GluUtil.getScreenHeight() * 7) / 16);
        			
	        		if(m_textEntryVisible)
	        		{   
	        			GluUtil.showKeyboard(true);
	        			GluCanvasOverlayGroup.instance.setViewXY(GluCanvasOverlayGroup.VIEW_DEBUG_CONSOLE, getDesiredX(), getDesiredY() - bumpUpConsole);
	        		}
	        		else
	        		{
	        			GluUtil.hideKeyboard();
	        			GluCanvasOverlayGroup.instance.setViewXY(GluCanvasOverlayGroup.VIEW_DEBUG_CONSOLE, getDesiredX(), getDesiredY());
	        		}
        		}
        	}
    	}
    	
    	public void openConsole() { }
    	
    	public boolean handleKeyEvent(android.view.KeyEvent event)
    	{
	        return false;
    	}
    	
    	private void submitCurrentEntryBuffer()
    	{
    		// An empty line does nothing at all: no echo, no command, and the buffer is not
    		// cleared.
    		int len = GluUtil.nativeCharArrayLen(m_entryBuffer);
    		if (len != 0)
    		{
		    	String userEntry = new String(m_entryBuffer, 0, len);
	            // The typed line is echoed with a "> " prefix before any reply, so replies appear
	            // under their command.
	            logConsole("> " + userEntry);
	            
	            Vector<String> args = GluUtil.simpleTokenizer(userEntry, " ");
	            
	            // A line with no words returns before clearCurrentEntry, so the buffer keeps what
	            // was typed.
	            if(args.size() == 0) { return; }
	            
	            String command = args.elementAt(0);
	            
	            // Missing arguments, bad numbers and the explicit throws below all land in the
	            // catch, which prints help for the command. For example "fps" alone fails on
	            // elementAt(1) and shows the fps usage line.
	            try
	            {
	            	if(command.equals(COMMAND_FPS))
			    	{
			    		// Only the value 1 enables the overlay; any other integer disables it.
			    		setFPSEnabled(Integer.parseInt(args.elementAt(1)) == 1);
		            	logConsole("FPS Enabled: " + m_fpsEnabled);
	            	}
			    	else if(command.equals(COMMAND_MOVE_AD))
			    	{
			    		// With no coordinates the override is released and the game positions the
			    		// banner again. With only x given, elementAt(2) throws and help is shown.
			    		if(args.size() == 1)
			    		{
	            			m_adLocationOverride = false;
	            			logConsole("Ad unlocked. Game will control x,y.");
			    		}
			    		else
			    		{
				    		int x = Integer.parseInt(args.elementAt(1));
				    		int y = Integer.parseInt(args.elementAt(2));
	            			GluCanvasOverlayGroup.instance.setViewXY(GluCanvasOverlayGroup.VIEW_BANNER_AD, x, y);
	            			// Records the override so isAdLocationOverriden reports it; the banner
	            			// stays where it was placed until setadat is sent with no arguments.
	            			m_adLocationOverride = true;
	            			logConsole("Banner moved to (" + x + "," + y + ") and locked there");
			    		}
			    	}
			    	else if(command.equals(COMMAND_THROTTLE_DELAY))
			    	{
			    		m_tickDelay = Integer.parseInt(args.elementAt(1));
			    		// Negative delays are clamped, so "delay -5" stores 0.
			    		if(m_tickDelay < 0) { m_tickDelay = 0; }
		            	logConsole("Tick Delay: " + m_tickDelay);
		            }
			    	
			    	else if(command.equals(COMMAND_PAUSE))
			    	{
		            	// Only 1 stops ticking; any other integer lets ticks run.
		            	m_tickStopped = Integer.parseInt(args.elementAt(1)) == 1;
		            	logConsole("Tick stopped: " + m_tickStopped);
		            }
			    	
			    	else if(command.equals(COMMAND_OEMPAUSE))
			    	{
			    		GameLet.instance.suspendNative();
		            	logConsole("Native paused.");
		            }
			    	else if(command.equals(COMMAND_OEMRESUME))
			    	{
			    		GameLet.instance.resumeNative();
		            	logConsole("Native resumed.");
		            }
			    	
			    	else if(command.equals(COMMAND_TOUCH_PRESS))
			    	{
			    		int x = Integer.parseInt(args.elementAt(1));
			    		int y = Integer.parseInt(args.elementAt(2));
			    		// Fake events are passed to GluView.instance.onTouchEvent, the same entry
			    		// point as real touches. Sending tp, then tm, then tr with coordinates
			    		// reproduces a drag.
			    		android.view.MotionEvent event = GluUtil.createFakeMotionEvent(android.view.MotionEvent.ACTION_DOWN, x, y);
			    		GluView.instance.onTouchEvent(event);
		            	logConsole("Touch press at " + x + "," + y);
			    	}
			    	
			    	else if(command.equals(COMMAND_TOUCH_MOVE))
			    	{
			    		int x = Integer.parseInt(args.elementAt(1));
			    		int y = Integer.parseInt(args.elementAt(2));
			    		android.view.MotionEvent event = GluUtil.createFakeMotionEvent(android.view.MotionEvent.ACTION_MOVE, x, y);
			    		GluView.instance.onTouchEvent(event);
		            	logConsole("Touch move at " + x + "," + y);
			    	}
			    	
			    	else if(command.equals(COMMAND_TOUCH_RELEASE))
			    	{
			    		int x = Integer.parseInt(args.elementAt(1));
			    		int y = Integer.parseInt(args.elementAt(2));
			    		android.view.MotionEvent event = GluUtil.createFakeMotionEvent(android.view.MotionEvent.ACTION_UP, x, y);
			    		GluView.instance.onTouchEvent(event);
		            	logConsole("Touch release at " + x + "," + y);
			    	}
			    	
			    	else if(command.equals(COMMAND_PHONE_STATS))
			    	{
			    		logConsole("{Screen dimensions: " + GluUtil.getScreenWidth() + "," + GluUtil.getScreenHeight() + "}"
			    				 + " {UDID: " + GameLet.instance.m_deviceID + "}"
			    				 + " {SDK level: " + GameLet.instance.m_platformVersionI + "}"
			    				 + " {Model: " + GameLet.instance.m_deviceModel + "}"
			    				 + " {Manufacturer: " + Build.MANUFACTURER + "}"
			    				 + " {Device: " + Build.DEVICE + "}"
			    				 + " {CPU_ABI: " + Build.CPU_ABI + "}"
			    				 + " {Locale_Country: " + GameLet.instance.m_locale + "_" + GameLet.instance.m_countryCode + "}" + " ");
			    	}
			    	
			    	else if(command.equals(COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM))
			    	{
			    		// The literal word "null" clears the queued item instead of queuing a
			    		// product named "null".
			    		TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM = args.elementAt(1).equals("null") ? null : args.elementAt(1);
			    		logConsole("Async item #1 set to " + GluUtil.safeString(TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM));
			    		logConsole("Note that once it's awarded, it will be set to null.");
			    	}

		            else if(command.equals(COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM2))
		            {
		                TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM_SECOND = args.elementAt(1).equals("null") ? null : args.elementAt(1);
		                logConsole("Async item #2 set to " + GluUtil.safeString(TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM_SECOND));
		                logConsole("Note that once it's awarded, it will be set to null.");
		            }
			    	
			    	else if(command.equals(COMMAND_TEST_IAP_RANDOM_ASYNCHRONOUS))
			    	{
			    		int count = Integer.parseInt(args.elementAt(1));
			    		// A count of zero or less throws into the catch so the usage text is
			    		// shown.
			    		if (count <= 0)
			    		{
			    			throw new Exception("GOTO LIVES!!!");
			    		}
			    		
			    		// Candidates are the values of IAP.m_realToNativeProductIdHash. Each pick
			    		// is made on its own, so both queued items can be the same product.
			    		Object[] values = IAP.m_realToNativeProductIdHash.values().toArray();
			    		TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM = (String)values[GluUtil.getRandomInt(values.length)];
			    		
			    		// A count of 1 clears the second item; any count of 2 or more queues
			    		// exactly two.
			    		if (count >= 2)
			    		{
			    			TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM_SECOND = (String)values[GluUtil.getRandomInt(values.length)];
			    		}
			    		else
			    		{
			    			TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM_SECOND = null;
			    		}
			    		
			    		logConsole("Async item #1 set to " + GluUtil.safeString(TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM));
			    		logConsole("Async item #2 set to " + GluUtil.safeString(TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM_SECOND));
			    		logConsole("Note that once it's awarded, it will be set to null.");
			    	}
			    	
			    	else if(command.equals(COMMAND_TEST_IAP_SET_RESULT))
			    	{
			    		// Stored without a range check; testIdToString is used to show what the
			    		// number means.
			    		TestIAP.CURRENT_TEST = Integer.parseInt(args.elementAt(1));
			    		logConsole("Set test to " + TestIAP.testIdToString(TestIAP.CURRENT_TEST));
			    	}
			    	
			    	else if(command.equals(COMMAND_TEST_IAP_SET_RESTORE))
			    	{
			    		TestIAP.SIMULATE_RESTORE = Integer.parseInt(args.elementAt(1)) == 1;
			    		logConsole("Set IAP restore to " + TestIAP.SIMULATE_RESTORE);
			    	}
			    	
			    	else if(command.equals(COMMAND_TEST_IAP_CONFIG))
			    	{
			    		logConsole("Async item #1 is " + GluUtil.safeString(TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM));
			    		logConsole("Async item #2 is " + GluUtil.safeString(TestIAP.TEST_ASYNCHRONOUS_IAP_ITEM_SECOND));
			    		logConsole("Current test is " + TestIAP.testIdToString(TestIAP.CURRENT_TEST));
			    		logConsole("IAP restore is set to " + TestIAP.SIMULATE_RESTORE);
			    	}
			    	
			    	else if (command.equals(COMMAND_GOOGLE_IAP_SET_RESULT))
			    	{
			    		int giapResult = Integer.parseInt(args.elementAt(1));
			    		// testGIAPResult throws for numbers outside 0 to 4, which sends control to
			    		// the catch and the help text. 0 returns null and clears the override.
			    		GOOGLE_IAP_OVERRIDE_ITEM = testGIAPResult(giapResult);
			    		
			    		if (GOOGLE_IAP_OVERRIDE_ITEM == null)
						{
							logConsole("Google IAP result cleared.");
						}
						else
						{
							logConsole("Google IAP result set to: " + GOOGLE_IAP_OVERRIDE_ITEM);
						}
			    	}
			    	
			    	else if (command.equals(COMMAND_VOIP_RECORD))
			    	{
			    		int test = Integer.parseInt(args.elementAt(1));
			    		// Options 1 to 4 and 5 act only when GluVOIP.instance is an IPVOIP; with
			    		// any other variant they do nothing and print nothing.
			    		if (test == 1)
			    		{
			    			String identifier = null;
			    			// The optional third word names the recording, so several recordings
			    			// can be kept apart.
			    			if (args.size() > 2)
			    			{
			    				identifier = args.elementAt(2);
			    			}
			    			
			    			if (GluVOIP.instance instanceof IPVOIP)
			    			{
			    				((IPVOIP)GluVOIP.instance).startStreamingVoiceToFile(identifier);
			    			}
			    		}
			    		else if (test == 2)
			    		{
			    			if (GluVOIP.instance instanceof IPVOIP)
			    			{
			    				((IPVOIP)GluVOIP.instance).stopStreamingVoiceToFile();
			    			}
			    		}
			    		else if (test == 3 || test == 5)
			    		{
			    			String identifier = null;
			    			if (args.size() > 2)
			    			{
			    				identifier = args.elementAt(2);
			    			}
			    			
			    			if (GluVOIP.instance instanceof IPVOIP)
			    			{
			    				((IPVOIP)GluVOIP.instance).streamVoiceFromFile(identifier, test == 5);
			    			}
			    		}
			    		else if (test == 4)
			    		{
			    			if (GluVOIP.instance instanceof IPVOIP)
			    			{
			    				((IPVOIP)GluVOIP.instance).stopStreamingVoiceFromFile();
			    			}
			    		}
			    		else
			    		{
			    			// The invalid option is logged and the throw makes the catch print
			    			// help for voiprec too.
			    			logConsole("Invalid option: " + test);
			    			throw new Exception("Invalid option.");
			    		}
			    	}
			    	
			    	else if (command.equals(COMMAND_VOIP_CONNECT))
			    	{
			    		String arg;
			    		
			    		// With no argument a fixed default host is used.
			    		if (args.size() > 1)
			    		{
			    			arg = args.elementAt(1);
			    		}
			    		else
			    		{
			    			arg = "mpserver.example";
			    		}
			    		
			    		// Needs the proxy variant; a fake friend with a random player number from
			    		// GluUtil.getRandomInt(0, 9999) is used as the peer.
			    		if (GluVOIP.instance instanceof GluProxyVOIP)
			    		{
			    			((GluProxyVOIP)GluVOIP.instance).connectToUser(new FriendInfo(0, "Player" + GluUtil.getRandomInt(0, 9999), "1234567890"), arg);
			    		}
			    		else
			    		{
			    			logConsole("Wrong VOIP variant for that.");
			    		}
			    	}
			    	
			    	else if (command.equals(COMMAND_VOIP_LISTEN))
			    	{
			    		// Listen and disconnect go through the base GluVOIP API, so they work with
			    		// any variant.
			    		GluVOIP.instance.listenForConnection();
			    	}
			    	
			    	else if (command.equals(COMMAND_VOIP_DISCONNECT))
			    	{
			    		GluVOIP.instance.disconnect();
			    	}
			    	
			    	else if (command.equals(COMMAND_VOIP_SEND))
			    	{
			    		int test = Integer.parseInt(args.elementAt(1));
			    		
			    		// Values other than 1, 2 and 3 are accepted without a message and do
			    		// nothing.
			    		if (test == 1)
			    		{
			    			GluVOIP.instance.startSpeech();
			    		}
			    		else if (test == 2)
			    		{
			    			GluVOIP.instance.stopSpeech();
			    		}
			    		else if (test == 3)
			    		{
			    			String identifier = null;
			    			if (args.size() > 2)
			    			{
			    				identifier = args.elementAt(2);
			    			}
			    			
			    			if (GluVOIP.instance instanceof IPVOIP)
			    			{
			    				((IPVOIP)GluVOIP.instance).streamFile(identifier);
			    			}
			    		}
			    	}
			    	
			    	else if (command.equals(COMMAND_MP))
			    	{
			    		int test = Integer.parseInt(args.elementAt(1));
			    		// 5 behaves as 1 with the Unicode test flag also set; debugging output is
			    		// forced on before connecting.
			    		if (test == 1 || test == 5)
			    		{
			    			if (test == 5)
			    			{
			    				MP.UNICODE_TEST = true;
			    			}
			    			MP.DEBUGGING = true;  // force on networking debugging
			    			MP.instance.connect();
			    		}
			    		else if (test == 2)
			    		{
			    			// Turns off both flags that 1 and 5 may have set before disconnecting.
			    			MP.DEBUGGING = false; // force off networking debugging
			    			MP.UNICODE_TEST = false;
			    			MP.instance.disconnect();
			    		}
			    		else if (test == 3)
			    		{
			    			// Debugging is forced on even if the message turns out to be empty or
			    			// unsendable.
			    			MP.DEBUGGING = true; // force on networking debugging
			    			
			    			String toSend = "";
			    			
			    			// Joins every word from the third onward with single spaces and no
			    			// trailing space. For "mp 3 hello world" the loop yields "hello" plus
			    			// a space, then "world", giving "hello world".
			    			for (int i = 2; i < args.size(); i++)
			    			{
			    				toSend = toSend + args.elementAt(i) + ((i + 1 == args.size()) ? "" : " ");
			    			}
			    			
			    			// Checks run in order: empty text, then a build without multiplayer
			    			// (DummyMP), then no connection; only when all pass is data sent.
			    			if (toSend.equals(""))
			    			{
			    				logConsole("Empty message.");
			    			}
			    			else if (MP.instance instanceof MP.DummyMP)
			    			{
			    				logConsole("Build not configured to use multiplayer.");
			    			}
			    			else if (!MP.instance.isConnected())
			    			{
			    				logConsole("MP not connected.");
			    			}
			    			else
			    			{
			    				logConsole("Sending: " + toSend);
			    				
			    				// The text is converted to bytes by GluUtil.stringToByteArray, and
			    				// the full array length is sent.
			    				byte[] toSendBA = GluUtil.stringToByteArray(toSend);
			    				
			    				MP.instance.sendData(toSendBA, toSendBA.length);
			    			}
			    		}
			    		else if (test == 4)
			    		{
			    			MP.DEBUGGING = false; // force off networking debugging
			    		}
			    	}
			    	
			    	else if (command.equals(COMMAND_PRINT_NETWORK_INFO))
			    	{
			    		GluUtil.printNetworkInterfaces(true);
			    	}
			    	
			    	else if (command.equals(COMMAND_PROGRAM))
			    	{
			    		String filename = args.elementAt(1);
			    		
			    	    File pgmFile;
			    		// Looks first at the SD card root, then in its "sd" subfolder; the second
			    		// path is used whether or not it exists, and the exists check below
			    		// decides.
			    		if ((pgmFile = new File("/sdcard/" + filename)).exists() == false)
			    		{
			    			pgmFile = new File("/sdcard/sd/" + filename);
			    		}
			    		
			    		if (pgmFile.exists())
			    		{
			    			m_program = GluUtil.getFileContentsAsVector(pgmFile);
			    			
			    			// A file with no lines leaves no program loaded rather than an empty
			    			// one. If the file is not found, any program loaded earlier stays as
			    			// it was.
			    			if (m_program == null || m_program.size() == 0)
			    			{
			    				logConsole("File is empty: " + filename);
			    				m_program = null;
			    			}
			    		}
			    		else
			    		{
			    			logConsole("File not found on SD: " + filename);
			    		}
			    	}
			    	
			    	else if (command.equals(COMMAND_PROGRAM_WAIT))
			    	{
			    		// At the console prompt wait only prints this notice.
			    		logConsole("wait can only be used in programs.");
			    	}
			    	
			    	else if (command.equals(COMMAND_HELP))
			    	{
			    		if (args.size() == 1)
			    		{
			    			printHelp();
			    		}
			    		else
			    		{
			    			printHelp(args.elementAt(1));
			    		}
			    	}
	            }
	            catch(Exception e) /* arrayoutofbounds if no arguments */
	            {
	            	// Help is printed for the command that failed, which for an unknown word gives
	            	// "No help available".
	            	printHelp(command);
	            }

		    	// Reached after both success and the catch, so any handled line clears the input.
		    	clearCurrentEntry();
    		}
    	}
    	
    	private void printHelp() { printHelp(null); }
    	
    	private void printHelp(String cmd)
    	{
    		if (cmd == null)
    		{
    			// Prints the list of recognized commands in one line, followed by a hint on topic
    			// help.
    			logConsole("Welcome. Valid commands: " + COMMAND_FPS + ", " + COMMAND_MOVE_AD + ", " + COMMAND_THROTTLE_DELAY + ", " + COMMAND_PAUSE + ", " + COMMAND_OEMPAUSE + ", " + COMMAND_OEMRESUME + ", " + COMMAND_TOUCH_PRESS + ", " + COMMAND_TOUCH_MOVE + ", " + COMMAND_TOUCH_RELEASE + ", " + COMMAND_PHONE_STATS + ", " + COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM + ", " + COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM2 + ", " + COMMAND_TEST_IAP_SET_RESULT + ", " + COMMAND_TEST_IAP_SET_RESTORE + ", " + COMMAND_TEST_IAP_RANDOM_ASYNCHRONOUS + ", " + COMMAND_TEST_IAP_CONFIG + ", " + COMMAND_GOOGLE_IAP_SET_RESULT + ", " + COMMAND_VOIP_RECORD + ", " + COMMAND_VOIP_CONNECT + ", " + COMMAND_VOIP_DISCONNECT + ", " + COMMAND_VOIP_LISTEN + ", " + COMMAND_VOIP_SEND + ", " + COMMAND_MP + ", " + COMMAND_PRINT_NETWORK_INFO + ", " + COMMAND_PROGRAM + ", " + COMMAND_PROGRAM_WAIT);
    			logConsole("Type " + COMMAND_HELP + " [command] for more info.");
    		}
    		else if (cmd.equals(COMMAND_HELP))
    		{
    			logConsole(COMMAND_HELP + " [topic]: Get information on a topic, like you just did...");
    		}
    		else if (cmd.equals(COMMAND_FPS))
    		{
    			logConsole(COMMAND_FPS + " [0/1]: Hide/show FPS overlay");
    		}
    		else if (cmd.equals(COMMAND_MOVE_AD))
    		{
    			logConsole(COMMAND_MOVE_AD + " [x] [y]: Move ad to (x,y) and locks it there. If x,y not included as parameters, the game code will regain control of this.");
    		}
    		else if (cmd.equals(COMMAND_THROTTLE_DELAY))
    		{
    			logConsole(COMMAND_THROTTLE_DELAY + " [ms]: Adds a delay of [ms] to every tick.");
    		}
    		else if (cmd.equals(COMMAND_PAUSE))
    		{
    			logConsole(COMMAND_PAUSE + " [0/1]: If set to 1, will stop all ticks to the game. Warning: May cause lock-up.");
    		}
    		else if (cmd.equals(COMMAND_OEMPAUSE))
    		{
    			logConsole(COMMAND_OEMPAUSE + ": Sends an OEM pause event to the game.");
    		}
    		else if (cmd.equals(COMMAND_OEMRESUME))
    		{
    			logConsole(COMMAND_OEMRESUME + ": Sends an OEM resume event to the game.");
    		}
    		else if (cmd.equals(COMMAND_GLOBALNAV))
    		{
    			logConsole(COMMAND_GLOBALNAV + ": Opens a vanilla GlobalNav screen, defaulting to the About screen tab with fake about text. Warning: Closing this screen can mess around with game logic, as the callback still gets called.");    		
    		}
    		else if (cmd.equals(COMMAND_PHONE_STATS))
    		{
    			logConsole(COMMAND_PHONE_STATS + ": Prints some useful stats about the phone.");
    		}
    		else if (cmd.equals(COMMAND_TOUCH_PRESS))
    		{
    			logConsole(COMMAND_TOUCH_PRESS + " [x] [y]: Sends a touch pressed event to the game. Warning: If the game is scaled, so too will this touch event.");
    		}
    		else if (cmd.equals(COMMAND_TOUCH_MOVE))
    		{
    			logConsole(COMMAND_TOUCH_MOVE + " [x] [y]: Sends a touch moved event to the game. Warning: If the game is scaled, so too will this touch event.");
    		}
    		else if (cmd.equals(COMMAND_TOUCH_RELEASE))
    		{
    			logConsole(COMMAND_TOUCH_RELEASE + " [x] [y]: Sends a touch released event to the game. Warning: If the game is scaled, so too will this touch event.");
    		}
    		else if (cmd.equals(COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM))
        	{
                logConsole(COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM + " [appleProductID]: Queue an asynchronous item with the supplied product ID. You must be using test IAP.");
        	}
    		else if (cmd.equals(COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM2))
    		{
    		    logConsole(COMMAND_TEST_IAP_ASYNCHRONOUS_ITEM2 + " [appleProductID]: Queue an second asynchronous item with the supplied product ID. This will allow testing an edge case where multiple IAP items are awarded simultaneously. You must be using test IAP and have the first configured.");
    		}
    		else if (cmd.equals(COMMAND_TEST_IAP_SET_RESULT))
    		{
                // Numbers are listed in the order used by TestIAP.CURRENT_TEST; the same number is
                // shown again by iapcfg through testIdToString.
                logConsole(COMMAND_TEST_IAP_SET_RESULT + " [int]: Rig the result of the next IAP purchase. Values:\n" +
                		"1=success " +
                		"2=netrefused " +
                		"3=timeout " +
                		"4=noconnection " +
                		"5=failimmediate " +
                		"6=notinregion " +
                		"7=usercancel");
    		}
    		else if (cmd.equals(COMMAND_TEST_IAP_SET_RESTORE))
    		{
    			logConsole(COMMAND_TEST_IAP_SET_RESTORE + " [0/1]: Turns off/on simulation of a currently existing non-consumable IAP item being restored. Only works if your app calls querySingleProduct()");
    		}
    		else if (cmd.equals(COMMAND_TEST_IAP_RANDOM_ASYNCHRONOUS))
    		{
    			logConsole(COMMAND_TEST_IAP_RANDOM_ASYNCHRONOUS + " [1/2]: Queues one or two random asynchronous IAP items, since queueing a specific one takes forever to type.");
    		}
    		else if (cmd.equals(COMMAND_TEST_IAP_CONFIG))
    		{
    			logConsole(COMMAND_TEST_IAP_CONFIG + ": Print current test IAP configuration.");
    		}
    		else if (cmd.equals(COMMAND_GOOGLE_IAP_SET_RESULT))
    		{
    			logConsole(COMMAND_GOOGLE_IAP_SET_RESULT + " [int]: Rig result of next Google IAP purchase. 0=clear 1=success 2=failure 3=refunded 4=unavailable");
    		}
    		else if (cmd.equals(COMMAND_VOIP_RECORD))
    		{
    			logConsole(COMMAND_VOIP_RECORD + " [1-5] [id]: 1=start recording, 2=stop recording, 3=playback, 4=stop playback, 5=string test\nid is optional, allows for multiple recordings to be saved to the SD card.");
    		}
    		else if (cmd.equals(COMMAND_VOIP_SEND))
    		{
    			logConsole(COMMAND_VOIP_SEND + " [1-3] [id]: 1=live stream to other user, 2=stop live stream, 3=stream file\nid is optional, allows for multiple recordings to be saved to the SD card.");
    		}
    		else if (cmd.equals(COMMAND_MP))
    		{
    			logConsole(COMMAND_MP + " [1-5] [data]: 1=connect, 2=disconnect, 3=send data, 4=stop debugging, 5=connect w/ unicode errors/warnings");
    		}
    		else if (cmd.equals(COMMAND_VOIP_CONNECT))
    		{
    			logConsole(COMMAND_VOIP_CONNECT + " [ipAddress]: Connect to a user via IP address. If no IP address provided, connect to: " + "mpserver.example");
    		}
    		else if (cmd.equals(COMMAND_VOIP_LISTEN))
    		{
    			logConsole(COMMAND_VOIP_LISTEN + ": Listen on VOIP socket test port.");
    		}
    		else if (cmd.equals(COMMAND_VOIP_DISCONNECT))
    		{
    			logConsole(COMMAND_VOIP_DISCONNECT + ": Disconnect from any P2P.");
    		}
    		else if (cmd.equals(COMMAND_PRINT_NETWORK_INFO))
    		{
    			logConsole(COMMAND_PRINT_NETWORK_INFO + ": Print network info.");
    		}
    		else if (cmd.equals(COMMAND_PROGRAM))
    		{
    			logConsole(COMMAND_PROGRAM + " [filename]: Run a script, which is just a simple sequential list of commands in a file. Filename is relative to your SD card root.\nExample: run touchseq");
    		}
    		else if (cmd.equals(COMMAND_PROGRAM_WAIT))
    		{
    			logConsole(COMMAND_PROGRAM_WAIT + " [int]: Only works in programs. Wait for n ticks.");
    		}
    		else
    		{
    			// Reached for any word that has no help entry, including commands that do not
    			// exist.
    			logConsole("No help available for \"" + cmd + "\"");
    		}
    	}
    	
	    private void clearCurrentEntry()
    	{
    		// Zeroing the whole buffer makes nativeCharArrayLen report 0 for the next entry.
    		GluUtil.zero(m_entryBuffer);
    	}
	    
	    private void drawTextNice(Canvas canvas, String text, int x, int y)
	    {
	    	// The shadow is drawn first, one pixel right and down, so the white text drawn second
	    	// lands on top. Reversing the order would cover the text with its shadow. The paint is
	    	// left set to BASE_COLOR.
	    	m_textPaint.setColor(BASE_COLOR_SHADOW);
        	canvas.drawText(text, x + 1, y + 1, m_textPaint);
        	m_textPaint.setColor(BASE_COLOR);
        	canvas.drawText(text, x, y, m_textPaint);
	    }
    	    	
    	public void onDraw(Canvas canvas) { }
    	
    	public void logFPS(long logNumber) { }
    	
    	/**
    	 * Synchronized on the console so lines added from more than one thread do not interleave
    	 * changes to the two buffers. Nothing is stored while GameLet.instance is null.
    	 */
    	public synchronized void logConsole(String text)
    	{
	    	if(GameLet.instance != null)
	    	{
	    		m_logBuffer.addElement(text);
	    		// Keeps at most MAX_LOG_HISTORY lines by dropping the oldest; the 31st line pushes
	    		// out the first.
	    		if(m_logBuffer.size() > MAX_LOG_HISTORY)
	    		{
	    			m_logBuffer.removeElementAt(0);
	    		}
	    		// The wrapped buffer is rebuilt from all stored lines each time, so a change of
	    		// width or paint takes effect on the next logged line.
	    		m_wrappedLogBuffer.removeAllElements();
	    		getTextWidth();
	    		for(int i = 0; i < m_logBuffer.size(); ++i)
	    		{
		    		// Each line is wrapped to getTextWidth using m_textPaint measurements and
		    		// appended in order to m_wrappedLogBuffer.
		    		GluUtil.wrapText(m_logBuffer.elementAt(i), getTextWidth(), m_textPaint, 99999999, m_wrappedLogBuffer);
	    		}
	    	}
    	}
    	
    	private int getTextWidth()
    	{
    		// Two pixels narrower than the view, leaving a one-pixel margin on each side.
    		return getDesiredWidth() - 2;
    	}

    	/**
    	 * Console size and place come from the screen with integer division. On a 480x800 screen:
    	 * width 320, height 533, x = (480 - 320) * 2 / 3 = 106, y = (800 - 533) / 3 = 89, so the
    	 * console sits two-thirds of the free width across and one-third of the free height down.
    	 */
    	public static int getDesiredHeight() { return (GluUtil.getScreenHeight() * 2) / 3; }
    	
    	public static int getDesiredWidth() { return (GluUtil.getScreenWidth() * 2) / 3; }
    	
    	public static int getDesiredX() { return (((GluUtil.getScreenWidth() - getDesiredWidth())) * 2) / 3; }    
    	public static int getDesiredY() { return ((GluUtil.getScreenHeight() - getDesiredHeight())) / 3; }
    	
    	
    	/**
    	 * Maps 0 to 4 onto the test product identifiers, with 0 meaning clear. Choices 3 and 4 log
    	 * a warning first but still return the item. Any other number throws a plain Exception,
    	 * which submitCurrentEntryBuffer turns into help output.
    	 */
    	private String testGIAPResult(int giapResult) throws Exception
    	{
    		String s;
    		if (giapResult == 0) s = null;
    		else if (giapResult == 1) s = GIAP_ITEM_SUCCESS;
    		else if (giapResult == 2) s = GIAP_ITEM_FAILURE;
    		else if (giapResult == 3)
    		{
    			logConsole("Testing " + GIAP_ITEM_REFUNDED + " is not recommended as refund is not supported.");
    			s = GIAP_ITEM_REFUNDED;
    		}
    		else if (giapResult == 4)
    		{
    			logConsole("Testing " + GIAP_ITEM_UNAVAILABLE + " is not necessary as a build must always ship with all items valid.");
    			s = GIAP_ITEM_UNAVAILABLE;
    		}
    		else
    		{
    			throw new Exception();
    		}
    		
    		return s;
    	}
    	
	}
    
    public static class Watermark extends View
	{
    	/**
    	 * Color constants carry a zero alpha byte, and BASE_ALPHA holds 0xc0 as a separate value.
    	 * m_lastTickTime starts at Long.MAX_VALUE and m_fadeTimer at FADE_TIMER.
    	 */
    	private final int FADE_TIMER = 10000;    	
    	private final int BASE_COLOR = 0x00ffffff;
    	private final int BASE_COLOR_SHADOW = 0x00000000;
    	private final int BASE_ALPHA = 0xc0;
    	private long m_lastTickTime = Long.MAX_VALUE;
    	private int m_fadeTimer = FADE_TIMER;
    	private Paint m_textPaint = null;
    	private String m_forTheLoveOfGodDontReleaseThisBuildText = "DEV BUILD Not for sale or distribution";
    	
    	public Watermark(Context context)
    	{
    		super(context);
			setId(GluUtil.GLU_VIEW_ID_GCOG_DEBUG_WATERMARK);
    	}
    	
    	public void onDraw(Canvas canvas) { }
    	
    	/**
    	 * Height is GluUtil.scaleRelativeToG1(32) plus 2 pixels; the view spans the full screen
    	 * width from x = 0.
    	 */
    	public static int getDesiredHeight() { return GluUtil.scaleRelativeToG1(32) + 2; }
        public static int getDesiredWidth() { return GluUtil.getScreenWidth(); }
        public static int getDesiredX() { return 0; }
        /**
         * On an 800-pixel-high screen this gives 800 - 100 = 700.
         */
        public static int getDesiredY() { return GluUtil.getScreenHeight() - (GluUtil.getScreenHeight() >> 3); } // 7/8 of the way down.
    }
    
    private static void loadFile()
    {
    	// Flags and message are reset so each call judges only the file as it is now.
    	sm_fileInvalid = false;
    	sm_appMustClose = false;
    	sm_debugPopupMessage = null;
    	
    	int expected = getDebugKey();
    	
    	File f = new File(GluUtil.getSecureSaveDirectory() + DEBUG_INTEGRITY_FILE);
    	
    	// A missing file is not treated as invalid; a fresh key is simply written.
    	if(!f.exists())
    	{
    		saveFile();
    	}
    	else
    	{	    	
    		FileInputStream fis = null;
    		try
    		{
    			fis = new FileInputStream(f);
    			// A read error or a short file throws into the catch and counts as invalid, the
    			// same as a key mismatch.
    			int actual = GluUtil.readInt(fis);
    			fis.close();
    			sm_fileInvalid = expected != actual;
    		}
    		catch(Exception e)
    		{
    			log("Content of file is wrong. Counting file invalid.");
    			sm_fileInvalid = true;
    			try { if (fis != null) fis.close(); } catch(Exception e2) { }
    		}
    		if(sm_fileInvalid) { }
    		// sm_appMustClose is set to false here, so the file is always rewritten with the
    		// current key and the next run compares against it.
    		sm_appMustClose = false;
    		if(!sm_appMustClose) { saveFile(); }		
    	}
    }
    
    private static void saveFile()
    {
    	int expected = getDebugKey();
    	File f = new File(GluUtil.getSecureSaveDirectory() + DEBUG_INTEGRITY_FILE);
    	FileOutputStream fos = null;
    	try
    	{
            fos = new FileOutputStream(f);
            // Writes the single key integer returned by getDebugKey through GluUtil.writeInt, the
            // format loadFile reads back with GluUtil.readInt.
            GluUtil.writeInt(fos, expected);
            fos.close();
    	}
    	catch(Exception e)
    	{
    		log("Couldn't write file...");
    		try { if (fos != null) fos.close(); } catch(Exception e2) { }
    		// A file left half-written is deleted, so the next loadFile finds it missing and
    		// rewrites it instead of counting it invalid.
    		if(f.exists()) { f.delete(); }
    	}
    }
    
    private static int getDebugKey()
    {
    	// devDie only logs an error and returns, so execution goes on to the next line.
    	if(GameLet.instance.m_packageID == null) { Debug.devDie("Critical file saved or loaded with key null."); }
    	char[] keyCA = GameLet.instance.m_packageID.toCharArray();
    	int sum = 0;
    	for(int i = 0; i < keyCA.length; ++i)
    	{
    		// Each character is shifted left by its index modulo 24 and summed, so the shift
    		// pattern restarts every 24 characters. For "ab": 97 << 0 plus 98 << 1 gives 97 + 196
    		// = 293. Large sums wrap in int arithmetic.
    		sum += keyCA[i] << (i % 24);
    	}
    	return sum;
    }
    
    protected static void verifyIntegrity()
    {
    	// Because loadFile returns with sm_appMustClose false, an invalid file leads to the second
    	// branch: both save directories are wiped and the matching message is set.
    	loadFile();
    	if(sm_fileInvalid)
    	{
    		if(sm_appMustClose)
    		{
    			sm_debugPopupMessage = String.format(GluUtil.getString(R.string.DEBUG_FROM_RELEASE_TO_DEBUG), GameLet.instance.m_fullVersion);
    		}
    		else 
    		{
    			GluUtil.rmrf(new File(GluUtil.getSecureSaveDirectory()));
        		GluUtil.rmrf(new File(GluUtil.getLocalSaveDirectory()));
        		sm_debugPopupMessage = GluUtil.getString(R.string.DEBUG_FROM_DEBUG_TO_RELEASE);
        	}
    	}
    }
    
    protected static void displayIntegrityModal()
    {
    	if(sm_debugPopupMessage != null)
    	{
    		// The button reads Exit or OK depending on sm_appMustClose. The callback is found by
    		// the strings "Debug" and "iCallback", so renaming this class or method, or changing
    		// iCallback's signature, breaks the lookup.
    		GluUtil.openModalDialog(GluUtil.getString(R.string.app_name), sm_debugPopupMessage, GluUtil.getString(sm_appMustClose ? R.string.IDS_EXIT : R.string.IDS_OK), GluUtil.getMethod("Debug", "iCallback"));
    	}
    }
    
    public static void iCallback(int actionId)
    {
    	// The app is closed only when sm_appMustClose is set; otherwise dismissing the dialog
    	// changes nothing.
    	if(sm_appMustClose) { GameLet.instance.finishApp(); }
    }
    
    /**
     * devDie logs at error level and lets the caller continue; relDie throws a RuntimeException,
     * which stops the caller unless something catches it.
     */
    public static void devDie(String message) { Log.e("GluGame", "SERIOUS ISSUE: " + message); }
    public static void relDie(String message) { throw new RuntimeException("Post-sterilization FAILURE: " + message); }
    
    public static void printStatFs(String tag, StatFs stats) { }
}
