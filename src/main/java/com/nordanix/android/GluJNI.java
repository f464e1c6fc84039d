/*
 * Connects Java to the game's native library. It declares the native entry points and the integer
 * codes sent through them. It also adds Java wrappers that turn strings into byte arrays or move a
 * call onto GluView's event queue. The Safe wrappers post their native call through
 * GluView.instance.queueEvent and drop it when no view exists. The native work then happens on
 * that queue instead of the caller's thread. initResFileJ collects the resource, save and Facebook
 * directories as native byte strings and passes them to initResPaths in one call.
 */
package com.nordanix.android;

import java.io.FileDescriptor;

public class GluJNI {
    /**
     * Codes run from 1 to 22 and then 26 to 29. No constant here uses 23 to 25.
     */
    public static final int NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED               = 1;
    public static final int NATIVE_SYSTEM_EVENT_QUEUE_DESTROY                  = 2;
    public static final int NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK              = 3;
    public static final int NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK               = 4;
    public static final int NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME              = 5;
    public static final int NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD          = 6;
    public static final int NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD          = 7;
    public static final int NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE               = 8;
    public static final int NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT               = 9;
    public static final int NATIVE_SYSTEM_EVENT_UPGRADE                        = 10;
    public static final int NATIVE_SYSTEM_EVENT_MORE_GAMES                     = 11;
    public static final int NATIVE_SYSTEM_EVENT_OPEN_URL                       = 12;
    public static final int NATIVE_SYSTEM_EVENT_GET_TIME_SECONDS               = 13;
    public static final int NATIVE_SYSTEM_EVENT_SET_IN_GAME_STATUS             = 14;
    public static final int NATIVE_SYSTEM_EVENT_FORCED_UPGRADE                 = 15;
    public static final int NATIVE_SYSTEM_EVENT_SET_HOME_BUTTON_LOCATION       = 16;
    public static final int NATIVE_SYSTEM_EVENT_SET_BACK_BUTTON_LOCATION       = 17;
    public static final int NATIVE_SYSTEM_EVENT_IS_USER_WAKE_LOCK_ON           = 18;
    public static final int NATIVE_SYSTEM_EVENT_SET_USER_WAKE_LOCK_SETTING     = 19;
    public static final int NATIVE_SYSTEM_EVENT_SET_CURSOR_VISIBILITY          = 20;
    public static final int NATIVE_SYSTEM_EVENT_IS_MORE_GAMES_AVAILABLE        = 21;
    public static final int NATIVE_SYSTEM_EVENT_GET_FILE_MODIFIED_DATE_IN_SECONDS = 22;
    public static final int NATIVE_SYSTEM_EVENT_PROFILER_REPORT_RESULT         = 26;
    public static final int NATIVE_SYSTEM_EVENT_PROFILER_START                 = 27;
    public static final int NATIVE_SYSTEM_EVENT_PROFILER_END                   = 28;
    public static final int NATIVE_SYSTEM_EVENT_PROFILER_CLEAR                 = 29;

    /**
     * This second set restarts at 1, so its values overlap the NATIVE_SYSTEM_EVENT codes. A bare
     * number does not show which set it came from.
     */
    public static final int SYSTEM_EVENT_SUSPEND                               = 1;
    public static final int SYSTEM_EVENT_RESUME                                = 2;
    public static final int SYSTEM_EVENT_DESTROY                               = 3;
    public static final int SYSTEM_EVENT_GL_TEXTURES_LOST                      = 4;
    public static final int SYSTEM_EVENT_IAP_RESUME                            = 5;
    public static final int SYSTEM_EVENT_DIMENSIONS_CHANGED                    = 6;
    public static final int SYSTEM_EVENT_CHECKSUM                              = 7;
    public static final int SYSTEM_EVENT_INGAME_PAUSE                          = 8;
    public static final int SYSTEM_EVENT_SAVE_IMMEDIATELY                      = 9;
    public static final int SYSTEM_EVENT_SET_KEYPAD_OPEN                       = 10;
    public static final int SYSTEM_EVENT_CSTRINGTOKEY                          = 11;

    /**
     * Each colour format value spells out its bits per channel. For example, 565 means 5 red, 6
     * green and 5 blue bits.
     */
    public static final int COLOR_RGB444                                       = 444;
    public static final int COLOR_RGB565                                       = 565;
    public static final int COLOR_RGB888                                       = 888;

    /**
     * All text arguments cross as byte arrays, so callers have to convert strings first, as the
     * wrappers in this class do.
     */
    public static native int  initNativeLibrary(int width, int height, int textureSizeMax, byte[] locale, byte[] language,
                                                byte[] deviceID, byte[] versionMajor, byte[] versionMinor, byte[] versionMicro,
                                                byte[] platformVersion, byte[] timezone, byte[] deviceModel, byte[] packageID,
                                                byte[] countryCode, byte[] platformVersionNice);


    /**
     * JNI matches arguments by position. The order of these eighteen ints must therefore match the
     * native declaration exactly, whatever the Java parameter names are.
     */
    public static native void setJavaGeneratedConstants(int adsEnabled,
                                                        int arg1,
                                                        int lowEndBuild,
                                                        int buildVariant,
                                                        int keyboardSupported,
                                                        int accelerometerSupported,
                                                        int gyroscopeSupported,
                                                        int multiTouchSupported,
                                                        int multiTouchBroken,
                                                        int noIAP,
                                                        int lowHeapVGA,
                                                        int onlinePlayDisabled,
                                                        int displayListConfig,
                                                        int arg13,
                                                        int usesPSPControls,
                                                        int arg15,
                                                        int overrideOEMVolumeKeys,
                                                        int arg17);

    public static native void initGLAttributes(int colorFormat, int arg1, int arg2, int depthSize, int stencilSize);

    public static native int  initInternalResFile(FileDescriptor fd, byte[] file, int DEBUG, int OFFSET);

    public static void systemEventSafe(final int event, final int iparam, final byte[] param)
    {
        // With no GluView instance the event is silently dropped. Because this method returns
        // void, the caller cannot tell the difference.
        if (GluView.instance != null)
        {
            // The copy is taken now because the Runnable runs later. Changes the caller makes to
            // its own array after this call therefore cannot reach the native side. A null param
            // stays null.
            final byte[] param_ = param != null ? param.clone() : null;
            GluView.instance.queueEvent(new Runnable() {
                public void run() {
                    systemEvent(event, iparam, param_);
                }
            });
        }
    }

    /**
     * Calls the native side directly on the caller's thread. Its int result is discarded when the
     * call goes through systemEventSafe instead.
     */
    public static native int  systemEvent(int event, int iparam, byte[] param);

    /**
     * This one-argument overload goes through the queued path with iparam 0 and no data. It does
     * not go through the direct native call of the same name.
     */
    public static void systemEvent(int event) {
        systemEventSafe(event, 0, null);
    }
    
    public static native void doReferenceHandlingTest(char[][] test);
    
    public static native void gnsCallbackEvent(int event, int success, byte[] value);
    
    public static native int  iapCallbackEvent(int event, int success, byte[] value);

    /**
     * csPreserve is passed as null by both Java wrappers below.
     */
    public static native void javaToNativeFacebook(int event, final int success, byte[] value, char[][] csPreserve);
    
    public static void javaToNativeFacebook(int event, int success, byte[] value) {
        javaToNativeFacebook(event, success, value, null);
    }
    
    /**
     * Same queuing pattern as systemEventSafe, but no value array is sent, so nothing needs
     * copying. It does nothing when GluView.instance is null.
     */
    public static void javaToNativeFacebookSafe(final int event, final int success) {
        if (GluView.instance != null) {
            GluView.instance.queueEvent(new Runnable() {
                public void run() {
                    javaToNativeFacebook(event, success, null, null);
                }
            });
        }
    }
    
    public static int iapCallbackEventS(int event, int success, String stringVal) {
        // Uses the two-argument charArrayToByteArray with true, unlike nativeChecksumJ, which uses
        // the one-argument form. A null stringVal throws NullPointerException at toCharArray
        // before any native call.
        return iapCallbackEvent(event, success, GluUtil.charArrayToByteArray(stringVal.toCharArray(), true));
    }

    public static native long nativeChecksum(byte[] filename, int filenameLength, int fileSize, int FILEBLOCK, int OFFSET);

    public static long nativeChecksumJ(String filename, int fileSize, int FILEBLOCK, int OFFSET) {
        // filenameLength is taken from the converted array, so it counts the bytes
        // charArrayToByteArray produced, not the String's characters.
        byte[] filename_ = GluUtil.charArrayToByteArray(filename.toCharArray());
        return nativeChecksum(filename_, filename_.length, fileSize, FILEBLOCK, OFFSET);
    }

    public static native void closeJNILink();

    public static native int  initJNILink(byte[] path, int offset);

    public static int initResFileJ() {
        // createNoMedia is called on the resource directory before any path is converted and
        // passed to native code.
        String gluResPath   = GluUtil.filePathNoEnder(GluUtil.getResourceSDDirFilename());
        GluUtil.createNoMedia(gluResPath);
        // The resource and save directories go through filePathNoEnder. The Facebook directory
        // goes through filePathWithEnder. All three are converted with stringToNativeByteArray.
        byte[] res     = GluUtil.stringToNativeByteArray(gluResPath);
        byte[] saveDir = GluUtil.stringToNativeByteArray(GluUtil.filePathNoEnder(GluUtil.getLocalSaveDirectory()));
        byte[] temp    = GluUtil.stringToNativeByteArray(GluUtil.filePathWithEnder(GluUtil.getFacebookSaveDirectory()));

        initResPaths(res, saveDir, temp);

        // Returns 0 whenever it finishes, since initResPaths reports nothing back. Only an
        // exception from one of the GluUtil calls would interrupt it.
        return 0;
    }

    public static native void initResPaths(byte[] res, byte[] saveDir, byte[] temp);

    public static native void keyPressed(int keyCode);

    public static native void keyReleased(int keyCode);

    public static native void pointerDragged(int x, int y, int index);

    /**
     * Press, drag and release take the same (x, y, index) arguments, so a touch reported by one
     * call can be matched with the others by its index.
     */
    public static native void pointerPressed(int x, int y, int index);

    public static native void pointerReleased(int x, int y, int index);

	public static native void reportAccelerometerPosition(int x, int y, int z);

    public static native void requestAudioData();

    public static native void setAdDimensions(int height, int heightTV, int heightTablet, int marginL, int marginT, int marginR);

    public static native void tickAndDraw(int elapsed, int runMode);

    public static native void updateTime(int seconds);
    
    public static native void testNotification(long when);
}
