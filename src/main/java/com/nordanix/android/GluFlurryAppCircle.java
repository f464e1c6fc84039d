/*
 * Sends one GET-style request to a Flurry rewards installs endpoint and logs what comes back. The
 * URL is built from fixed key strings and the device ID in GameLet.instance. The constructor
 * publishes itself through the static instance field. doInit does all of the work.
 * FlurryInitThread calls it with preferJSON set to true. Any exception thrown inside doInit is
 * swallowed, so a failed request leaves only log lines behind.
 */
package com.nordanix.android;

import java.net.HttpURLConnection;

public class GluFlurryAppCircle {
    private static final String COMPANY_API_ACCESS_CODE = "YOUR_FLURRY_API_ACCESS_CODE";
    public static final String TAG = "GluGame/GluFlurryAppCircle";

    public static final int APPCIRCLE_EVENT_GET_POINTS = 1;
    public static final int APPCIRCLE_EVENT_TICK = 2;

    private Thread m_initThread;

    /**
     * Assigned in the constructor, so it points at the most recently constructed object.
     */
    public static GluFlurryAppCircle instance;

    public GluFlurryAppCircle() {
        instance = this;
    }

    public static int appCircleEvent(int eventID, int iParam, byte strByteParamArr1[], char strCharParamArr[])
    {
        int iRetVal = 0;

        switch (eventID)
        {
        default:
            break;
        }

        return iRetVal;
    }

    public void tick(int elapsed)
    {
    }

    public void init()
    {
    }

    /**
     * preferJSON only chooses the accept header: application/json when true, application/xml
     * otherwise. The URL, logging and error handling are the same either way.
     */
    final void doInit(boolean preferJSON)
    {
        try
        {
            String url = "https://api.flurry.com/rewards/Installs?apiAccessCode=" + COMPANY_API_ACCESS_CODE
                    + "&apiKey=" + "YOUR_FLURRY_API_KEY"
                    + "&UDID=" + GameLet.instance.m_deviceID
                    + "&phoneIdPrefix=" + "AND";
            // Log only the endpoint, not the credentials in the query string
            Debug.log(TAG, "URL=" + url.substring(0, url.indexOf('?')));
            // The second argument is passed as 0. Its meaning lies inside
            // GluUtil.createURLConnection.
            HttpURLConnection huc = GluUtil.createURLConnection(url, 0);
            huc.addRequestProperty("accept", preferJSON ? "application/json" : "application/xml");
            // getResponseCode opens the connection, so the accept header has to be added before
            // this call. HttpURLConnection rejects request properties once it is connected.
            int responseCode = huc.getResponseCode();
            Debug.log(TAG, "Response code: " + responseCode);
            Debug.log(TAG, "Response message: " + huc.getResponseMessage());
            Debug.log(TAG, "Response method: " + huc.getRequestMethod());

            // The response code is handed to the reader along with the connection. A null result
            // is treated as failure and logged as an error.
            byte[] contents = GluUtil.getByteArrayContentsFromURLConnection(huc, responseCode, true);
            if (contents == null)
            {
                Debug.log(TAG, "error calling GluFlurryAppCircle.doInit()");
            }
            else
            {
                // The body is decoded with the platform's default charset and is only logged,
                // never parsed.
                String contentsStr = new String(contents);
                Debug.log(TAG, "contents: " + contentsStr);
            }
        }
        catch (Exception e)
        {
            // errors are ignored
        }
        // Runs after a successful request and also after a caught exception, because the catch
        // block does not rethrow.
        m_initThread = null;
    }

    public int getPoints()
    {
        return 0;
    }
}
