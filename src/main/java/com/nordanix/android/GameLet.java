/*
 * Runs the game as one Android activity that probes the device, picks a native build variant and
 * resource set, loads the native game library and mirrors the activity lifecycle to it. Startup
 * runs in stages: onCreate gathers device data and sets up subsystems, then shows a throwaway GL
 * view. That view's renderer reads the GL extensions, calls setBuildVariant and posts a message.
 * On the UI thread, that message runs loadResourceMenu, which resolves the library path, links JNI
 * and shows the resource download view; a later start-game message builds the game layout. Code on
 * other threads, such as the GL renderer, reaches views and dialogs by posting messages to
 * m_viewManipulationHandler. Pause, resume and destroy reach native through suspendNative,
 * resumeNative and the destroy flags tested by nativeNotReady, and destroySingletons resets the
 * app-wide static instances.
 */
package com.nordanix.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameLet extends Activity implements SensorEventListener,
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	public static final String BACKUP_NOTIFY_FILENAME = "backupnotify.dat";
	public static final String DOWNLOAD_STATUS_FILENAME = "dlstatus.dat";
	public static final String NATIVE_EVENTS_FILENAME = "events.dat";
	public static final String NATIVE_EVENTS_TEST_FILENAME = "events-test.dat";
	public static final String NATIVE_EVENTS_TEST_FILENAME2 = "events_test.dat";
	public static final String NATIVE_PROPERTIES_FILENAME = "properties.dat";
	public static final String TEMP_FILENAME = "gunbros_temp";

	public static final int GL_DEPTH_SIZE = 16;
	public static final int GL_STENCIL_SIZE = 0;

	// Keys into the native properties file
	public static final String KEY_FORCED_UPGRADE_URL = "Glu-Forced-Upgrade-URL";
	public static final String KEY_HEIGHT_OFFSET = "Glu-Bot-Offset";
	public static final String KEY_IAP_TYPE = "Glu-IAP-Type";
	public static final String KEY_MARKET_TYPE = "Glu-Market-Type";
	public static final String KEY_MORE_GAMES_URL = "Glu-Upsell-URL";
	public static final String KEY_NO_IAP = "Glu-No-IAP";
	public static final String KEY_PUSH_OVERRIDE_KEY = "Glu-Push-Key";
	public static final String KEY_RES_FILE_URL = "Glu-Res-File-URL";
	public static final String KEY_TAPJOY_OVERRIDE_KEY = "Glu-Tapjoy-Key";
	public static final String KEY_UPGRADE_URL = "Glu-Demo-URL";

	public static String LIBRARY = "libgamelib.so";

	public static String RESOURCE_FILENAME = "warriors.big";

	// Resource filenames indexed by build variant: 0-3 are HVGA, WVGA, DVGA and QXGA,
	//	+4 for ATITC, +8 for DXTC and +12 for PVRTC. Unused entries stay null.
	public static final String[] RESOURCE_FILENAME_ARRAY =
		{
			null, // HVGA
			null, // WVGA
			null, // DVGA
			null, // QVGA
			null, // HVGA / ATITC
			null, // WVGA / ATITC
			null, // DVGA / ATITC
			null, // QVGA / ATITC
			null, // HVGA / DXTC
			null, // WVGA / DXTC
			null, // DVGA / DXTC
			null, // QVGA / DXTC
      null, // HVGA / PVRTC
      null, // WVGA / PVRTC
      null, // DVGA / PVRTC
      null, // QVGA / PVRTC
		};
	/**
	 * Default resource key, checksum and size; setLibraryAndChecksum replaces them with the
	 * extended-library entries, and setBuildVariant replaces them with per-variant entries when
	 * those tables exist.
	 */
	public static String RES_FILE_URL_KEY_TO_USE = KEY_RES_FILE_URL;
	public static long RES_FILE_CHECKSUM_TO_USE = 197525568L;
	public static long RES_FILE_SIZE_TO_USE = 84418L;
	public static final int SPECIAL_RES_INDEX_HVGA = 0;
	public static final int SPECIAL_RES_INDEX_WVGA = 1;
	public static final int SPECIAL_RES_INDEX_DVGA = 2;
	public static final int SPECIAL_RES_INDEX_QXGA = 3;
	public static final int SPECIAL_RES_INDEX_HVGA_ATITC = 4;
	public static final int SPECIAL_RES_INDEX_WVGA_ATITC = 5;
	public static final int SPECIAL_RES_INDEX_DVGA_ATITC = 6;
	public static final int SPECIAL_RES_INDEX_QXGA_ATITC = 7;
	public static final int SPECIAL_RES_INDEX_HVGA_DXTC = 8;
	public static final int SPECIAL_RES_INDEX_WVGA_DXTC = 9;
	public static final int SPECIAL_RES_INDEX_DVGA_DXTC = 10;
	public static final int SPECIAL_RES_INDEX_QXGA_DXTC = 11;
	public static final int SPECIAL_RES_INDEX_HVGA_PVRTC = 12;
	public static final int SPECIAL_RES_INDEX_WVGA_PVRTC = 13;
	public static final int SPECIAL_RES_INDEX_DVGA_PVRTC = 14;
	public static final int SPECIAL_RES_INDEX_QXGA_PVRTC = 15;
	/**
	 * Four screen sizes times four texture choices (none, ATITC, DXTC, PVRTC) gives the sixteen
	 * slots of the tables indexed by m_buildVariant.
	 */
	public static final int NUM_SPECIAL_RES_INDEX = 16;

	// Indexes into GenSettings.LIBRARY_ARRAY
	public static final int EXTENDED_LIBRARY_ATITC_INDEX = 0;
	public static final int EXTENDED_LIBRARY_LOWEND_INDEX = 1;

	public static String[] SPECIAL_RES_FILENAME_ARRAY = null;
	public static int[] SPECIAL_RES_FILESIZE_ARRAY = null;

	/**
	 * A smaller screen dimension above this counts as DVGA in setBuildVariant and as a tablet in
	 * LaunchGGN.
	 */
	public static final int MAX_SMALL_DIMENSION_FOR_WVGA = 600;

	// URL key for the special resource file of this build variant.
	public static String KEY_SPECIAL_FILE_URL = null;

	/**
	 * Set in onCreate and cleared at the end of destroySingletons; most code in this class reaches
	 * the activity through it rather than through this.
	 */
	public static GameLet instance = null;

	public static boolean m_openFeintInitialized = false;

	/**
	 * Read by destroySingletons on the next onCreate to decide whether a leftover GL thread must
	 * be killed.
	 */
	public static boolean sm_lastRunDidNotDestroy = false;

	static
	{
		// Runs when the class loads, so the JNI bridge library is present before any GluJNI call
		// made from onCreate onwards.
		System.loadLibrary("glujni");
	}

	public ResDownloadViewGroup initialMenuView = null;
	public boolean m_JNIinit = false;
	public boolean m_destroyQueued = false;
	public boolean destroyedFromAndroid = false;
	public boolean destroyedFromNative = false;
	public boolean m_nativeSuspended = false;
	public boolean m_appPaused = false;

	public DummyGLView dummyView = null;


	public boolean m_supportsATITCCompression = false;
	public boolean m_supportsDXTCCompression = false;
	public boolean m_supportsPVRTCCompression = false;

  // Set when a low-end library exists and the smaller screen dimension is at most 320.
	public boolean m_lowEndBuild = false;

	/**
	 * Stays -1 until the dummy GL view's renderer calls setBuildVariant; loadResourceMenu passes
	 * the final value to native.
	 */
	public int m_buildVariant = -1;

	public CaseInsensitiveHash<String, String> m_nativeProperties = null;

	public PowerManager.WakeLock m_wakeLock = null;
	public boolean m_userWantsWakeLock = DEFAULT_USER_WAKE_LOCK_SETTING;
	public int m_screenWidth = 1;
	public int m_screenHeight = 1;
	/**
	 * Minimum gap in milliseconds between closing one modal dialog and opening the next.
	 */
	public static final int DIALOG_LIMIT_TIMER = 1000;

	// Modal dialog state
	public Hashtable<Integer, Drawable> m_imageStore =
		new Hashtable<Integer, Drawable>();
	public AlertDialog m_modalDialog = null;
	public String m_modalDialogTitle = null;
	public String m_modalDialogText = null;
	public String m_buttonOneText = null;
	public String m_buttonTwoText = null;
	public Method m_dialogCallback = null;
	/**
	 * Overwritten with the current time in onCreate, so the first dialog after launch is also
	 * subject to the one-second gap.
	 */
	public long m_lastDialogCloseAt = -9223372036854775807L;

	// Device capabilities passed on to native
	public boolean m_accelerometerSupported = true;
	public boolean m_gyroscopeSupported = true;
	public boolean m_multiTouchSupported = false;
	public boolean m_keyboardSupported = false;

	/**
	 * Starts true, so no wake lock is taken until the game calls gameEnabledWakeLock.
	 */
	public boolean m_wakeLockDisabledByGame = true;
	public boolean m_gameIsFlipped = false;
	public boolean m_dmaVideoPending = false;
	public boolean m_isInGame = false;
	public boolean m_gnsIsOpen = false;
	public boolean m_needToSystemExitOnDestroy = false;

	public String m_locale = null;
	public String m_language = null;
	public String m_countryCode = null;
	public String m_deviceID = null;
	public String m_serial = null;

	// string format, as seen in app manager
	public String m_fullVersion = null;
	public String m_versionMajor = null;
	public String m_versionMinor = null;
	public String m_versionMicro = null;

	public String m_platformVersion = null;
	public String m_platformVersionNice = null;
	public String m_timezone = null;
	public String m_deviceModel = null;
	public String m_packageID = null;

	// Build.VERSION.SDK_INT
	public int m_platformVersionI = 0;

	public GluFrameLayout gameViewParent = null;

	public String m_facebookParam = null;

	public static final boolean NO_PRIMARY_RESOURCE = true;
	public static final boolean NO_SD_BACKUP = true;
	public static final int DISPLAY_LIST_OPTION_NONE = 0;
	public static final int DISPLAY_LIST_OPTION_TYPICAL = 1;
	public static final int DISPLAY_LIST_OPTION_DROID = 2;
	public static final boolean QUIT_WHEN_TEXTURES_LOST = true;
	public static final boolean USE_ACCELEROMETER = false;
	public static final boolean USE_GYROSCOPE = false;
	public static final boolean TABLET_BUILD_SCALES_NATURALLY = true;
	public static final boolean WVGA_BUILD_SCALES_NATURALLY = true;
	public static final boolean INTERNAL_WEB_VIEW_DRAW_ON_TOP = false;
	public static final boolean OVERRIDE_OEM_VOLUME_KEYS = false;
	public static final boolean AUTOROTATE_TO_MATCH_USER_ORIENTATION = false;
	public static final boolean ONLY_PROCESS_MENU_AND_BACK_KEYS = false;
	public static final boolean DEFAULT_USER_WAKE_LOCK_SETTING = true;
	public static final boolean HONEYCOMB_IS_FULL_SCREEN = false;
	public static final boolean GLOBALNAV_USE_MARKET_LINK = true;
	public static final boolean VARIABLE_SECONDARY_RESOURCE_SIZES = false;
	public static final int ORIENTATION_SWITCH_THRESHOLD = 3000;

	private static final String LIVE_GGN_URL = "http://m.studio.example/android/";
	private static final String STAGE_GGN_URL = "http://stage.studio.example/android/";
	private static final String GGN_GAME_CODE = "warriors";

	public static final String SDCARD_BACKUP_LOCATION = "/sdcard/glu/warriors";

	/**
	 * Must run after the compression flags and m_lowEndBuild are known, because those pick the
	 * library entry. ATITC wins over the low-end build. A chosen index i replaces the library
	 * name, checksum and size with entry i, and gives the URL key a "-i" suffix. For example,
	 * ATITC gives index 0 and a "-0" suffix. Without an extended table, the default library name
	 * is kept.
	 */
	public static final void setLibraryAndChecksum()
	{
		if (GenSettings.LIBRARY_ARRAY != null)
		{
			int specialIndex = -1;

			if (instance.m_supportsATITCCompression && (GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_ATITC_INDEX))
			{
					Debug.log("Loading library: ATITC supported.");
					specialIndex = EXTENDED_LIBRARY_ATITC_INDEX;
			}
			else if (instance.m_lowEndBuild && (GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_LOWEND_INDEX))
			{
					Debug.log("Loading library: HVGA");
					specialIndex = EXTENDED_LIBRARY_LOWEND_INDEX;
			}
			else
			{
				Debug.log("Loading default library.");
			}
			if (specialIndex != -1)
			{
				LIBRARY = new String(GenSettings.LIBRARY_ARRAY[specialIndex]);
				RES_FILE_URL_KEY_TO_USE += "-" + specialIndex;
				RES_FILE_CHECKSUM_TO_USE = GenSettings.CHECKSUM_ARRAY[specialIndex];
				RES_FILE_SIZE_TO_USE = GenSettings.FILE_LENGTH_ARRAY[specialIndex];
			}
		}
		// Builds the absolute library path from the app's cache directory path, with "/cache"
		// swapped for "/lib", followed by the file name after the last '/' of LIBRARY.
		LIBRARY = GluUtil.replaceAllNotRegex(
			GluUtil.filePathWithEnder(instance.getCacheDir().getAbsolutePath()), "/cache", "/lib") + LIBRARY.substring(LIBRARY.lastIndexOf('/') + 1);
	}

	/**
	 * The result is true only when the extended-library table has a low-end entry at index 1 and
	 * the smaller screen side is at most 320, e.g. 320x480 gives true and 480x800 gives false.
	 */
	public void determineLowEndBuild()
	{
		if (GenSettings.LIBRARY_ARRAY == null)
		{
			m_lowEndBuild = false;
		}
		else if (GenSettings.LIBRARY_ARRAY.length > EXTENDED_LIBRARY_LOWEND_INDEX)
		{
			m_lowEndBuild =
				(java.lang.Math.min(GluUtil.getScreenWidth(),
					GluUtil.getScreenHeight()) <= 320);
		}
		else
		{
			m_lowEndBuild = false;
		}
	}

	/**
	 * Strips the texture offset: variant 13 (WVGA with PVRTC) gives 13 % 4 = 1, the WVGA base.
	 */
	public int getBaseBuildVariant()
	{
		return m_buildVariant % 4;
	}

	/**
	 * Must run after the GL extension probe, since it reads the three compression flags. For
	 * example, a smaller side of 480 is above 320 and not above 600, so it gives 1 unless it
	 * reaches the QXGA minimum. With ATITC, slot 5 is tried next and kept only if
	 * NATIVE_BUILD_VARIANTS[5] is at least 4. The last step replaces the index with the table's
	 * value, so m_buildVariant ends as the variant that was actually built.
	 */
	public void setBuildVariant()
	{
		int smallerDimension =
			java.lang.Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
		if (smallerDimension >= GluUtil.MINIMUM_REASONABLE_QXGA_DIMENSION)
		{
			m_buildVariant = 3;
		}
		else if (smallerDimension > MAX_SMALL_DIMENSION_FOR_WVGA)
		{
			m_buildVariant = 2;
		}
		else if (smallerDimension > 320)
		{
			m_buildVariant = 1;
		}
		else
		{
			m_buildVariant = 0;
		}

		// Step down when no native build exists for the larger screen sizes.
		if (GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] == 0 && m_buildVariant == 3)
		{
			m_buildVariant = 2;
		}
		if (GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] == 0 && m_buildVariant == 2)
		{
			m_buildVariant = 1;
		}

		// A device-specific downgrade overrides the size-based choice: HVGA forces 0, otherwise
		// WVGA forces 1, before any texture offset is added.
		boolean downgraded = Device.downgradeToHVGA();

		if (!downgraded)
		{
			downgraded = Device.downgradeToWVGA();
			if (downgraded)
			{
				m_buildVariant = 1;
			}
		}
		else
		{
			m_buildVariant = 0;
		}

		boolean compressionTextureSet = false;
		// Prefer ATITC, then DXTC, then PVRTC, whichever the device supports and has a build.
		if (m_supportsATITCCompression)
		{
			m_buildVariant += 4;
			// An entry below the offset means this texture slot maps to an uncompressed build, so
			// the offset is backed out and the next format is tried.
			if (GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 4)
			{
				m_buildVariant -= 4;
			}
			else
			{
				compressionTextureSet = true;
			}
		}

		if (!compressionTextureSet && m_supportsDXTCCompression)
		{
			m_buildVariant += 8;
			if (GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 8)
			{
				m_buildVariant -= 8;
			}
			else
			{
				compressionTextureSet = true;
			}
		}

		if (!compressionTextureSet && m_supportsPVRTCCompression)
		{
			m_buildVariant += 12;
			if (GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 12)
			{
				m_buildVariant -= 12;
			}
		}

		// From here on m_buildVariant indexes the per-variant tables, so every table must have an
		// entry for each value NATIVE_BUILD_VARIANTS can hold.
		m_buildVariant = GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant];
    
    if (GenSettings.SPECIAL_PRIMARY_CHECKSUMS != null)
    {
      RESOURCE_FILENAME = RESOURCE_FILENAME_ARRAY[m_buildVariant];
      RES_FILE_CHECKSUM_TO_USE = GenSettings.SPECIAL_PRIMARY_CHECKSUMS[m_buildVariant];
      RES_FILE_SIZE_TO_USE = GenSettings.SPECIAL_PRIMARY_LENGTHS[m_buildVariant];
      RES_FILE_URL_KEY_TO_USE = GenSettings.SPECIAL_PRIMARY_URL_KEYS[m_buildVariant];
    }
		
		if (GenSettings.SPECIAL_RES_FILENAME_ARRAY != null)
		{
			KEY_SPECIAL_FILE_URL = GenSettings.SPECIAL_FILE_URL_KEYS[m_buildVariant];
			Debug.log("Special file URL for this device: " + KEY_SPECIAL_FILE_URL);
			SPECIAL_RES_FILENAME_ARRAY = GenSettings.SPECIAL_RES_FILENAME_ARRAY[m_buildVariant];
			SPECIAL_RES_FILESIZE_ARRAY = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[m_buildVariant];
		}
	}

	// Moves save files from the old save directory to the current one; old .big files are deleted.
	public void fixDirectoryPaths()
	{
		File oldSaveDir = new File(GluUtil.getOldLocalSaveDirectory());
		File saveDir = new File(GluUtil.getLocalSaveDirectory());
		Debug.log("Save dir: " + GluUtil.getLocalSaveDirectory());
		if (!saveDir.exists())
		{
			Debug.log("Serious error: Cannot create a local save directory!");
		}
		else
		{
			File files[] = oldSaveDir.listFiles();
			if (files == null)
			{
				files = new File[0];
			}
			if (files.length > 0)
			{
				Debug.log("Old location for save files found. Moving...");
			}
			for (int i = 0; i < files.length; i++)
			{
				if (!files[i].isDirectory())
				{
					if (files[i].getAbsolutePath().endsWith(".big"))
					{
						files[i].delete();
					}
					else
					{
						String relativeFilename =
						GluUtil.getRelativeFilename(files[i].getAbsolutePath());
						if (
						GluUtil.copyFile(files[i], new File(GluUtil.filePathWithEnder(
							GluUtil.getLocalSaveDirectory()) + relativeFilename)))
						{
							files[i].delete();
						}
						else
						{
							Debug.log(relativeFilename + " copy failed somehow...");
						}
					}
				}
			}
		}
	}

	/**
	 * Key events go to the game view when one exists; returning false otherwise lets the
	 * activity's default key handling run.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return (GluView.instance != null) ? GluView.instance.onKeyUp(keyCode, event) : false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return (GluView.instance != null) ? GluView.instance.onKeyDown(keyCode, event) : false;
	}

	/**
	 * Fills the device fields that later code reads, so it must run before Device.setupDeviceSpec
	 * and the video settings below, which take the model and SDK level set here. For the locale,
	 * Brazilian Portuguese becomes "ptbr" and every other locale keeps only its lower-case
	 * language code, e.g. "en".
	 */
	public void retrieveDeviceInformation()
	{
		String locale = Locale.getDefault().getLanguage().toLowerCase();

 		if (locale.equals("pt") && Locale.getDefault().getCountry().toLowerCase().equals("br"))
 		{
   		locale = "ptbr";
 		}

 		Debug.log( "Locale found: " + locale + "   country=" + Locale.getDefault().getCountry() );

		m_locale = locale;
		m_language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
		m_countryCode = Locale.getDefault().getCountry();
		m_deviceID = android.provider.Settings.Secure.getString(getContentResolver(),
																								android.provider.Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes "unknown", so m_deviceID is never null when later code sends
		// it out.
		if ( m_deviceID == null )
		{
			m_deviceID = "unknown";
		}

		Debug.log( "UDID: " + m_deviceID );

		// Build.SERIAL is read by reflection so platforms without it still work.
		try
		{
			m_serial = (String)GluUtil.getField("android.os.Build", "SERIAL").get(null);
			Debug.log( "Serial found: " + m_serial );
		}
		catch (Throwable serialGetFail)
		{
			m_serial = null;
			Debug.log("Could not get serial.", serialGetFail);
		}

		// initialize this so strings are never null
		m_versionMajor = "1";
		m_versionMinor = "0";
		m_versionMicro = "0";

		try
		{
			m_fullVersion = GluUtil.grabVersionString();

			Debug.log("Filtered version string: " + m_fullVersion);

			// Each token is stored as soon as it is read, so a short string keeps the parts it
			// has. For example, "2.1" sets major 2 and minor 1, then the third elementAt throws,
			// micro stays "0" and the warning is logged.
			Vector<String> versionTokens = GluUtil.simpleTokenizer(m_fullVersion, ".");
			m_versionMajor = versionTokens.elementAt(0);
			m_versionMinor = versionTokens.elementAt(1);
			m_versionMicro = versionTokens.elementAt(2);


			Debug.log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
		}
		catch (Exception ex)
		{
			Debug.log(
				"Warning: Version string unexpected format. Version is: " + m_versionMajor
					+ "." + m_versionMinor + "." + m_versionMicro);
		}

		Debug.log("NOW is: " + System.currentTimeMillis());

		Debug.log("Platform version codename: " + Build.VERSION.CODENAME);
		Debug.log("Platform version incremental: " + Build.VERSION.INCREMENTAL);
		Debug.log("Platform version release: " + Build.VERSION.RELEASE);
		Debug.log("Platform version SDK: " + Build.VERSION.SDK);
		Debug.log("Platform version SDK (int): " + Build.VERSION.SDK_INT);
		Debug.log("Device model: " + Build.MODEL);
		Debug.log("Device manufacturer: " + Build.MANUFACTURER);
		Debug.log("Device \"name of industrial design\": " + Build.DEVICE);
		Debug.log("Device product name: " + Build.PRODUCT);
		Debug.log("Device fingerprint: " + Build.FINGERPRINT);
		Debug.log("Device CPU: " + Build.CPU_ABI);
		Debug.log("Device Brand/Carrier: " + Build.BRAND);
		Debug.log("Device Board: " + Build.BOARD);
		Debug.log("Build Host: " + Build.HOST);
		Debug.log("Build Identifier: " + Build.ID);
		Debug.log("Build Tags: " + Build.TAGS);
		Debug.log("Build Time: " + Build.TIME);
		Debug.log("Build Type: " + Build.TYPE);
		Debug.log("Build User: " + Build.USER);

		m_platformVersion = "" + Build.VERSION.SDK_INT;
		m_platformVersionI = Build.VERSION.SDK_INT;
		// Strings are truncated to fixed lengths (release 19, time zone 99, model 49 characters)
		// before being stored.
		m_platformVersionNice =
			GluUtil.safeStringTruncate(Build.VERSION.RELEASE, 19);

		TimeZone tz = TimeZone.getDefault();
		m_timezone = GluUtil.safeStringTruncate(
			tz.getID(), 99);
		Debug.log("Time zone is: " + m_timezone);

		m_deviceModel = GluUtil.safeStringTruncate(Build.MODEL,
																								49);
		Debug.log("Passing as device model: " + m_deviceModel);
		Device.setupDeviceSpec(m_deviceModel, Build.MANUFACTURER, Build.DEVICE);

		m_packageID = getPackageName();

		GluUtil.determineVideoPlaybackSettings(m_platformVersionI, m_deviceModel);

		Debug.log("Printing out system properties, k=v pairs...");
		// Property names are copied into a vector first and then logged with "null" standing in
		// for missing values.
		Properties props = System.getProperties();
		Enumeration propertyNames = props.propertyNames();
		Vector<String> keys = new Vector<String>();

		while (propertyNames.hasMoreElements())
		{
			keys.addElement((String)propertyNames.nextElement());
		}

		for (int i = 0; i < keys.size(); i++)
		{
			Debug.log(keys.elementAt(i) + "=" + props.getProperty(keys.elementAt(i), "null"));
		}
	}

	/**
	 * Runs on the UI thread from the start-game message and replaces the resource view with the
	 * game layout, which takes focus for key input.
	 */
	public void loadGame()
	{
		GluFlurry.logEvent("EVENT_NATIVE_START");

		new DeviceSound();

		Debug.printPathFiles();

		gameViewParent = new GluFrameLayout(this);

		gameViewParent.initGameLayout();
		setContentView(gameViewParent);
		gameViewParent.requestFocus();
	}

	/**
	 * Shows the integrity modal and then puts up a GL view whose renderer probes texture
	 * compression and drives the next startup stage. On Android 4.0 and later the status bar is
	 * hidden on that view.
	 */
	public void loadDummyView()
	{
		Debug.displayIntegrityModal();
		if (!Debug.sm_appMustClose)
		{
			setContentView(dummyView = ( new DummyGLView()));
		}

		dummyView = ( new DummyGLView());
		
		if (instance.m_platformVersionI >= GluUtil.ANDROID_OS_4_0)
		{
			GluUtil.reflectedViewSetSystemUiVisibility(dummyView, GluUtil.VIEW_STATUS_BAR_HIDDEN);
		}
		setContentView(dummyView);
	}

	public void loadResourceMenu()
	{
		GluFlurry.logEvent("EVENT_JAVA_START");

		// Video playback is allowed only when the smaller screen side is at least 480.
		GluUtil.sm_canPlayVideo = (java.lang.Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) >= 480);

		Debug.log("~~ loadResourceMenu()");
		// Must come before initJNILink, because secondRoundCreate sets LIBRARY to the absolute
		// path passed to it here.
		secondRoundCreate();

		getWindow().getWindowManager().getDefaultDisplay();

		int res = GluJNI.initJNILink(GluUtil.stringToNativeByteArray(LIBRARY), 0);
		// Any non-zero result from linking the library aborts startup with an exception carrying
		// that code.
		if (res != 0)
		{
			throw new RuntimeException( "JNI link failed: " + res );
		}

		Configuration config = getResources().getConfiguration();
		m_keyboardSupported = (config.keyboard !=
												Configuration.KEYBOARD_NOKEYS);
		Debug.log("Keyboard: " + m_keyboardSupported);

		// Positional int arguments with booleans passed as 1 or 0. The IAP flag is 1 when no IAP
		// instance exists, and the display-list argument is 2, 1 or 0 from
		// determineDisplayListConfig.
		GluJNI.setJavaGeneratedConstants(
			(Settings.ADS_ENABLED) ? 1 : 0,
			0,
			(m_lowEndBuild) ? 1 : 0,
			m_buildVariant,
			(m_keyboardSupported) ? 1 : 0,
			(m_accelerometerSupported) ? 1 : 0,
			(m_gyroscopeSupported) ? 1 : 0,
			(m_multiTouchSupported) ? 1 : 0,
			(Device.multiTouchBroken()) ? 1 : 0,
			(IAP.instance == null) ? 1 : 0,
			(Device.isLowHeapVGA()) ? 1 : 0,
			(Settings.ONLINE_PLAY_DISABLED) ? 1 : 0,
			determineDisplayListConfig(),
			1,
			(Device.usesPSPControls()) ? 1 : 0,
			0, (OVERRIDE_OEM_VOLUME_KEYS) ? 1 : 0,
      1
			);

		// The download view replaces the dummy GL view as content, and the dummyView reference is
		// dropped after it.
		initialMenuView = new ResDownloadViewGroup(instance);
		initialMenuView.init();

		setContentView(initialMenuView);
		initialMenuView.requestFocus();

		dummyView = null;
	}

	/**
	 * The order matters in several places. destroySingletons ends by nulling instance, so instance
	 * is assigned only after it. determineLowEndBuild runs before the GL probe so
	 * setLibraryAndChecksum can use it later. A missing properties file is only detected after the
	 * other setup steps and then aborts with an exception.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		destroySingletons(false);
		instance = this;
		Debug.log("~~ onCreate");
		
		OfflineNotificationManager.loadONMService(this);

		// dialogs are rate-limited from launch on
		m_lastDialogCloseAt = System.currentTimeMillis();

		// Initial size from the display; the dummy renderer's onSurfaceChanged later overwrites it
		// with the non-zero surface size.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		m_screenWidth = display.getWidth();
		m_screenHeight = display.getHeight();
	
		m_nativeProperties = GluUtil.getNativeProperties();
		
		fixDirectoryPaths();

		retrieveDeviceInformation();

		Debug.verifyIntegrity();

		GluUtil.createRandomizer();
		GluUtil.doStandardActivityConfiguration( this );

		GluUtil.copyPropertiesFileToNative();
		
		Settings.determineSettingsFromPropertiesFile();
		
		IAP.createIAPInstance();

		new GluFBConnect();

		new GluTapjoy();

		determineLowEndBuild();
		
		GluAds.initializeInstance();
		
		new GlobalNav().init();
		GlobalNav.instance.setVisibility(View.INVISIBLE);

		GluFlurry.init(this);

		new GluOpenFeint();
		m_openFeintInitialized = false;

		MP.initialize();

		GluVOIP.initialize();
		Stereoscopy.init();
		GluPlayHaven.PH_Init();

		(new GluFlurryAppCircle()).init();
		
		m_multiTouchSupported = GluUtil.determineMultiTouchPossible();

		if (m_nativeProperties == null)
		{
			throw new RuntimeException( "No properties file!" );
		}
		
		loadDummyView();
	}

	/**
	 * Runs from loadResourceMenu, once the build variant is known. If save files were restored
	 * from external storage the user is told so; otherwise the backup policy is shown.
	 */
	public void secondRoundCreate()
	{
		Debug.log("~~ secondRoundCreate()");
		setLibraryAndChecksum();

		new GluDownloadResMgr();
		if (GluUtil.restoreFilesFromSDCard())
		{
			GluUtil.notifyUserOfDataRestore();
		}
		else
		{
			GluUtil.discloseDataBackupPolicy();
		}
	}

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can route each result
	 * back to its subsystem.
	 */
	public static final int BOKU_ACTIVITY_REQUEST = -87368190;
	public static final int GLOBALNAV_ACTIVITY_REQUEST = -87368189;
	public static final int DMA_ACTIVITY_REQUEST = -87368188;
	public static final int FACEBOOK_ACTIVITY_REQUEST = -87368187;
	public static final int PAYPAL_ACTIVITY_REQUEST = -87368191;

	/**
	 * Message ids for m_viewManipulationHandler; the public handler and open/close methods below
	 * post them so the work runs on the UI thread.
	 */
	public static final int HANDLER_MESSAGE_START_GAME = 1;
	public static final int HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW = 2;
	public static final int HANDLER_MESSAGE_END_MOVIE_VIEW = 3;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGIN = 4;
	public static final int HANDLER_MESSAGE_FACEBOOK_LOGOUT = 5;
	public static final int HANDLER_MESSAGE_FACEBOOK_REQUEST_USER_INFO = 6;
	public static final int HANDLER_MESSAGE_FACEBOOK_SEND_FEED = 7;
	public static final int HANDLER_MESSAGE_FACEBOOK_SEND_INVITE = 8;
	public static final int HANDLER_MESSAGE_IAP_OPEN_DIALOG = 9;
	public static final int HANDLER_MESSAGE_IAP_DISMISS_DIALOG = 10;
	public static final int HANDLER_MESSAGE_GNS_OPEN_DIALOG = 11;
	public static final int HANDLER_MESSAGE_GNS_CLOSE_DIALOG = 12;
	public static final int HANDLER_MESSAGE_OPEN_RES_VIEW = 13; // pause view and load resource view
	public static final int HANDLER_MESSAGE_OPEN_MODAL_DIALOG = 14;
	public static final int HANDLER_MESSAGE_CLOSE_MODAL_DIALOG = 15;
	public static final int HANDLER_MESSAGE_TAPJOY_INIT = 16;
	public static final int HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS = 17;
	public static final int HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS = 18;
	public static final int HANDLER_MESSAGE_SIMULATE_HOME_KEY = 19;
	public static final int HANDLER_MESSAGE_SIMULATE_BACK_KEY = 20;
	public static final int HANDLER_MESSAGE_OPENFEINT_INIT = 22;

	/**
	 * Created during activity construction, so it is bound to the main thread's looper. Messages
	 * posted from the GL thread or native callbacks therefore run here, where touching views and
	 * dialogs is allowed.
	 */
	public Handler m_viewManipulationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			int id = msg.what;
			Debug.log("~~ handleMessage(" + id + ")");
			if (id == HANDLER_MESSAGE_START_GAME)
			{
				loadGame();
			}
			else if (id == HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW)
			{
				if (GluUtil.shouldUseDeviceMovieActivity())
				{
					Intent i = new Intent(GameLet.instance, DeviceMovieActivity.class);
					GameLet.instance.startActivityForResult(i, DMA_ACTIVITY_REQUEST);
				}
				else
				{
					GluVideoView.instance.initVideo();
				}
			}
			else if (id == HANDLER_MESSAGE_END_MOVIE_VIEW)
			{
				if (!GluUtil.shouldUseDeviceMovieActivity())
				{
					GluVideoView.instance.destroyVideo();
					Stereoscopy.instance.enable3DStereoscopy(false);
				}
			}
			else if (id == HANDLER_MESSAGE_FACEBOOK_LOGIN)
			{
				GluFBConnect.instance.login();
			}
			else if (id == HANDLER_MESSAGE_FACEBOOK_LOGOUT)
			{
				GluFBConnect.instance.logout();
			}
			else if (id == HANDLER_MESSAGE_FACEBOOK_REQUEST_USER_INFO)
			{
				GluFBConnect.instance.getUserInfo();
			}
			else if (id == HANDLER_MESSAGE_FACEBOOK_SEND_FEED)
			{
				GluFBConnect.instance.sendFeed(m_facebookParam);
			}
			else if (id == HANDLER_MESSAGE_FACEBOOK_SEND_INVITE)
			{
				GluFBConnect.instance.sendInvite(m_facebookParam);
			}
			else if (id == HANDLER_MESSAGE_GNS_OPEN_DIALOG)
			{
				// The open and close branches are guarded by m_gnsIsOpen, so repeated messages in
				// the same direction do nothing.
				if (!m_gnsIsOpen)
				{
					m_gnsIsOpen = true;
					GlobalNav.instance.setVisibility(View.VISIBLE);
					GlobalNav.instance.requestFocus();
					suspendNative();
					if(GlobalNav.instance.m_mainView.isSettings())
					{
						instance.moreGamesLaunch();
					}
				}
			}
			else if (id == HANDLER_MESSAGE_GNS_CLOSE_DIALOG)
			{
				if (m_gnsIsOpen)
				{
					// The flag is cleared before resumeNative because resumeNative returns early
					// while the navigation screen is marked open.
					m_gnsIsOpen = false;
					GlobalNav.instance.setVisibility(View.INVISIBLE);
					GluView.instance.requestFocus();
					resumeNative();
				}
			}
			else if (id == HANDLER_MESSAGE_OPEN_RES_VIEW)
			{
				instance.loadResourceMenu();
			}
			else if (id == HANDLER_MESSAGE_OPEN_MODAL_DIALOG)
			{
				// Dialog text, button labels and m_dialogCallback must be set before the open
				// message is posted, because they are read only here.
				if (m_modalDialog == null || !m_modalDialog.isShowing())
				{
					// rate-limit dialog launches
					int timeSinceLastClose = (int)(System.currentTimeMillis() - m_lastDialogCloseAt);
					// For example, a dialog closed 400 ms ago makes this thread sleep 600 ms. The
					// sleep blocks the UI thread for that time.
					if ( timeSinceLastClose < DIALOG_LIMIT_TIMER)
					{
						GluUtil.sleep(DIALOG_LIMIT_TIMER - timeSinceLastClose);
					
					}
					AlertDialog.Builder adb = new AlertDialog.Builder(instance);
					adb.setCancelable(true);
					adb.setOnCancelListener(instance);
					m_modalDialog = adb.create();
					m_modalDialog.setTitle(m_modalDialogTitle);
					m_modalDialog.setMessage(m_modalDialogText);

					// One label gives a single neutral button; a second label gives positive and
					// negative buttons. In every case the button clicks are routed to onClick.
					if (m_buttonTwoText == null)
					{
						m_modalDialog.setButton(AlertDialog.BUTTON_NEUTRAL, m_buttonOneText, instance);
					}
					else
					{
						m_modalDialog.setButton(AlertDialog.BUTTON_POSITIVE, m_buttonOneText, instance);
						m_modalDialog.setButton(AlertDialog.BUTTON_NEGATIVE, m_buttonTwoText, instance);
					}
					m_modalDialog.show();
				}
			}
			else if (id == HANDLER_MESSAGE_CLOSE_MODAL_DIALOG)
			{
				// The close time is recorded before dismissing, so the next open request is
				// rate-limited from this moment.
				if (m_modalDialog != null && m_modalDialog.isShowing())
				{
					handleModalDialogClosed();
					m_modalDialog.dismiss();
				}

			}
			else if (id == HANDLER_MESSAGE_TAPJOY_INIT)
			{
				GluTapjoy.instance.initUserData();
			}
			else if (id == HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS)
			{
				GluTapjoy.instance.displayInterface();
			}
			else if (id == HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS)
			{
				GluTapjoy.instance.showIAPInterface();
			}
			else if (id == HANDLER_MESSAGE_SIMULATE_HOME_KEY)
			{
				Intent i = new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				GameLet.instance.startActivity(i);
			}
			else if (id == HANDLER_MESSAGE_SIMULATE_BACK_KEY)
			{
				// A back press is simulated as a down event followed by an up event sent straight
				// to the game view. Nothing happens when no game view exists.
				if (GluView.instance != null)
				{
					GluView.instance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					GluView.instance.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			}
			else if (id == HANDLER_MESSAGE_OPENFEINT_INIT)
			{
				Debug.log("********GluOpenFeint Initiaized");
				GluOpenFeint.instance.initialize();	
			}
		}

	};

	public void openWebView()
	{
		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW, true);
	}

	public void closeWebView()
	{
		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_INTERNAL_WEB_VIEW, false);
	}
	
	public void startGame()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_START_GAME);
	}

	/**
	 * Stereoscopy is turned off on the calling thread before the switch is queued; the end-movie
	 * branch re-enables it only for the in-view player.
	 */
	public void switchToMovieView()
	{
		Stereoscopy.instance.disable3DStereoscopy(false);
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW);
	}

	public void endMovieView()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_END_MOVIE_VIEW);
	}

	public void openGNSDialog()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_OPEN_DIALOG);
	}

	public void closeGNSDialog()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_GNS_CLOSE_DIALOG);
	}

	// NB: requires a valid dummyView on platforms before SDK 8.
	public void handlerSwitchToResView()
	{
		if (Build.VERSION.SDK_INT < GluUtil.ANDROID_OS_2_2) {
			dummyView.onPause();
		}
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_RES_VIEW);
	}
	
	/**
	 * Requests that arrive after destruction has started from either side are dropped, so no
	 * dialog is built for a finishing activity.
	 */
	public void handlerOpenModalDialog()
	{
		if (destroyedFromNative || destroyedFromAndroid)
		{
			return;
		}
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPEN_MODAL_DIALOG);
	}

	public void handlerCloseModalDialog()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_CLOSE_MODAL_DIALOG);
	}

	public void handlerInitTapjoyUserData()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_TAPJOY_INIT);
	}

	public void handlerDisplayTapjoyInterface()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS);
	}

	public void handlerShowTapjoyIAPInterface()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS);
	}
	public void handlerSimulateHomeKey()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SIMULATE_HOME_KEY);
	}

	public void handlerSimulateBackKey()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_SIMULATE_BACK_KEY);
	}

	public void handlerInitializeOpenFeint()
	{
		m_viewManipulationHandler.sendEmptyMessage(HANDLER_MESSAGE_OPENFEINT_INIT);
	}



	/**
	 * Every close path (button, cancel, programmatic close) stamps this time, which the open
	 * branch uses for its one-second spacing.
	 */
	public void handleModalDialogClosed()
	{
		m_lastDialogCloseAt = System.currentTimeMillis();
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		handleModalDialogClosed();
	}

	/**
	 * The callback is invoked as a static method with the button constant as its only argument. If
	 * none is set or the call throws, the close is recorded and the dialog is dismissed here.
	 * After a successful call nothing more happens in this method.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		boolean fail = true;
		if (m_dialogCallback != null)
		{
			try
			{
				m_dialogCallback.invoke(null, which);
				fail = false;
			}
			catch (Exception ex)
			{
				Debug.log("Error: Exception with the modal dialog callback.", ex);
			}
		}

		if (fail)
		{
			Debug.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
			handleModalDialogClosed();
			m_modalDialog.dismiss();
		}
	}

	@Override
	public void onStart()
	{
		Debug.log("~~ onStart");
		super.onStart();
		IAP.onAppStart();
		GluAds.onAppStart();
		GluFlurry.resume();
	}

	/**
	 * A lock is held only when the game has enabled it and the user wants it; any other
	 * combination releases it.
	 */
	public void configureWakeLock()
	{
		if (m_wakeLockDisabledByGame || !m_userWantsWakeLock)
		{
			releaseWakeLock();
		}
		else
		{
			acquireWakeLock();
		}
	}

	public void gameDisabledWakeLock()
	{
		m_wakeLockDisabledByGame = true;
		configureWakeLock();
	}

	public void gameEnabledWakeLock()
	{
		m_wakeLockDisabledByGame = false;
		configureWakeLock();
	}

	/**
	 * The reference is cleared after release, so acquireWakeLock creates a fresh lock the next
	 * time.
	 */
	public void releaseWakeLock()
	{
		if (m_wakeLock != null)
		{
			if (m_wakeLock.isHeld())
			{
				m_wakeLock.release();
			}
			m_wakeLock = null;
		}
	}

	/**
	 * Does nothing when a lock already exists, so repeated calls from onResume never stack
	 * acquisitions.
	 */
	public void acquireWakeLock()
	{
		if (m_wakeLock == null)
		{
			if (!m_wakeLockDisabledByGame)
			{
				if (m_userWantsWakeLock)
				{
					m_wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GluGame");
					m_wakeLock.acquire();
				}
			}
		}
	}

	public void releaseSystemServices()
	{
		releaseWakeLock();
	}

	public void registerSystemServices()
	{
		acquireWakeLock();
	}

	/**
	 * Native is suspended only when it is linked and not being destroyed; during early startup
	 * only the wake lock and the paused flag change.
	 */
	@Override
	public void onPause()
	{
		Debug.log("~~ onPause");
		super.onPause();

		releaseSystemServices();
		m_appPaused = true;
		if (Stereoscopy.instance != null)
		{
			Stereoscopy.instance.onPause();
		}
		if (!nativeNotReady())
		{
			suspendNative();
		}
	}

	/**
	 * Returns at once if native is already suspended, so onPause and the navigation screen can
	 * both call it safely. The save request is taken under the renderer's lock, so it either goes
	 * straight to native or is picked up after the next draw tick, not lost in between.
	 */
	public void suspendNative()
	{
		// terminology: m_appPaused tracks the activity, m_nativeSuspended the native side
		
		if (nativeNotReady() || m_nativeSuspended)
		{
			return;
		}

		// ask native to save, now if the draw thread is in native, otherwise after its next tick
		synchronized (GameRenderer.instance.SPECIAL_INTERRUPT_HANDLING_LOCK)
		{
			if (GameRenderer.instance.m_drawThreadInNative)
			{
				GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SAVE_IMMEDIATELY, 0, null);
			}
			else
			{
				// it'll happen, right after an onDraw tick
				GameRenderer.instance.m_immediateSaveAfterTick = true;
			}
		}

		DeviceSound.instance.pauseMP3();
		
		GluUtil.hideKeyboard();

		if (GluView.instance != null)
		{
			GluView.instance.onPause();
		}

		m_nativeSuspended = true;

		GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SUSPEND);
	}

	/**
	 * Only the wake lock and stereoscopy are restored here; native stays suspended until something
	 * calls resumeNative.
	 */
	@Override
	public void onResume()
	{
		Debug.log("~~ onResume");

		sm_lastRunDidNotDestroy = false;

		super.onResume();
		registerSystemServices();
		m_appPaused = false;
		if (Stereoscopy.instance != null)
		{
			Stereoscopy.instance.onResume();
		}
		if (!nativeNotReady())
		{
		}
	}

	/**
	 * Mirrors suspendNative in reverse. It returns early while the navigation screen is open or
	 * when nothing was suspended, so each suspend is matched by at most one resume event.
	 */
	public void resumeNative()
	{
		// terminology: see above
		if (nativeNotReady() || m_gnsIsOpen ||
			!m_nativeSuspended)
		{
			return;
		}

		DeviceSound.instance.resumeMP3();

		if (GluView.instance != null)
		{
			GluView.instance.onResume();
		}
		m_nativeSuspended = false;
		GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_RESUME);
	}

	@Override
	public void onDestroy()
	{
		Debug.log("~~ onDestroy");
		GluFlurry.destroy();

		sm_lastRunDidNotDestroy = false;

		releaseSystemServices();

		if (GluDownloadResMgr.instance != null)
		{
			GluDownloadResMgr.instance.saveFile();
		}

		// Native destroy events are sent only when the shutdown started on the Android side. When
		// native started it, onNativeDestroyed has already set destroyedFromNative and they are
		// skipped. Setting destroyedFromAndroid first makes nativeNotReady true during the rest of
		// shutdown.
		if (instance.m_JNIinit && !destroyedFromNative && !destroyedFromAndroid)
		{
			destroyedFromAndroid = true;

			// wait for a save queued by suspendNative() to be done by the draw thread; none ticks
			//	while native is suspended, and the save below stands in for it
			while (GameRenderer.instance.m_immediateSaveAfterTick && !m_nativeSuspended)
			{
				GluUtil.sleep(10L);
			}
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_SAVE_IMMEDIATELY, 0, null);
			GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_DESTROY, 0, null);
		}

		// Runs after the final native save, so the backup copies the freshly saved files.
		GluUtil.backupSaveFilesToSDCard();

		GluUtil.hideKeyboard();
		
		destroySingletons(true);

		GluJNI.closeJNILink();
		super.onDestroy();
		
		// set when a GL thread left over from an earlier run had to be killed
		if (m_needToSystemExitOnDestroy)
		{
			System.exit(0);
		}
		
	}
	
	/**
	 * Called with false from onCreate, where the offline-notification hook is skipped, and with
	 * true from onDestroy. The cache directory is deleted each time. Every static instance is
	 * cleared and instance is nulled last.
	 */
	public void destroySingletons(boolean calledFromOnDestroy)
	{
		// A previous run that stopped without onDestroy can leave its GL thread alive. It is
		// killed here, and onDestroy is then made to exit the process.
		if (sm_lastRunDidNotDestroy && GluView.instance != null)
		{
			GluView.instance.killOldGLThread();
			GluView.instance = null;

			sm_lastRunDidNotDestroy = false;
			m_needToSystemExitOnDestroy = true;
		}

		// DON'T let this grow to take up the app size
		Debug.log("Deleting cache files. (i.e. web history)");
		GluUtil.rmrf(getCacheDir());
	
		if (calledFromOnDestroy)
		{
			OfflineNotificationManager.handleGameLetDestroy();
		}
	
		GluTapjoy.onDestroy();
		
		GluOpenFeint.instance = null;
		
		ResFileDownloadView.instance = null;

		ResDownloadViewGroup.instance = null;

		GameRenderer.instance = null;
		GluVideoView.instance = null;
		GluCursor.instance = null;
		GluView.instance = null;
		GluWebView.instance = null;
		ProfilerHelper.instance = null;
		GluCanvasOverlayGroup.instance = null;
		GluAds.destroyInstance();
		DMAVideoView.instance = null;
		DeviceMovieActivity.instance = null;
		DeviceSound.instance = null;
		GluPaypal.instance = null;
		GluFBConnect.instance = null;
		
		GNSWidgetCollection.instance = null;
		GlobalNav.instance = null;
		
		GluDownloadResMgr.instance = null;
		IAP.destroyIAPInstance();
		GluVOIP.destroy();
		MP.destroy();
		Stereoscopy.destroy();
		instance = null;
	}

	@Override
	public void onStop()
	{
		Debug.log("~~ onStop");

		// cleared in onResume and onDestroy; still set on the next onCreate means
		//	the previous run was never destroyed.
		sm_lastRunDidNotDestroy = true;

		super.onStop();
		IAP.onAppStop();
		GluAds.onAppStop();
		GluFlurry.pause();
	}

	@Override
	public void onRestart()
	{
		Debug.log("~~ onRestart");
		super.onRestart();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if (instance.nativeNotReady())
		{
			return;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Sensor readings are ignored until native is linked and while it is being destroyed.
		if (instance.nativeNotReady())
		{
			return;
		}

		int sensorType = event.sensor.getType();
		float values[] = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER)
		{
			float maxRange = event.sensor.getMaximumRange();
			if (maxRange <= 0.0)
			{
				// no usable range reported, fall back to standard gravity
				maxRange = SensorManager.STANDARD_GRAVITY;
			}
			// X and Z are negated and scaled by the sensor's maximum range, while Y is scaled by
			// standard gravity. For example, with a range of 19.6, a reading of 9.8 on X gives
			// -0.5 before conversion to fixed point.
			int nativeX = GluUtil.floatToFixed(-(values[0]) / (maxRange));
			int nativeY = GluUtil.floatToFixed(values[1] / SensorManager.STANDARD_GRAVITY);
			int nativeZ = GluUtil.floatToFixed(-(values[2]) / (maxRange));
			if (GluView.instance != null)
			{
					GluView.instance.translateAccelerometerToTouch(nativeX, nativeY, nativeZ);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Debug.log("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
		// Zero means the launch did not set a request code, so the result is only logged.
		if (requestCode == 0)
		{
			Debug.log("Request code 0 -- assuming onActivityResult not configured.");
		}
		else if (requestCode == BOKU_ACTIVITY_REQUEST)
		{
			if (IAP.instance != null && IAP.instance instanceof GluBokuIAP)
			{
				((GluBokuIAP)IAP.instance).onActivityResult(requestCode, resultCode, data);
			}
		}else if (requestCode == PAYPAL_ACTIVITY_REQUEST)
		{
			GluPaypal.onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == GLOBALNAV_ACTIVITY_REQUEST || requestCode == DMA_ACTIVITY_REQUEST)
		{
			// do nothing
		}
		else if (requestCode == FACEBOOK_ACTIVITY_REQUEST)
		{
			GluFBConnect.instance.m_facebook.authorizeCallback(requestCode, resultCode, data);
		}
		else
		{
			Debug.log("Unhandled onActivityResult()");
		}
	}

	/**
	 * Called when native finishes on its own. Setting destroyedFromNative before finish makes
	 * onDestroy skip sending destroy events back to native.
	 */
	public void onNativeDestroyed()
	{
		Debug.log("~~ onNativeDestroyed");
		destroyedFromNative = true;
		DeviceSound.instance.stop();
		finishApp();
	}

	/**
	 * Only sets the flag; afterwards nativeNotReady is true and suspend, resume and sensor
	 * forwarding stop.
	 */
	public void queueDestroy()
	{
		Debug.log("~~ queueDestroy");
		m_destroyQueued = true;
	}

	public void finishApp()
	{
		Debug.log("finishApp() called");
		finish();
	}

	/**
	 * Unlike nativeDestroying, this is also true before JNI is linked.
	 */
	public boolean nativeNotReady()
	{
		return m_destroyQueued || destroyedFromNative || destroyedFromAndroid ||
			!m_JNIinit;
	}

	public boolean nativeDestroying()
	{
		return m_destroyQueued || destroyedFromNative || destroyedFromAndroid;
	}

	public boolean nativeSuspended()
	{
		return m_nativeSuspended;
	}

	/**
	 * Always opens externally, and the app keeps running.
	 */
	public void moreGamesLaunch()
	{
		platformRequest(instance.m_nativeProperties.get(KEY_MORE_GAMES_URL), false, true);
	}

	/**
	 * Availability depends only on whether the properties file defines the URL key.
	 */
	public boolean isMoreGamesAvailable()
	{
		return (instance.m_nativeProperties.get(KEY_MORE_GAMES_URL) != null);
	}

	/**
	 * Passing exitOnLaunch true opens the URL externally and then finishes the activity.
	 */
	public void upgradeLaunch()
	{
		platformRequest(instance.m_nativeProperties.get(KEY_UPGRADE_URL), true);
	}

	/**
	 * Always opens externally; the activity finishes after launch only when iParam is 0.
	 */
	public void forcedUpgradeLaunch(int iParam)
	{
		platformRequest(instance.m_nativeProperties.get(KEY_FORCED_UPGRADE_URL), iParam == 0, true);
	}

	// Probes GL extensions for texture compression support, then switches to the resource view.
	public class DummyGLView extends GLSurfaceView
	{
		public DummyGLView()
		{
			super(instance);
			setRenderer(new GLSurfaceView.Renderer(){

				// Runs on the GL thread. All three flags must be set before setBuildVariant reads
				// them, and the view switch is posted to the UI thread rather than done here.
				@Override
				public void onSurfaceCreated(GL10 gl, EGLConfig config)
				{
					Debug.log("GL Vendor: " + gl.glGetString(GL10.GL_VENDOR));
					Debug.log("GL Renderer: " + gl.glGetString(GL10.GL_RENDERER));
					Debug.log("GL Version: " + gl.glGetString(GL10.GL_VERSION));

					String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
					Debug.log("GL Extensions: " + extensions);

					instance.m_supportsDXTCCompression = extensions.contains(
						"GL_EXT_texture_compression_dxt1");
					instance.m_supportsPVRTCCompression =
						extensions.contains("GL_IMG_texture_compression_pvrtc");
					instance.m_supportsATITCCompression = extensions.contains(
						"GL_ATI_texture_compression_atitc");
					Debug.log("This device " + (instance.m_supportsATITCCompression ?
						"supports" : "doesn't support") + " ATITC texture compression");
					Debug.log("This device " + (instance.m_supportsDXTCCompression ?
						"supports" : "doesn't support") + " DXTC texture compression");
					Debug.log("This device " + (instance.m_supportsPVRTCCompression ?
						"supports" : "doesn't support") + " PVRTC texture compression");

					instance.setBuildVariant();

					instance.handlerSwitchToResView();
				}

				@Override
				public void onSurfaceChanged(GL10 gl, int w, int h)
				{
					// Zero sizes are ignored so that a transient empty surface does not overwrite
					// the stored screen size.
					gl.glViewport(0, 0, w, h);
					Debug.log("dummy onSurfaceChanged(" + w + ", " + h + ")" );
					if (w != 0 && h != 0)
					{
						instance.m_screenWidth = w;
						instance.m_screenHeight = h;
					}
				}

				@Override
				public void onDrawFrame(GL10 gl)
				{
					gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}

			}
			);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}

	public void platformRequest(String url, boolean exitOnLaunch)
	{
		platformRequest(url, exitOnLaunch, false);
	}

	/**
	 * A null URL does nothing, and URLs on the in-app purchase host are only logged. Otherwise the
	 * URL opens in an external activity when exiting, when no game view exists or when asked to.
	 * Failures to launch are only logged. The remaining cases load it in the internal web view
	 * overlay, or only log when that view is missing.
	 */
	public void platformRequest(String url, boolean exitOnLaunch, boolean doNotUseInternalView)
	{
		if (url != null)
		{
      if (url.contains("micro.studio.example"))
      {
        Debug.log("IAP url found: " + url);
      }
      else
      {
        Debug.log("calling platorm request");

        if ((exitOnLaunch || GluView.instance == null) || doNotUseInternalView)
        {
          try
          {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
            if (exitOnLaunch)
            {
              finishApp();
            }
          }
          catch (Exception ex)
          {
            Debug.log("" + ex); // page not found or some such
          }
        }
        else
        {
          if (GluWebView.instance == null)
          {
            Debug.log("Internal web view is null...");
          }
          else
          {
            GluWebView.instance.loadUrl(url);
						openWebView();
          }
        }
      }
		}
	}

	/**
	 * The DROID option is checked first, so a device matching both gets 2, then 1 for typical,
	 * else 0.
	 */
	public int determineDisplayListConfig()
	{
		return (Device.useDisplayListDroid()) ?
			DISPLAY_LIST_OPTION_DROID :
			(Device.useDisplayListTypical()) ?
			DISPLAY_LIST_OPTION_TYPICAL :
			DISPLAY_LIST_OPTION_NONE;
	}

	/**
	 * Starts at -1, which matches no configuration value, so the first report always counts as a
	 * change and informs native.
	 */
	public int m_keyboardState = -1;

	// Tells native when the hardware keyboard (or PSP controls) open or close.
	public void reportKeyboardState()
	{
		// On Android 2.0 and later, PSP-control devices report the navigation-hidden setting, read
		// by reflection; other devices report the hard-keyboard-hidden setting. Native is told
		// only when the value differs from the cached one.
		if (Device.usesPSPControls() &&
			(m_platformVersionI >= GluUtil.ANDROID_OS_2_0))
		{
			int newKeyboardState = GluUtil.reflectedConfigurationNavigationHidden(
				getResources().getConfiguration());
			boolean changed = (m_keyboardState != newKeyboardState);
			m_keyboardState = newKeyboardState;
		
			if (changed)
			{
				GluJNI.systemEventSafe(GluJNI.SYSTEM_EVENT_SET_KEYPAD_OPEN,
	  			(m_keyboardState == GluUtil.CONFIGURATION_NAVIGATIONHIDDEN_NO) ? 1 : 0, null);
			}
		}
		else
		{
			int newKeyboardState = getResources().getConfiguration().hardKeyboardHidden;
			boolean changed = (m_keyboardState != newKeyboardState);
			m_keyboardState = newKeyboardState;
		
			 if (changed)
			 {
				GluJNI.systemEventSafe(GluJNI.SYSTEM_EVENT_SET_KEYPAD_OPEN,
					(m_keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO) ? 1 : 0, null);
			 }
		}
	}

	/**
	 * Reads the cached state, so it reflects the last reportKeyboardState call and is false before
	 * the first one.
	 */
	public boolean isKeyboardOpen()
	{
		if (Device.usesPSPControls() && (m_platformVersionI >= GluUtil.ANDROID_OS_2_0))
		{
			return (m_keyboardState == GluUtil.CONFIGURATION_NAVIGATIONHIDDEN_NO);
		}
		else
		{
			return (m_keyboardState == Configuration.HARDKEYBOARDHIDDEN_NO);
		}
	}

	/**
	 * Returns the first account's name. Any failure, including an empty account list, gives an
	 * empty string.
	 */
	private static String GetAccountName() {
		String accountName = "";
		try {
			accountName = AccountManager.get(instance).getAccounts()[0].name;
		} catch (Exception ex)
		{}
		return accountName;
	}

  /**
   * The platform is the tablet value when the smaller screen side is above 600, e.g. 800x1280
   * gives 800. The query carries the account name, game code, platform, device id and account id,
   * and the page always opens externally.
   */
  public static void LaunchGGN(int account_id)
  {
		int smallerDimension = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
		String platorm = "android";
		if (smallerDimension > MAX_SMALL_DIMENSION_FOR_WVGA) {
			platorm = "androidtab";
		}
    String url = LIVE_GGN_URL;
    url += "ghome?";
    url += "udid=" + GetAccountName();
    url += "&src=" + GGN_GAME_CODE;
		url += "&p=" + platorm;
    url += "&deviceid=" + instance.m_deviceID;
		url += "&account_id=" + account_id;
    instance.platformRequest(url, false, true);
  }

	// Returns total count of unread messages
  public static int GetGGNMessage()
  {
    // Fetches over the network on the calling thread and reads one integer field from the JSON
    // reply. Any failure, in the fetch, the parse or a missing field, returns 0.
    int totalCount = 0;
    try
    {
      String url = LIVE_GGN_URL;
      url += "get-unread-count?";
      url += "udid=" + GetAccountName();
      url += "&src=" + GGN_GAME_CODE;

      byte[] data = GluUtil.getByteArrayContentsFromURL(url);
      totalCount = GluUtil.parseJSONAsMixedHash(GluUtil.byteArrayToCharArray(data))
        .getInt("total_count_value");
      Debug.log("GGN message Count: " + totalCount);
    }
    catch (Exception ex)
    {
      totalCount = 0;
    }
    return totalCount;
  }
}
