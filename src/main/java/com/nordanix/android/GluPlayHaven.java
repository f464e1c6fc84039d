/*
 * Starts PlayHaven sessions and shows content placements for native callers. PH_Init() looks up
 * the token and secret for Settings.BUILD_VARIANT only when Settings.MARKET_ENABLED or
 * Settings.AMAZON_IAP is set, and the two-argument overload then sets the keys and sends an open
 * request on the UI thread. playHavenEvent turns a NUL-terminated byte buffer into a placement
 * name and passes it to PH_ShowPlacement whatever the event code, and that method sends the
 * content request from a new thread.
 */
package com.nordanix.android;

import android.util.Log;

import com.playhaven.src.common.PHConstants;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

public class GluPlayHaven
{
	
    /**
     * The event code is not read, and the result is always 0.
     */
    public static int playHavenEvent(int event, byte[] paramBA)
    {
        String sParam = null;

        if ( paramBA != null )
        {
            // Length up to the first NUL byte
            int trueLen = 0;
            // Only the bytes before the first zero form the name: {'a','b',0,'c'} gives "ab". A
            // buffer with no zero is used whole, and a null buffer passes a null placement on.
            for ( int i = 0; i < paramBA.length && paramBA[i] != 0; ++i )
            {
                ++trueLen;
            }
            sParam = new String( paramBA, 0, trueLen );
        }
        
        PH_ShowPlacement(sParam);
        
        return 0;
    }    
    
    public static void PH_Init() {
        if (Settings.MARKET_ENABLED || Settings.AMAZON_IAP)
        {
        		PH_Init( ModuleSettings.PH_TOKEN.get(Settings.BUILD_VARIANT), ModuleSettings.PH_SECRET.get(Settings.BUILD_VARIANT) );
        }
    } 
    
    public static void PH_Init(final String token, final String secret)
    {
    	    Log("PH_Init(" + token + ")");
    	    Log("PlayHaven Version: " + PHConstants.getSDKVersion());
    	    
            // The keys, device info and open request all run together on the UI thread, so the
            // open request is sent only after the keys are set.
            GameLet.instance.runOnUiThread(new Runnable()
            {
                    @Override
                    public void run()
                    {
                            PHConstants.setKeys(token, secret);
                        
                            PHConstants.findDeviceInfo(GameLet.instance);
                            
                            PHPublisherOpenRequest request = new PHPublisherOpenRequest();
                            request.send();
                    }
           });    	
    }
    
    public static void PH_ShowPlacement(final String placement)
    {
    	Log("PH_ShowPlacement(" + placement + ")");
    	
        GameLet.instance.runOnUiThread(new Runnable()
        {
                @Override
                public void run()
                {
                  try 
                  {
	                // The request is built and sent on a separate thread started from the UI
	                // thread. Both catch blocks discard exceptions, so a failed placement shows
	                // nothing and logs nothing.
	                new Thread()
	                {
	                	  @Override
	                	  public void run()
	                	  {
	                		try
	                		{
	                		    PHPublisherContentRequest request = new PHPublisherContentRequest(null, GameLet.instance);
	                		    request.placement = placement;
	                		    request.setOverlayImmediately(true);
	                		    request.send();
	                		}
	                		catch (Exception e) {}
	                	  }
	                }.start();
                  }
                  catch (Exception e) {}
                }
        });  
    }
        
    private static void Log(final String s)
    {
    	    Log.d("GluPlayHaven", s);
    }
}
