/*
 * Routes stereoscopy requests through one static Abstraction instance that init chooses: the HTC
 * implementation when the device check and the HTC_STEREOSCOPY setting both allow it, otherwise a
 * no-op dummy. stereoscopyEvent turns integer event codes into calls on that instance and returns
 * integer results. destroy clears the instance, so later events return 0. A user opt-out flag is
 * kept in a small file in the save directory; init loads it, and every change through
 * setUserDisabledStereoscopy rewrites it.
 */
package com.nordanix.android;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Stereoscopy
{
	public static final int STEREOSCOPY_NONE = 0;
	public static final int STEREOSCOPY_HTC_V1 = 1;
	
	/**
	 * Event codes accepted by stereoscopyEvent; any other code does nothing and returns 0.
	 */
	public static final int STEREOSCOPY_EVENT_IS_ENABLED = 1;
	public static final int STEREOSCOPY_EVENT_IS_SUPPORTED = 2;
	public static final int STEREOSCOPY_EVENT_ENABLE_STEREOSCOPY = 3;
	public static final int STEREOSCOPY_EVENT_DISABLE_STEREOSCOPY = 4;
	public static final int STEREOSCOPY_EVENT_GET_ACTIVE_VARIANT = 5;
	
	/**
	 * Null before init and after destroy; the static helpers check it and fall back to 0, false or
	 * STEREOSCOPY_NONE.
	 */
	public static Abstraction instance = null;
	
	/**
	 * Answers the two queries as 1 or 0 and returns the variant code for GET_ACTIVE_VARIANT. It
	 * returns 0 for enable, disable, unknown codes or a null instance. Enable and disable pass
	 * true as setByUser.
	 */
	public static int stereoscopyEvent( int event, int data, byte [] bytes ) 
	{
		int ret = 0;
		if ( null != instance )
		{
			if ( event == STEREOSCOPY_EVENT_IS_ENABLED )
			{
				ret = instance.isEnabled() ? 1 : 0;
			}
			else if ( event == STEREOSCOPY_EVENT_IS_SUPPORTED )
			{
				ret = isSupported() ? 1 : 0;
			}
			else if ( event == STEREOSCOPY_EVENT_ENABLE_STEREOSCOPY )
			{
				instance.enable3DStereoscopy( true );
			}
			else if ( event == STEREOSCOPY_EVENT_DISABLE_STEREOSCOPY )
			{
				instance.disable3DStereoscopy( true );
			}
			else if ( event == STEREOSCOPY_EVENT_GET_ACTIVE_VARIANT )
			{
				ret = getActiveVariant();
			}
		}
		return ret;
	}
	
	/**
	 * Loads the saved user flag before creating the implementation, then calls its init; Settings
	 * must already be filled for HTC_STEREOSCOPY to reflect the properties.
	 */
	public static void init()
	{
		loadUserStereoscopySettings();
		if ( Device.supportsHTCStereoscopy()  && Settings.HTC_STEREOSCOPY)
		{
			instance = new HTCStereoscopy();
		}
		else
		{
			instance = new DummyStereoscopy();
		}
		instance.init();
	}
	
	public static void destroy()
	{
		if ( null != instance )
		{
			instance.onDestroy();
			
		}
		instance = null;
	}
	
	/**
	 * Refreshes the hardware status before asking isEnabled, so a disabled or absent instance
	 * yields STEREOSCOPY_NONE (0).
	 */
	public static int getActiveVariant()
	{
		int variant = STEREOSCOPY_NONE;
		if( null != instance )
		{
			instance.checkHardware3DStatus();
			if( instance.isEnabled() )
			{
				variant = instance.getVariant();
			}
		}
		return variant;
	}
	
	/**
	 * Judges capability from the variant alone, not from whether stereoscopy is enabled; with the
	 * dummy it is always false.
	 */
	public static boolean isSupported()
	{
		return instance != null && instance.getVariant() != STEREOSCOPY_NONE;
	}
	
	/**
	 * Implemented by HTCStereoscopy and DummyStereoscopy; of its methods, only init, enable,
	 * disable, isEnabled, getVariant, onDestroy and checkHardware3DStatus are called from this
	 * class.
	 */
	public interface Abstraction
	{
		void init();
		void enable3DStereoscopy( boolean setByUser );
		void disable3DStereoscopy( boolean setByUser );
		boolean isEnabled();
		int getVariant();
		
		void onPause();
		void onResume();
		void onDestroy();
		
		
		boolean processKeyEvent( KeyEvent event );
		void checkHardware3DStatus();
	}
	
	/**
	 * No-op fallback: reports no variant and never enabled, so every query through
	 * stereoscopyEvent yields 0.
	 */
	public static class DummyStereoscopy implements Abstraction
	{

		@Override
		public int getVariant() 
		{
			return STEREOSCOPY_NONE;
		}

		@Override
		public void init() 
		{
			Debug.log("init (Dummy Stereoscopy)");
			
		}

		@Override
		public void disable3DStereoscopy(boolean setByUser) 
		{
			
		}

		@Override
		public void enable3DStereoscopy(boolean setByUser) 
		{
			
		}

		@Override
		public void onPause() 
		{
			
		}

		@Override
		public void onResume() 
		{
			
		}

		@Override
		public void onDestroy() 
		{
			
		}

		@Override
		public boolean isEnabled() 
		{
			return false;
		}

		@Override
		public boolean processKeyEvent(KeyEvent event) 
		{
			return false;
		}

		@Override
		public void checkHardware3DStatus() 
		{
			
		}
		
	}
	
	/**
	 * Joined to the save directory by plain concatenation, so the directory string must end with a
	 * separator.
	 */
	private static final String STEREOSCOPY_SETTINGS_FILENAME = "ster";
    /**
     * Defaults to false and stays false when the file is missing or unreadable.
     */
    private static boolean sm_userDisabledStereoscopy = false;
    

    
    /**
     * Leaves the flag untouched when the file does not exist; on a read error it logs, closes the
     * stream quietly and keeps whatever value the flag had.
     */
    private static void loadUserStereoscopySettings()
    {
        File f = new File(GluUtil.getSecureSaveDirectory() + STEREOSCOPY_SETTINGS_FILENAME);
        if (f.exists())
        {
            FileInputStream fis = null;
            try 
            {
                fis = new FileInputStream(f);
                sm_userDisabledStereoscopy = GluUtil.readBoolean(fis); 
                fis.close();
            } 
            catch (Exception ex) 
            {
            	Debug.log("Failed to load user stereoscopy settings for some reason.",ex); 
            	try { if (fis != null) fis.close(); } catch (Exception e2) { }

            }
        }
    }
    
    /**
     * Overwrites the file rather than appending; a failure is only logged, so the in-memory flag
     * and the file can differ.
     */
    private static void saveUserStereoscopySettings()
    {
        File f = new File(GluUtil.getSecureSaveDirectory() + STEREOSCOPY_SETTINGS_FILENAME);
        FileOutputStream fos = null;
        try 
        {
            fos = new FileOutputStream(f, false);
            GluUtil.writeBoolean(fos,sm_userDisabledStereoscopy);
            fos.close();
        } 
        catch (Exception ex) 
        {
        	Debug.log("Failed to save user stereoscopy settings for some reason.", ex);
        	try { if (fos != null) fos.close(); } catch (Exception e2) { }
        }
    }
	
	/**
	 * Updates memory first, then persists immediately; the value is not passed to the current
	 * instance here.
	 */
	public static void setUserDisabledStereoscopy( boolean b)
	{
		sm_userDisabledStereoscopy = b;
		saveUserStereoscopySettings();
	}
	
	public static boolean getUserDisabledStereoscopy()
	{
		return sm_userDisabledStereoscopy;
	}
}
