package com.nordanix.android;

/**
 * Responsible for calls from C++-side
 */

public class GluJNICallback
{
    public static final int CUSTOM_EVENT_GUNBROS_GET_IS_BETA = 1;
    public static final int CUSTOM_EVENT_GUNBROS_GET_IS_GOOGLE_DEMO = 2;
    public static final int CUSTOM_EVENT_GUNBROS_GET_USE_PREPROD_FOR_DEBUG_BUILD = 3;
    public static final int CUSTOM_EVENT_GUNBROS_SET_OK_TO_LOGIN_TO_FACEBOOK = 4;
    public static final int CUSTOM_EVENT_GUNBROS_GET_IS_HTC_S3D_PRELOAD = 5;
    
    public static final int MOVIE_EVENT_PLAY = 1;
    public static final int MOVIE_EVENT_PAUSE = 2;
    public static final int MOVIE_EVENT_RESUME = 3;
    public static final int MOVIE_EVENT_STOP = 4;
    public static final int MOVIE_EVENT_CHECKACTIVE = 5;
    public static final int MOVIE_EVENT_SET_TOUCH_SKIPPABLE = 6;

    /**
     * Audio Playback handling
     *
     * @param bits_per_sample - sample size (eg 16 bit or 8bit)
     * @param num_channels - number of channels (1 mono, 2 stereo)
     * @param sample_rate - number of samples per second in Hz
     */
    public static void initAudioPlayback(int bits_per_sample, int num_channels, int sample_rate)
    {
        Debug.log("java initAudioPlayback()");
        if (DeviceSound.instance == null) Debug.log("initAudioPlayback() called with DeviceSound instance null.");
        else DeviceSound.instance.initAudioPlayback(bits_per_sample, num_channels, sample_rate);
    }

    /**
     *
     * @param vibrate if to vibrate `1`, or stop vibrating 0
     * @param milliseconds time in milliseconds
     */
    public static void vibrationEvent(int vibrate, int milliseconds)
    {
        if (DeviceSound.instance == null) Debug.log("vibrationEvent() called with DeviceSound instance null.");
        else DeviceSound.instance.vibrationEvent(vibrate!=0, milliseconds);
    }

    /**
     *
     * @param eventCode  sound event code from c++
     * @param iParam
     * @param stringArg string arguments
     * @return
     */
    static public int soundEvent(int eventCode, int iParam, byte[] stringArg)
    {
        if (DeviceSound.instance == null) Debug.log("javaSoundEvent() called with DeviceSound instance null.");
        else if (eventCode == 6)
        {
            if (DeviceSound.instance == null) Debug.log("writeAudioData() called with DeviceSound instance null.");
            else DeviceSound.instance.writeAudioData(stringArg, iParam);

        }
        else if (eventCode == 1) DeviceSound.instance.pause();
        else if (eventCode == 2) DeviceSound.instance.resume();
        else if (eventCode == 3) DeviceSound.instance.stop();
        else if (eventCode == 4) 
        {
        	if (DeviceSound.isOEMAudioPlaying()) DeviceSound.instance.m_soundForcedByUser = true;
        }
        else if (eventCode == 5)
        {
        	DeviceSound.instance.setVolume(iParam);
        }
        else if (eventCode == 7)
        {
        	return DeviceSound.isOEMAudioPlaying()?1:0;
        }
        return 0;
    }

    /**
     *
     * @param eventCode the event code from c++ side
     * @param arg
     * @param client
     * @return
     */
    static public int adEvent(int eventCode, int arg, byte[] client)
    {
    	return GluAds.adEvent(eventCode, arg, client);
    }

    /**
     * Handles a movie event
     * @param eventCode the identifier for the event, <code>MOVIE_EVENT_PLAY</code>, <code>MOVIE_EVENT_CHECKACTIVE</code>, <code>MOVIE_EVENT_PAUSE</code>, <code>MOVIE_EVENT_RESUME</code>, <code>MOVIE_EVENT_STOP</code>, or <code>MOVIE_EVENT_SET_TOUCH_SKIPPABLE</code>
     * @param arg
     * @param stringArg
     * @return 
     */
    static public int movieEvent(int eventCode, int arg, byte[] stringArg)
    {
        if (!GluUtil.canPlayVideo()) return 0;

        String movieName = null;
    	if (stringArg!=null)
        {
            movieName = GluUtil.getRelativeFilename(new String(stringArg));
        }

        if (GluUtil.shouldUseDeviceMovieActivity())
        {
	        if (eventCode==MOVIE_EVENT_PLAY)
	        {
                boolean ok = DeviceMovieActivity.setActiveMovie(movieName);
	        	if (ok)
                {
                    GameLet.instance.m_dmaVideoPending = true;
                    GameLet.instance.switchToMovieView();
                }
                return ok?1:0;
	        }
	        else if (eventCode==MOVIE_EVENT_CHECKACTIVE)
	        {
	        	return GameLet.instance.m_dmaVideoPending?1:0;
	        }
	        else if (eventCode==MOVIE_EVENT_PAUSE)
	        {
	        	// NOOP
	        }
	        else if (eventCode==MOVIE_EVENT_RESUME)
	        {
	        	// NOOP
	        }
	        else if (eventCode==MOVIE_EVENT_STOP)
	        {
	        	GameLet.instance.endMovieView();
	        }
        }
        else
        {
	        GluVideoView videoView = GluVideoView.instance;

	        if (eventCode==MOVIE_EVENT_PLAY)
	        {
                boolean ok = videoView != null && videoView.setActiveMovie(movieName);
	        	if (ok) GameLet.instance.switchToMovieView();
                return ok?1:0;
	        }

	        if (videoView == null) return 0;

	        if (eventCode==MOVIE_EVENT_CHECKACTIVE)
	        {
	        	return videoView.videoPlaybackActiveOrPending()?1:0;
	        }
	        else if (eventCode==MOVIE_EVENT_PAUSE)
	        {
	        	videoView.pauseVideo();
	        }
	        else if (eventCode==MOVIE_EVENT_RESUME)
	        {
	        	videoView.resumeVideo();
	        }
	        else if (eventCode==MOVIE_EVENT_STOP)
	        {
	        	GameLet.instance.endMovieView();
	        }
	        else if (eventCode==MOVIE_EVENT_SET_TOUCH_SKIPPABLE)
	        {
	        	videoView.m_touchSkippable = arg==1;
	        }
        }

        return 0;
    }

    
    /**
     * Provides the byte array the C++ side writes audio data into.
     *
     * @param len the number of actual bytes which will represent the track
     * @return a byte array for which the audio track should initialize with
     */
    public static byte[] getAudioDataArray(int len)
    {
        if (DeviceSound.instance == null)
        {
            Debug.log("getAudioDataArray("+len+") called with DeviceSound instance null.");
            return null;
        }
        return DeviceSound.instance.getAudioDataArray(len);
    }

    /**
     * Facebook based event
     * @param eventCode facebook event type
     * @param iParam
     * @param stringArg
     * @param stringArg2
     * @return
     */
    public static int facebookEvent(int eventCode, int iParam, byte[] stringArg, char[] stringArg2) {
    	return GluFBConnect.facebookEvent(eventCode, iParam, stringArg, stringArg2);
    }

    /**
     * Global Navigation Service
     * @param eventCode
     * @param iParam
     * @param stringArg
     * @param stringArg2
     * @return
     */
    public static int gnsEvent(int eventCode, int iParam, byte[] stringArg, char[] stringArg2) {
        return GlobalNav.gnsEvent(eventCode, iParam, stringArg, stringArg2);
    }

    /**
     * Sound based event
     * @param eventCode mp3 event code
     * @param iParam
     * @param stringArg
     * @return int always 0 except for the is-music-playing event (16)
     */
    public static int mp3Event(int eventCode, int iParam, byte[] stringArg)
    {
    	if (eventCode == 1) DeviceSound.instance.playMP3(GluUtil.nativeBAToString(stringArg), (iParam!=0));
    	else if (eventCode == 2) DeviceSound.instance.pauseMP3();
    	else if (eventCode == 3) DeviceSound.instance.resumeMP3();
    	else if (eventCode == 4) DeviceSound.instance.seekToMP3(iParam);
    	else if (eventCode == 5) DeviceSound.instance.stopAndDestroyMP3();
    	else if (eventCode == 6) DeviceSound.instance.disableMP3();
    	else if (eventCode == 7) DeviceSound.instance.enableMP3();
    	else if (eventCode == 8) DeviceSound.instance.volumeUpMP3(iParam);
    	else if (eventCode == 9) DeviceSound.instance.volumeDownMP3(iParam);
    	else if (eventCode == 10) DeviceSound.instance.volumeMinMP3(iParam);
    	else if (eventCode == 11) DeviceSound.instance.volumeMaxMP3(iParam);
    	else if (eventCode == 15) DeviceSound.instance.volumeSetMP3(iParam);
    	else if (eventCode == 16) return DeviceSound.instance.isMP3Playing()?1:0;
    	return 0;
    }
    
    /**
     *
     * @param eventCode
     * @param iParam
     * @param stringArg
     * @return 1 or 0 with vairous event codes, but usually 0.
     */
    static public int systemEvent(int eventCode, int iParam, byte[] stringArg)
    {
    	if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED) 
    	{
    		GameLet.instance.onNativeDestroyed();
    	}
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_QUEUE_DESTROY)
        {
            GameLet.instance.queueDestroy();
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK)
        {
        	GameLet.instance.gameDisabledWakeLock();
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK)
        {
        	GameLet.instance.gameEnabledWakeLock();
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME)
        {
        	GameRenderer.instance.updateTime(iParam);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD)
        { 
        	GluUtil.showKeyboard(iParam==1);
            return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD)
        { 
        	GluUtil.hideKeyboard(); 
            return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE)
        {
        	return GluUtil.isResourceFile(new String(stringArg))?1:0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT)
        {
        	GluUtil.promptUserQuit();
        	return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_UPGRADE)
        {
        	GameLet.instance.upgradeLaunch();
        	return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_FORCED_UPGRADE)
        {
        	GameLet.instance.forcedUpgradeLaunch(iParam);
        	return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_MORE_GAMES)
        {
        	GameLet.instance.moreGamesLaunch();
        	return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_OPEN_URL)
        {
        	GameLet.instance.platformRequest(new String(stringArg), false, true);
        	return 0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_GET_TIME_SECONDS)
        {
        	return (int)(System.currentTimeMillis()/1000);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_SET_IN_GAME_STATUS)
        {
        	GameLet.instance.m_isInGame = iParam==1;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_SET_HOME_BUTTON_LOCATION)
        {
            GluCanvasOverlayGroup.instance.setVirtualButtonLocation(GluCanvasOverlayGroup.VIEW_HONEYCOMB_HOME_BUTTON, iParam);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_SET_BACK_BUTTON_LOCATION)
        {
            GluCanvasOverlayGroup.instance.setVirtualButtonLocation(GluCanvasOverlayGroup.VIEW_HONEYCOMB_BACK_BUTTON, iParam);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_IS_USER_WAKE_LOCK_ON)
        {
        	return GluUtil.isUserWakeLockOn()?1:0;
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_SET_USER_WAKE_LOCK_SETTING)
        {
        	GluUtil.setUserWakeLock(iParam==1);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_SET_CURSOR_VISIBILITY)
        {
            GluCursor.instance.setActive(iParam==1);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_IS_MORE_GAMES_AVAILABLE)
        {
        	if (GameLet.instance.isMoreGamesAvailable()) return 1;
        	return 0;
        } 
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_GET_FILE_MODIFIED_DATE_IN_SECONDS)
        {
        	if (stringArg!=null) return (int)GluUtil.fileModifiedInSecondsSince1970(new String(stringArg,0,stringArg.length));
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_PROFILER_REPORT_RESULT)
        {
        	ProfilerHelper.instance.reportInt(new String(stringArg,0,stringArg.length),iParam);
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_PROFILER_START)
        {
        	ProfilerHelper.instance.profileBegin(new String(stringArg,0,stringArg.length));
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_PROFILER_END)
        {
        	ProfilerHelper.instance.profileEnd(new String(stringArg,0,stringArg.length));
        }
        else if (eventCode == GluJNI.NATIVE_SYSTEM_EVENT_PROFILER_CLEAR)
        {
        	ProfilerHelper.instance.clear();
        }

        return 0;
	}

    /**
     *
     * @param eventCode
     * @param iParam
     * @param stringArg
     * @return result from Stereoscopy.stereoscopyEvent
     */
    static public int stereoscopyEvent(int eventCode, int iParam, byte[] stringArg)
    {
        return Stereoscopy.stereoscopyEvent(eventCode,iParam,stringArg);
    }

    /**
     * Event based on the Push
     * @param eventCode Push event code
     * @param iParam
     * @param stringArg
     * @return
     */    
    static public byte[] pushEvent(int eventCode, int iParam, byte[] stringArg)
    {
        return GluEmbeddedPush.pushEvent(eventCode,iParam,stringArg);
    }

    /**
     *
     * @param eventCode
     * @return
     */
    static public char[] tapjoyGetString(int eventCode)
    {
        return GluTapjoy.tapjoyGetString(eventCode);
    }

    /**
     *
     * @param eventCode
     * @param iParam
     * @param stringArg
     * @param stringArg2
     * @return
     */
    public static int tapjoyEvent(int eventCode, int iParam, byte[] stringArg, char[] stringArg2)
    {
        return GluTapjoy.tapjoyEvent(eventCode, iParam, stringArg, stringArg2);
    }

    /**
     *
     * @param eventCode
     * @param iParam
     * @param message
     * @return
     */
    static public int iapEvent(int eventCode, int iParam, byte[] message)
    {
        return IAP.iapEvent(eventCode, iParam, message);
    }

    /**
     *
     * @param eventCode
     * @param stringArg
     * @return
     */
    static public char[] iapGetter(int eventCode, byte[] stringArg)
    {
        return IAP.iapGetter(eventCode, stringArg);
    }

    /**
     *
     * @param eventCode
     * @param param
     * @param value
     * @return
     */
    static public int gameCenterEvent(int eventCode, int param, int value)
    {
        Debug.log("gameCenterEvent() is deprecated. Please switch to communityEvent(), achievementEvent(), leaderboardEvent()");
    	return GluOpenFeint.instance.handleEvent(eventCode, param, value);
    }

    /**
     *
     * @param eventCode
     * @param displayAt
     * @param expiresAt
     * @param message
     * @param payload
     * @return
     */
    static public int notificationEvent(int eventCode, long displayAt, long expiresAt, char[] message, char[] payload)
    {
         return OfflineNotificationManager.notificationEvent(eventCode, displayAt, expiresAt, message, payload);
    }

    /**
     *
     * @param eventCode
     * @param iParam
     * @param stringArg
     * @return always 0
     */
    static public int gameSpecificEvent(int eventCode, int iParam, byte[] stringArg)
    {
        if (eventCode == CUSTOM_EVENT_GUNBROS_SET_OK_TO_LOGIN_TO_FACEBOOK)
        {
            GluFBConnect.createFBCanLoginFile();
        }
        
        return 0;
    }

    /**
     *
     * @param eventBA
     * @param lParam
     * @param sParamBA
     * @param sParamCA
     * @return
     */
    static public int analyticsEvent(byte[] eventBA, long lParam, byte[] sParamBA, char[] sParamCA) {
        return GluFlurry.analyticsEvent(eventBA, lParam, sParamBA, sParamCA);
    }

    /**
     *
     * @param eventCode
     * @param iParam
     * @param stringArg
     * @return
     */
    static public char[] communityEvent(int eventCode, int iParam, byte[] stringArg) {

		// event 7 initializes OpenFeint on first use
		if ( eventCode==7 ) {
			if ( !GameLet.m_openFeintInitialized ) {
				Debug.log("OpenFeint initializing...");
				GameLet.instance.handlerInitializeOpenFeint();
				GameLet.m_openFeintInitialized = true;
			}
		}
		
        return GluOpenFeint.instance.communityEvent(eventCode, iParam, stringArg);
    }

    /**
     * Leader board event
     * @param leaderboardID the leader board ID
     * @param score long score to award to the player
     * @param fScore floating point score, submitted in place of score when not 0
     * @return return integer result from GluOpenFeint.leaderboardEvent
     */
    static public int leaderboardEvent(int leaderboardID, long score, float fScore) {
        return GluOpenFeint.instance.leaderboardEvent(leaderboardID, score, fScore);
    }

    /**
     * Achievement event
     * @param achievementID the achievement id
     * @param unlocked
     * @param currentValue
     * @param goalValue
     * @return return integer result from GluOpenFeint.achievementEvent
     */
    static public int achievementEvent(int achievementID, int unlocked, int currentValue, int goalValue) {
        return GluOpenFeint.instance.achievementEvent(achievementID, unlocked, currentValue, goalValue);
    }

    /**
     * Voice over IP based event
     * @param eventCode the voip event code
     * @param iParam
     * @param stringArg
     * @param stringArg2
     * @return
     */
    static public int voipEvent(int eventCode, int iParam, byte[] stringArg, char[] stringArg2) {
        return GluVOIP.voipEvent(eventCode, iParam, stringArg, stringArg2);
    }

    /**
     * PlayHaven based event
     * @param eventCode the PlayHaven event code
     * @param stringArg
     * @return
     */
    static public int playhavenEvent(int eventCode, byte[] stringArg) {
        return GluPlayHaven.playHavenEvent(eventCode, stringArg);
    }

    /**
     * @param eventCode The INSTRUCTION code from c++ side
     * @param iParam parameter in the form of integer
     * @param stringArg String 
     * @param stringArg2
     * @return integer result from MP.mpEvent
     */
    public static int mpEvent(int eventCode, int iParam, byte[] stringArg, char[] stringArg2)
    {
    	return MP.mpEvent(eventCode,iParam,stringArg,stringArg2);
    }

    /**
     * @param isOutgoing 1 if outgoing
     * @param size
     * @return byte array from MP
     */
    public static byte[] getMPBufferArray(int isOutgoing, int size)
    {
    	return MP.getMPBufferArray(isOutgoing,size);
    }	
}
