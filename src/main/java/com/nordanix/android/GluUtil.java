/*
 * Static helpers for the game's Android code: byte, char and string conversion, a small key/value
 * and JSON parser, big-endian and UTF-16 stream I/O, save-directory paths, SD card backup and
 * restore, HTTP and socket setup, Canvas drawing of gradients, buttons and wrapped text, and
 * platform calls made through reflection after a platform version check. Most helpers that touch
 * the app reach it through the static GameLet.instance, and the path helpers prefer
 * GluApplication.instance when it exists, so those calls need an initialised GameLet. Mutable
 * static state is small: the random generator (createRandomizer must run before getRandomInt), the
 * lazily built gradient Paint, the notification id counter and the video flags that
 * determineVideoPlaybackSettings fills. Backup, restore and isDataDirEmpty share one set of skip
 * rules over the local save directory.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Various tools that make programming in Java a bit nicer.
 */
public class GluUtil {

    /**
     * Fixed notification id; automatic ids drawn from sm_notID start at 100, so they stay clear of
     * it.
     */
    public static final int NOTIFICATION_DOWNLOAD_DONE = 1;

    public static final int SOCKET_BUFFER_SIZE = 8192;

    public static final String LINE_BREAK = "\n";

    /**
     * Integer.MAX_VALUE widened to long; its negative partner is -MAX_VALUE rather than
     * Integer.MIN_VALUE, so the two are exact negatives of each other.
     */
    public static final long INFINITY = Integer.MAX_VALUE;

    public static final long NEGATIVE_INFINITY = -Integer.MAX_VALUE;

    /**
     * Same pairing for the long range: -Long.MAX_VALUE, not Long.MIN_VALUE, so negating either
     * gives the other.
     */
    public static final long INFINITY_L = Long.MAX_VALUE;

    public static final long NEGATIVE_INFINITY_L = -Long.MAX_VALUE;

    /**
     * Each name spells its value's bits in binary, e.g. b11000000 is 0xC0 and b0000011111000000 is
     * 0x07C0.
     */
    public static final char b11100000 = (char) 0xE0;

    public static final char b11000000 = (char) 0xC0;

    public static final char b10000000 = (char) 0x80;

    public static final char b00111111 = (char) 0x3F;

    public static final char b00001111 = (char) 0x0F;

    public static final char b0000011111000000 = (char) 0x07C0;

    public static final char b0000111111000000 = (char) 0x0FC0;

    /**
     * A quarter turn in radians; calcRoundRectLineReduction multiplies a 0 to 1 distance ratio by
     * it to stay in the first quadrant of sine.
     */
    public static final float RAD_90DEG = (float) Math.PI / 2.0f;

    /**
     * Anchor codes keep the horizontal choice in the low two bits (0 left, 1 centre, 2 right) and
     * the vertical one in the next two (0 top, 4 centre, 8 bottom); combined names are sums, e.g.
     * CENTER_RIGHT is 4 + 2 = 6 and BOTTOM_CENTER is 8 + 1 = 9.
     */
    public static final int ANDROID_ANCHOR_TOP_LEFT = 0;

    public static final int ANDROID_ANCHOR_TOP = 0;

    public static final int ANDROID_ANCHOR_LEFT = 0;

    public static final int ANDROID_ANCHOR_TOP_CENTER = 1;

    public static final int ANDROID_ANCHOR_HCENTER = 1;

    public static final int ANDROID_ANCHOR_TOP_RIGHT = 2;

    public static final int ANDROID_ANCHOR_RIGHT = 2;

    public static final int ANDROID_ANCHOR_CENTER_LEFT = 4;

    public static final int ANDROID_ANCHOR_VCENTER = 4;

    public static final int ANDROID_ANCHOR_CENTER_CENTER = 5;

    public static final int ANDROID_ANCHOR_CENTER_RIGHT = 6;

    public static final int ANDROID_ANCHOR_BOTTOM_LEFT = 8;

    public static final int ANDROID_ANCHOR_BOTTOM = 8;

    public static final int ANDROID_ANCHOR_BOTTOM_CENTER = 9;

    public static final int ANDROID_ANCHOR_BOTTOM_RIGHT = 10;

    /**
     * Separate one-bit anchor flags; drawRoundEdge tests ANCHOR_RIGHT and ANCHOR_BOTTOM with a
     * bitwise AND, so flags combine, e.g. 8 | 4 = 12 for a bottom-right corner.
     */
    public static final int ANCHOR_TOP = 1;

    public static final int ANCHOR_BOTTOM = 4;

    public static final int ANCHOR_LEFT = 2;

    public static final int ANCHOR_RIGHT = 8;

    /**
     * Short-side thresholds in pixels; scaleRelativeToG1WithSpecialTabletLogic uses them as fixed
     * scale targets and isTabletSizeForAds compares against 640.
     */
    public static final int MINIMUM_REASONABLE_WVGA_DIMENSION = 480;

    public static final int MINIMUM_REASONABLE_DVGA_DIMENSION = 640;

    public static final int MINIMUM_REASONABLE_QXGA_DIMENSION = 1280;

    /**
     * Compared with TelephonyManager.getNetworkType() in isUserOnLTE.
     */
    public static final int NETWORK_TYPE_LTE = 13;

    /**
     * Platform version codes compared against GameLet.instance.m_platformVersionI throughout,
     * deciding whether a reflected call is attempted at all.
     */
    public static final int ANDROID_OS_1_0 = 1;

    public static final int ANDROID_OS_1_1 = 2;

    public static final int ANDROID_OS_1_5 = 3;

    public static final int ANDROID_OS_1_6 = 4;

    public static final int ANDROID_OS_2_0 = 5;

    public static final int ANDROID_OS_2_0_1 = 6;

    public static final int ANDROID_OS_2_1 = 7;

    public static final int ANDROID_OS_2_2 = 8;

    public static final int ANDROID_OS_2_3 = 9;

    public static final int ANDROID_OS_2_3_3 = 10;

    public static final int ANDROID_OS_3_0 = 11;

    public static final int ANDROID_OS_3_1 = 12;

    public static final int ANDROID_OS_3_2 = 13;

    public static final int ANDROID_OS_4_0 = 14;

    /**
     * Input source codes; reflectedMotionEventGetSource and reflectedKeyEventGetSource fall back
     * to INPUTDEVICE_SOURCE_TOUCHSCREEN when the real source cannot be read.
     */
    public static final int INPUTDEVICE_SOURCE_UNKNOWN = 0;

    public static final int INPUTDEVICE_SOURCE_KEYBOARD = 0x00000101;

    public static final int INPUTDEVICE_SOURCE_DPAD = 0x00000201;

    public static final int INPUTDEVICE_SOURCE_MOUSE = 0x00002002;

    public static final int INPUTDEVICE_SOURCE_TOUCHPAD = 0x00100008;

    public static final int INPUTDEVICE_SOURCE_TOUCHSCREEN = 0x00001002;

    public static final int INPUTDEVICE_SOURCE_TRACKBALL = 0x00010004;

    /**
     * Integer ids run consecutively from GLU_VIEW_ID_START to 4342361, then a separate block
     * starts at 4342388; a new entry must not reuse a value from either block.
     */
    public static final int GLU_VIEW_ID_START = 4342338;

    public static final int GLU_VIEW_ID_FRAME_LAYOUT_DMA = 4342339;

    public static final int GLU_VIEW_ID_FRAME_LAYOUT_GAME = 4342340;

    public static final int GLU_VIEW_ID_useforsomethingelse = 4342341;

    public static final int GLU_VIEW_ID_GLUVIEW = 4342342;

    public static final int GLU_VIEW_ID_ADSENSE1 = 4342343;

    public static final int GLU_VIEW_ID_ADSENSE2 = 4342344;

    public static final int GLU_VIEW_ID_ADMARVEL1 = 4342345;

    public static final int GLU_VIEW_ID_ADMARVEL2 = 4342346;

    public static final int GLU_VIEW_ID_ADMOB1 = 4342347;

    public static final int GLU_VIEW_ID_ADMOB2 = 4342348;

    public static final int GLU_VIEW_ID_TAPJOY_BANNER = 4342349;

    public static final int GLU_VIEW_ID_RDVG = 4342350;

    public static final int GLU_VIEW_ID_RES_DOWNLOAD_VIEW = 4342351;

    public static final int GLU_VIEW_ID_GCOG = 4342352;

    public static final int GLU_VIEW_ID_GCOG_BLACK_BG = 4342353;

    public static final int GLU_VIEW_ID_GCOG_HONEYCOMB_BACK = 4342354;

    public static final int GLU_VIEW_ID_GCOG_HONEYCOMB_HOME = 4342355;

    public static final int GLU_VIEW_ID_GCOG_CURSOR = 4342356;

    public static final int GLU_VIEW_ID_GCOG_ALERT = 4342357;

    public static final int GLU_VIEW_ID_GCOG_WEBVIEW = 4342358;

    public static final int GLU_VIEW_ID_GCOG_AD_CLOSE = 4342359;

    public static final int GLU_VIEW_ID_GCOG_DEBUG_WATERMARK = 4342360;

    public static final int GLU_VIEW_ID_GCOG_DEBUG_CONSOLE = 4342361;

    public static final int GLU_VIEW_ID_GLOBALNAV_OVERALL_VIEW = 4342388;

    public static final int GLU_VIEW_ID_GLOBALNAV_TITLE = 4342389;

    public static final int GLU_VIEW_ID_GLOBALNAV_BODY = 4342390;

    public static final int GLU_VIEW_ID_GLOBALNAV_TABS = 4342391;

    /**
     * Each value packs the leading bytes that getMIMEType compares for that format, e.g. bytes
     * 0xFF 0xD8 give 0xFFD8; MIME_TYPE_UNKNOWN is -1 so it cannot equal any of them, and
     * mimeTypeToExtension maps them back to a suffix.
     */
    public static final int MIME_TYPE_UNKNOWN = -1;

    public static final int MIME_TYPE_JPG = 0xFFD8;

    public static final int MIME_TYPE_PNG = 0x89504E47;

    public static final int MIME_TYPE_GIF = 0x47494638;

    public static final int MIME_TYPE_BMP = 0x424D;

    /**
     * Values returned by reflectedConfigurationNavigationHidden; UNDEFINED is its fallback on old
     * platforms and on errors.
     */
    public static final int CONFIGURATION_NAVIGATIONHIDDEN_UNDEFINED = 0;

    public static final int CONFIGURATION_NAVIGATIONHIDDEN_NO = 1;

    public static final int CONFIGURATION_NAVIGATIONHIDDEN_YES = 2;

    public static final int VIEW_STATUS_BAR_VISIBLE = 0;

    public static final int VIEW_STATUS_BAR_HIDDEN = 1;

    public static final int VIEW_STATUS_BAR_HIDE_NAVIGATION = 2;

    public static final int FEATURE_ACTION_BAR = 8;

    public static final int FEATURE_ACTION_BAR_OVERLAY = 9;

    public static final int FEATURE_ACTION_MODE_OVERLAY = 10;

    /**
     * 100 * 1024 = 102,400 bytes; shouldSkipGeneralFile leaves any larger file out of SD card
     * backup and restore.
     */
    public static final int FILE_BACKUP_SIZE_LIMIT = 100 * 1024;

    /**
     * Blend weights are out of 1 << 7 = 128, so a weight of 128 keeps a channel whole and 64
     * halves it.
     */
    public static final int BLEND_SHIFT = 7;

    /**
     * Shared by every gradient draw and created on first use by drawGradientRoundRect.
     */
    public static Paint m_gradientPaint = null;

    /**
     * Each filter multiplies by 0xFFFFFF, which leaves the image's colours as they are, then adds
     * the given RGB offset; basePaintButton uses CF_BUTTON_DEFAULT when passed null.
     */
    public static final LightingColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0xFFFFFF, 0xD38100);

    public static final LightingColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0xFFFFFF, 0xA0A0A0);

    public static final LightingColorFilter CF_BUTTON_DARK = new LightingColorFilter(0xFFFFFF, 0x464646);

    /**
     * Null until createRandomizer runs; getRandomInt and getRandomBoolean need it set.
     */
    public static Random randomizer = null;

    /**
     * Next automatic notification id; each sendNotification call that takes no id post-increments
     * it.
     */
    public static int sm_notID = 100;

    /**
     * Parameter list for a method taking one int; getMethod(String, String) uses it, matching
     * callbacks such as quitGameCallback(int which).
     */
    public static final Class[] DIALOG_CALLBACK_PARAMS = { int.class };

    public static final Class[] PARAMS_INT = { int.class };

    public static final Class[] PARAMS_BOOLEAN = { boolean.class };

    /**
     * Name of the one-byte boolean file in the secure save directory that loadUserWakeLockSettings
     * and saveUserWakeLockSettings share.
     */
    private static final String WAKE_LOCK_FILE = "wl";

    /**
     * File-name endings left out of SD card backup, restore and the isDataDirEmpty count; each is
     * matched with endsWith against the absolute path.
     */
    public static final String[] FILES_TO_SKIP_BACKUP = { "dlstatus.dat", "properties.dat", "backupnotify.dat",
            "events.dat", "events-test.dat", "events_test.dat", GameLet.RESOURCE_FILENAME, "tapjoy.dat", "debug.txt",
            "messages.txt", "priority.dat", "servers.txt", "session.dat", "crashcheck.dat", "alertbin.dat",
        "alertstr.txt" };

    /**
     * Name of the copy that copyVideoToSDCard places in the external files directory.
     */
    public static final String SD_CARD_VIDEO_FILENAME = "tmp.3gp";

    /**
     * Video flags, all false until determineVideoPlaybackSettings sets them; the getters further
     * down only read them.
     */
    private static boolean sm_shouldUseDMAActivity = false;

    private static boolean sm_shouldHideGameView = false;

    private static boolean sm_shouldShrinkGameView = false;

    private static boolean sm_canVideoViewHaveNegativeCoordinates = false;

    private static boolean sm_canVideoViewBeLargerThanScreen = false;

    private static boolean sm_canVideoViewSizeBeSlightlyInaccurate = false;

    /**
     * Public and read by canPlayVideo; nothing in this class assigns it.
     */
    public static boolean sm_canPlayVideo = false;

    /**
     * Each char is cut to its low byte and a zero byte is appended, e.g. "Hi" gives {0x48, 0x69,
     * 0}; a char above 0xFF loses its high byte.
     */
    public static final byte[] stringToNativeByteArray(String str) {
        return charArrayToByteArray(str.toCharArray(), true);
    }

    /**
     * Same byte narrowing as stringToNativeByteArray, without the terminator.
     */
    public static final byte[] stringToByteArray(String str) {
        return charArrayToByteArray(str.toCharArray());
    }

    /**
     * Copies the chars and appends '\0', so the result is one longer than the string: "ab" gives
     * {'a', 'b', '\0'}.
     */
    public static final char[] stringToNativeCharArray(String str) {
        char[] src = str.toCharArray();
        char[] ret = new char[src.length + 1];
        for (int i = 0; i < src.length; i++) {
            ret[i] = src[i];
        }
        ret[src.length] = '\0'; /* null terminator */
        return ret;
    }

    /**
     * Keeps at most maxNotIncludingNull chars, then adds '\0': "abcdef" with 3 gives {'a', 'b',
     * 'c', '\0'}, length 4; a maximum of 0 yields only the terminator.
     */
    public static final char[] stringToTruncatedNativeCharArray(String str, int maxNotIncludingNull) {
        char[] src = str.toCharArray();
        int len = Math.min(src.length, maxNotIncludingNull);
        char[] ret = new char[len + 1];
        for (int i = 0; i < len; i++) {
            ret[i] = src[i];
        }
        ret[len] = '\0'; /* null terminator */
        return ret;
    }

    public static final byte[] charArrayToByteArray(char[] ca) {
        return charArrayToByteArray(ca, false);
    }

    /**
     * nullTerminate adds one trailing zero byte; the cast keeps only the low eight bits of each
     * char.
     */
    public static final byte[] charArrayToByteArray(char[] ca, boolean nullTerminate) {
        byte[] ba = new byte[ca.length + (nullTerminate ? 1 : 0)];
        for (int i = 0; i < ca.length; i++) {
            ba[i] = (byte) ca[i];
        }
        if (nullTerminate) {
            ba[ca.length] = '\0';
        }
        return ba;
    }

    /**
     * The byte-to-char cast sign-extends, so a byte of -1 (0xFF) becomes char 0xFFFF rather than
     * 0x00FF.
     */
    public static final char[] byteArrayToCharArray(byte[] ba) {
        char[] ca = new char[ba.length];
        for (int i = 0; i < ba.length; i++) {
            ca[i] = (char) ba[i];
        }
        return ca;
    }

    /**
     * Only positive bytes map to true; zero and any byte with its top bit set (0x80 to 0xFF,
     * negative in Java) map to false.
     */
    public static final boolean[] byteArrayToBooleanArray(byte[] ba) {
        boolean[] boolA = new boolean[ba.length];
        for (int i = 0; i < boolA.length; i++) {
            boolA[i] = (ba[i] > 0);
        }
        return boolA;
    }

    /**
     * Index of the first '\0', like a C string length, or the full array length when no terminator
     * is present; an empty array gives 0.
     */
    public static final int nativeCharArrayLen(char[] ca) {
        for (int i = 0; i < ca.length; i++) {
            if (ca[i] == '\0') {
                return i;
            }
        }
        return ca.length;
    }

    /**
     * Zero-pads the hex digits to eight, e.g. 255 gives "0x000000ff"; a negative value already has
     * eight digits and gets no padding.
     */
    public static String getIntHexNice(int i) {
        String res = Integer.toHexString(i);
        while (res.length() < 8) {
            res = "0" + res;
        }
        return "0x" + res;
    }

    /**
     * Needs four bytes from offset, so a null array or an offset within three bytes of the end
     * returns "invalid" instead of throwing.
     */
    public static String getFourByteHexNice(byte[] ba, int offset) {
        if (ba == null || ba.length <= offset + 3) {
            return "invalid";
        }
        return "0x" + Integer.toHexString(ba[offset] << 24 | ba[offset + 1] << 16 | ba[offset + 2] << 8 | ba[offset + 3]);
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F', e.g. 11 gives "B"; callers pass a
     * single nibble.
     */
    public static String getMiniHexValue(int b) {
        char c;
        if (b <= 9) {
            c = (char) ('0' + b);
        } else {
            c = (char) ('A' + (b - 10));
        }
        return "" + c;
    }

    /**
     * Adds 256 to a negative byte to get its unsigned value, then prints the high and low nibble:
     * -1 becomes 255 and prints "FF", 10 prints "0A".
     */
    public static String getHexValue(byte b) {
        int i;
        if (b < 0) {
            i = 256 + b;
        } else {
            i = b;
        }
        return getMiniHexValue(i >> 4) + getMiniHexValue(i & 0x0F);
    }

    /**
     * Bytes 32 through 127 print as themselves; control bytes and negative bytes print as '.'.
     */
    public static String getPrintableChar(byte b) {
        if (b >= 32 && b <= 127) {
            return "" + (char) b;
        }
        return ".";
    }

    public static Vector<String> simpleTokenizer(String str, String delim) {
        return simpleTokenizer(str, delim, null);
    }

    /**
     * Splits on each occurrence of the delimiter string and keeps empty fields: "a,,b" gives [a,
     * "", b], "a," gives [a, ""], and a string without the delimiter gives one token. index starts
     * at -delim.length() so the first search begins at 0. When a vector is passed, tokens are
     * appended to it, which lets trueWrapText gather words from several lines into one list. The
     * delimiter must not be empty, or the search would keep finding it at the same index.
     */
    public static Vector<String> simpleTokenizer(String str, String delim, Vector<String> tokens) {
        if (tokens == null) {
            tokens = new Vector<String>();
        }
        int index, prevIndex;
        prevIndex = 0;
        index = -delim.length();
        while (true) {
            index = str.indexOf(delim, index + delim.length());
            if (index == -1) {
                break;
            }
            tokens.addElement(str.substring(prevIndex, index));
            prevIndex = index + delim.length();
        }
        tokens.addElement(str.substring(prevIndex));
        return tokens;
    }

    public static Vector<String> simpleTokenizer(String str, byte delim) {
        return simpleTokenizer(str, delim, null);
    }

    /**
     * Same splitting as the String version with a single byte value as the delimiter, stepping one
     * character past each match.
     */
    public static Vector<String> simpleTokenizer(String str, byte delim, Vector<String> tokens) {
        if (tokens == null) {
            tokens = new Vector<String>();
        }
        int index, prevIndex;
        prevIndex = 0;
        index = -1;
        while (true) {
            index = str.indexOf(delim, index + 1);
            if (index == -1) {
                break;
            }
            tokens.addElement(str.substring(prevIndex, index));
            prevIndex = index + 1;
        }
        tokens.addElement(str.substring(prevIndex));
        return tokens;
    }

    public static Vector<String> simpleTokenizer(byte[] str, int maxLen, byte delim) {
        return simpleTokenizer(str, maxLen, delim, null);
    }

    /**
     * Works on raw bytes: only indexes below maxLen are searched, so bytes past maxLen in a larger
     * buffer are ignored, and each token is decoded as UTF-8 by BA_substring.
     */
    public static Vector<String> simpleTokenizer(byte[] str, int maxLen, byte delim, Vector<String> tokens) {
        if (tokens == null) {
            tokens = new Vector<String>();
        }
        int index, prevIndex;
        prevIndex = 0;
        index = -1;
        while (true) {
            index = BA_indexOf(str, maxLen, delim, index + 1);
            if (index == -1) {
                break;
            }
            tokens.addElement(BA_substring(str, maxLen, prevIndex, index));
            prevIndex = index + 1;
        }
        Debug.log("FINAL maxLen=" + maxLen + "  prevIndex=" + prevIndex);
        // The tail after the last delimiter is always added, so a buffer ending in the delimiter
        // yields a trailing empty token.
        tokens.addElement(BA_substring(str, maxLen, prevIndex));
        return tokens;
    }

    /**
     * Narrows the long to int before formatting.
     */
    public static String getBytesStringNice(long number) {
        return getBytesStringNice((int) number);
    }

    /**
     * Inserts commas from the right for at most two groups: 1234 gives "1,234" and 1234567 gives
     * "1,234,567"; a ten-digit value keeps four digits in front, e.g. "2147,483,647".
     */
    public static String getBytesStringNice(int number) {
        String str = "" + number;
        if (str.length() > 6) {
            str = str.substring(0, str.length() - 6) + "," + str.substring(str.length() - 6, str.length() - 3) + ","
                    + str.substring(str.length() - 3);
        } else if (str.length() > 3) {
            str = str.substring(0, str.length() - 3) + "," + str.substring(str.length() - 3);
        }
        return str;
    }

    public static String getKilobyteString(long bytes) {
        return getKilobyteString((int) bytes);
    }

    /**
     * Shifts right by 10, dividing by 1024 with truncation, then groups digits: 1,536,000 bytes
     * gives 1500 and prints "1,500KB".
     */
    public static String getKilobyteString(int bytes) {
        return GluUtil.getBytesStringNice(bytes >> 10) + "KB";
    }

    public static String getMegabyteString(long bytes) {
        return getMegabyteString((int) bytes);
    }

    /**
     * Shifts right by 20 with truncation and no grouping: 1,572,864 bytes (1.5 MiB) prints "1MB".
     */
    public static String getMegabyteString(int bytes) {
        return (bytes >> 20) + "MB";
    }

    /**
     * String.replace(CharSequence, CharSequence) replaces every literal occurrence in one call, so
     * oldStr is matched as plain text, never as a regular expression.
     */
    public static String replaceAllNotRegex(String str, String oldStr, String newStr) {
        int index = 0;
        while (true) {
            index = str.indexOf(oldStr, index);
            if (index == -1) {
                return str;
            }
            str = str.replace(oldStr, newStr);
            index += newStr.length();
        }
    }

    /**
     * Reads up to the first zero byte, or the whole array, and widens each byte to a char one for
     * one with no charset decoding.
     */
    public static String nativeBAToString(byte[] original) {
        int idx = 0;
        while (idx < original.length && original[idx] != 0) {
            idx++;
        }
        char[] ca = new char[idx];
        for (int i = 0; i < ca.length; i++) {
            ca[i] = (char) original[i];
        }
        return new String(ca);
    }

    /**
     * Treats '\0' as whitespace too, so minimizeWhitespace also collapses NUL padding.
     */
    public static boolean isWhitespaceChar(char ch) {
        return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\0';
    }

    /* Replaces all groups of whitespaces characters with single space characters. */
    public static char[] minimizeWhitespace(char[] original) {
        // Collects each non-whitespace run as a token and joins the tokens with single spaces. A
        // run is closed by the first whitespace char after it, and start moves to the first char
        // of the next run. Example: "a  b\t" gives tokens [a, b] and returns "a b"; the last run
        // is only added when the final char is not whitespace, so trailing whitespace vanishes.
        // Leading whitespace closes an empty first token, so " a" returns " a". Null or empty
        // input gives an empty array.
        char[] ret;
        if (original == null || original.length == 0) {
            ret = new char[0];
        } else {
            Vector<String> tokens = new Vector<String>();
            int start = 0;
            boolean lastWasWhitespace = false;
            for (int i = 0; i < original.length; i++) {
                if (isWhitespaceChar(original[i])) {
                    if (!lastWasWhitespace) {
                        tokens.addElement(new String(original, start, i - start));
                    }
                    lastWasWhitespace = true;
                } else {
                    if (lastWasWhitespace) {
                        start = i;
                    }
                    lastWasWhitespace = false;
                }
            }
            if (!isWhitespaceChar(original[original.length - 1])) {
                tokens.addElement(new String(original, start, original.length - start));
            }
            String ret2 = "";
            for (int i = 0; i < tokens.size(); i++) {
                if (i == 0) {
                    ret2 = tokens.elementAt(i);
                } else {
                    ret2 = ret2 + " " + tokens.elementAt(i);
                }
            }
            ret = ret2.toCharArray();
        }
        return ret;
    }

    /** List of parameters is in a comma separated list key/value pairs */
    public static String[] parseURLParamsAsStringArray(String params) {
        // Splits on commas, then each pair at its first '=', putting the key at an even index and
        // the value after it: "a=1,b=x=y" gives [a, 1, b, x=y]. A pair without '=' makes substring
        // throw, and the catch turns the whole result into an empty array, not a partial one.
        // Values cannot contain commas.
        String[] ret = null;
        try {
            Vector<String> list = simpleTokenizer(params, ",");
            ret = new String[list.size() << 1];
            for (int i = 0; i < list.size(); i++) {
                String key = list.elementAt(i).substring(0, list.elementAt(i).indexOf('='));
                String value = list.elementAt(i).substring(list.elementAt(i).indexOf('=') + 1);
                ret[i << 1] = key;
                ret[i << 1 | 1] = value;
            }
        } catch (Exception ex) {
            Debug.log("Error parsing URL params: " + params, ex);
            ret = new String[0];
        }
        return ret;
    }

    /** List of parameters is in a comma separated list key/value pairs */
    public static Hashtable<String, String> parseURLParamsAsHashtable(String params) {
        // Walks the key/value array two entries at a time; a repeated key keeps its last value.
        String[] kvPairs = parseURLParamsAsStringArray(params);
        Hashtable<String, String> ret = new Hashtable<String, String>();
        for (int i = 0; i < kvPairs.length; i += 2) {
            ret.put(kvPairs[i], kvPairs[i + 1]);
        }
        return ret;
    }

    /** List of parameters is in a comma separated list key/value pairs */
    public static Bundle parseURLParamsAsBundle(String params) {
        // Same pairing as the Hashtable variant, stored as Bundle strings.
        String[] kvPairs = parseURLParamsAsStringArray(params);
        Bundle ret = new Bundle();
        for (int i = 0; i < kvPairs.length; i += 2) {
            ret.putString(kvPairs[i], kvPairs[i + 1]);
        }
        return ret;
    }

    public static MixedHash parseJSONAsMixedHash(String json) throws Exception {
        // Goes through the char[] overload, which collapses whitespace before parsing.
        return parseJSONAsMixedHash(json.toCharArray());
    }

    public static MixedHash parseJSONAsMixedHash(char[] json) throws Exception {
        return parseJSONAsMixedHash(json, false);
    }

    /*
     * Extremely basic JSON parser. Only handles one or two levels of nesting.
     */
    public static MixedHash parseJSONAsMixedHash(char[] json, boolean whitespaceOptimized) throws Exception {
        // Parses in one left-to-right scan driven by flags: inQuotes marks string text, key holds
        // the last quoted name until its value is stored, isValue is set by ':' and cleared once a
        // value is stored, and bracesLevel counts open '{'. A quoted value is stored as a string,
        // an object at level 2 is copied out and parsed recursively, objects between '[' and ']'
        // collect into a vector, and anything else ending at ',' or '}' is parsed as an int.
        MixedHash ret = new MixedHash();
        if (!whitespaceOptimized) {
            // minimizeWhitespace also collapses runs of spaces inside quoted strings; the
            // recursive call for nested objects passes true, so already-minimized text is not
            // processed twice.
            json = minimizeWhitespace(json);
        }
        Debug.log("Parsing JSON as MixedHash:");
        Debug.log(json);
        int i;
        int bracesLevel = 0;
        boolean inQuotes = false;
        boolean escapeChar = false;
        String key = null;
        boolean isValue = false, isArray = false;
        Vector<MixedHash> array = null;
        int curParseStart = -1;
        int valueStart = -1;
        level1: for (i = 0; i < json.length; i++) {
            // Inside a nested object every char is skipped until the first '}', so a nested object
            // cannot hold braces of its own or a '}' inside a string value.
            if (bracesLevel == 2) {
                if (json[i] == '}') {
                    bracesLevel--;
                    // Parse the nested object on its own.
                    char[] littleJSON = new char[i - curParseStart + 1];
                    // Copies from the nested '{' (curParseStart, recorded when level 2 was
                    // entered) through this '}' inclusive, so the recursive parse gets a complete
                    // object: for {"a": {"b": 1}} the slice is {"b": 1}.
                    System.arraycopy(json, curParseStart, littleJSON, 0, littleJSON.length);
                    MixedHash littleJSONHash = parseJSONAsMixedHash(littleJSON, true);
                    // Inside an array the parsed object is appended and key stays set until ']'
                    // stores the vector; otherwise the object becomes the value of the pending
                    // key.
                    if (isArray) {
                        array.addElement(littleJSONHash);
                    } else if (isValue) {
                        ret.putMixedHash(key, littleJSONHash);
                        isValue = false;
                        key = null;
                    } else {
                        throw new Exception("Freak error at char " + i + ". Out of second level curvy brace but not a value.");
                    }
                }
                continue level1;
            }

            // A backslash outside an escape marks the next char as escaped; the backslash itself
            // stays in any extracted string, because substrings are taken straight from the input.
            if (json[i] == '\\' && !escapeChar) {
                escapeChar = true;
                continue level1;
            }

            // An unescaped quote toggles inQuotes. The opening quote records where the text
            // starts; the closing one stores the text as the key when no ':' has been seen yet, or
            // as a string value of the pending key.
            if (json[i] == '"' && !escapeChar) {
                if (!inQuotes) {
                    curParseStart = i + 1;
                } else {
                    if (!isValue) {
                        key = new String(json, curParseStart, i - curParseStart);
                    } else {
                        ret.putString(key, new String(json, curParseStart, i - curParseStart));
                        key = null;
                        isValue = false;
                    }
                    curParseStart = -1;
                }
                if (!inQuotes) {
                    inQuotes = true;
                } else {
                    inQuotes = false;
                }
            } else if (json[i] == ':' && !inQuotes) {
                // valueStart is only needed for numbers. The text from here to the next ',' or '}'
                // is what the branch for those chars below parses.
                isValue = true;
                valueStart = i + 1;
            } else if (json[i] == '{' && !inQuotes) {
                // Level 1 is the outer object; reaching level 2 requires a pending key, and the
                // brace position is kept for the copy made when the matching '}' arrives.
                bracesLevel++;
                if (bracesLevel == 2) {
                    if (!isValue) {
                        throw new Exception("Failed to parse JSON, bad second level curvy brace with no key at " + i + "...");
                    }
                    curParseStart = i;
                }
            } else if (json[i] == '[' && !inQuotes) {
                if (!isValue) {
                    throw new Exception("Failed to parse JSON, in bracket but no key has been parsed at " + i + "...");
                }
                // Arrays are accepted only as values and only of objects; the vector collects the
                // objects parsed at level 2.
                isArray = true;
                array = new Vector<MixedHash>();
            } else if (json[i] == ']' && !inQuotes) {
                if (!isValue) {
                    throw new Exception("Failed to parse JSON, in bracket but no key has been parsed at " + i + "...");
                }
                // Closing the array stores the collected objects under the pending key and resets
                // the key state for the next pair.
                isArray = false;
                ret.putMixedHashVector(key, array);
                isValue = false;
                key = null;
                array = null;
            } else if ((json[i] == ',' || json[i] == '}') && !inQuotes) {
                // Assume we are parsing an integer.
                if (key != null && !isArray) {
                    // The text between ':' and this ',' or '}' is trimmed and parsed as an int; a
                    // value such as true or 1.5 makes the whole parse throw. key is already null
                    // after string, object and array values, so those are not parsed a second time
                    // here.
                    String intMe = new String(json, valueStart, i - valueStart).trim();
                    try {
                        ret.putInt(key, Integer.parseInt(intMe));
                        key = null;
                        isValue = false;
                    } catch (Exception e) {
                        throw new Exception("Error at " + i + " could not parse assumed integer: " + intMe);
                    }
                }
            }

            /** I KNOW THIS RESETS TO ZERO EVERY ITERATION. DON'T FREAK OUT. */
            escapeChar = false;
        }
        return ret;
    }

    public static String parseMixedHashAsJSON(MixedHash hash) {
        // Writes each key by its type: ints bare, strings in quotes with their text as stored,
        // nested hashes and vectors of hashes recursively, giving the shape parseJSONAsMixedHash
        // reads. Keys of any other type are logged and left out. An exception anywhere yields "{
        // }".
        StringBuilder sb = new StringBuilder("{ ");
        try {
            Vector<String> keys = hash.getKeysAsStringVector();
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.elementAt(i);
                if (hash.isInteger(key)) {
                    sb.append("\"" + key + "\": " + hash.getInt(key));
                } else if (hash.isString(key)) {
                    sb.append("\"" + key + "\": \"" + hash.getString(key) + "\"");
                } else if (hash.isMixedHash(key)) {
                    sb.append("\"" + key + "\": " + parseMixedHashAsJSON(hash.getMixedHash(key)));
                } else if (hash.isVector(key)) {
                    sb.append("\"" + key + "\": ");
                    sb.append("[ ");
                    Vector<MixedHash> values = hash.getMixedHashVector(key);
                    for (int j = 0; j < values.size(); j++) {
                        sb.append(parseMixedHashAsJSON(values.elementAt(j)));
                        if (j != values.size() - 1) {
                            sb.append(", ");
                        }
                    }
                    sb.append(" ]");
                } else {
                    Debug.log("Unknown object mixedhash->json: " + key);
                    continue;
                }

                // A separator follows every key but the last in the key list; a key left out jumps
                // past this through continue.
                if (i != keys.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(" }");
            return sb.toString();
        } catch (Exception ex) {
            Debug.log("Failed to parse mixed hash as JSON.", ex);
        }
        return "{ }";
    }

    /**
     * Turns null into the four-letter text "null"; safeStringNullCheck treats that text as null
     * again.
     */
    public static String safeString(String str) {
        return str == null ? "null" : str;
    }

    /**
     * True for a real null and for the literal text "null", as produced by safeString.
     */
    public static boolean safeStringNullCheck(String str) {
        return str == null ? true : str.equals("null");
    }

    /**
     * Keeps only digits and '.', e.g. "$1,234.50" gives "1234.50"; signs, commas and symbols are
     * dropped.
     */
    public static String stripCurrency(String str) {
        String ret = "";
        char[] original = str.toCharArray();
        for (int i = 0; i < original.length; i++) {
            if (original[i] == '.' || (original[i] >= '0' && original[i] <= '9')) {
                ret += original[i];
            }
        }
        return ret;
    }

    /**
     * Joins with ", " and no brackets; an empty vector gives "".
     */
    public static String stringVectorToPrintableList(Vector<String> v) {
        String ret = "";
        for (int i = 0; i < v.size(); i++) {
            ret += (i > 0 ? ", " : "") + v.elementAt(i);
        }
        return ret;
    }

    public static String grabVersionString() throws Exception {
        PackageInfo pi;
        // Flag -1 sets every flag bit for getPackageInfo; a missing package throws, and the
        // exception goes to the caller.
        pi = GameLet.instance.getPackageManager().getPackageInfo(GameLet.instance.getPackageName(), -1);

        String version = pi.versionName;
        Debug.log("Base version string: " + version);
        if (version.length() == 0) {
            return "";
        }

        char[] ca = version.toCharArray();

        int pos;
        // Keeps the leading run of digits and dots: "1.2.3b" returns "1.2.3", while "v1.0" returns
        // "" because its first char already stops the scan.
        for (pos = 0; pos < ca.length; pos++) {
            if (ca[pos] != '.' && !(ca[pos] >= '0' && ca[pos] <= '9')) {
                break;
            }
        }
        if (pos == 0) {
            return "";
        }
        return version.substring(0, pos);
    }

    public static String safeStringTruncate(String str, int maxLen) {
        // Returns the string unchanged when it is no longer than maxLen.
        return str.length() > maxLen ? str.substring(0, maxLen) : str;
    }

    public static byte[] utf16ToUtf8(String utf16Str, boolean nullTerminate) {
        // Encodes in two passes over the UTF-16 chars: the first counts output bytes (1 below
        // 0x80, 2 up to 0x7FF, 3 otherwise) so dst can be sized exactly, the second writes them,
        // one char at a time into dst.
        char[] src = utf16Str.toCharArray();
        int wcharIdx = 0;
        int len = 0;
        for (int i = 0; i < src.length; i++) {
            char tmp = src[i];

            if (tmp >= 0x0080 && tmp <= 0x07FF) {
                len += 2;
            } else if (tmp < 0x0800 && tmp >= 0) {
                len++;
            } else {
                len += 3;
            }
        }

        char[] dst = new char[len];
        for (int i = 0; i < len; i++) {
            char tmp = src[wcharIdx];
            /* Is it two bytes? */
            if (tmp >= 0x0080 && tmp <= 0x07FF) {
                // Two-byte form: 0xC0 plus the top five bits, then 0x80 plus the low six; U+00E9
                // gives 0xC3 0xA9.
                dst[i] = (char) (0xC0 | tmp >> 6);
                i++;
                if (i >= len) {
                    break;
                }
                dst[i] = (char) (0x80 | (tmp & 0x3F));
            } else if (tmp < 0x0800 && tmp >= 0) {
                /* Not multibyte */
                dst[i] = tmp;
                // A NUL char ends encoding early; the rest of dst stays zero.
                if (tmp == 0) {
                    break;
                }
            } else {
                /* Three bytes */
                dst[i] = (char) (0xE0 | tmp >> 12);
                i++;
                if (i >= len) {
                    break;
                }
                // The three-byte form starts with 0xE0 plus the top four bits, then two
                // continuation bytes of six bits each: U+20AC gives 0xE2, 0x82, 0xAC.
                dst[i] = (char) (0x80 | ((tmp >> 6) & 0x3F));
                i++;
                if (i >= len) {
                    break;
                }
                dst[i] = (char) (0x80 | (tmp & 0x3F));
            }
            wcharIdx++;
        }
        // dst holds only values up to 0xFF, so the narrowing in charArrayToByteArray keeps every
        // byte; nullTerminate adds one zero.
        return charArrayToByteArray(dst, nullTerminate);
    }

    public static String utf8ToUtf16(byte[] str) {
        String ret;
        try {
            // Falls back to the platform default charset when the UTF-8 decode throws.
            ret = new String(str, "UTF-8");
        } catch (Exception e) {
            ret = new String(str);
            Debug.log("WARNING: Could not UTF-8 decode string... " + ret);
        }
        return ret;
    }

    /**
     * Keeps the text after the last '.', e.g. "com.a.Game" gives "Game"; null becomes "".
     */
    public static String stripPackagePrefix(String packageName) {
        if (packageName == null) {
            packageName = "";
        } else if (packageName.lastIndexOf(".") != -1) {
            packageName = packageName.substring(packageName.lastIndexOf(".") + 1);
        }
        return packageName;
    }

    public static char[][] createLongNativeCAListFromNativeCharDoubleArray(char[][] nativeCACA, int numFields) {
        // Regroups a flat list of records, each made of numFields consecutive char arrays, into
        // one array per field. Slot 0 holds the number of input arrays (not records) as a single
        // char plus '\0', so the count must fit in a char; slot f + 1 concatenates field f of
        // every record with nothing added between pieces. Example: numFields 2 and inputs [a0, b0,
        // a1, b1] give slot 0 = {4, '\0'}, slot 1 = a0a1, slot 2 = b0b1.
        char[][] ret = new char[numFields + 1][];
        // First count.. always one field.
        char[] lengthArray = new char[] { (char) nativeCACA.length, '\0' };
        ret[0] = lengthArray;

        // Remaining is unpacked array, each in a complete bank.
        int srcOffset, i;
        for (srcOffset = 0; srcOffset < numFields; srcOffset++) {
            int length = 0;
            for (i = srcOffset; i < nativeCACA.length; i += numFields) {
                length += nativeCACA[i].length;
            }
            char[] current = new char[length];

            int curPos = 0;
            for (i = srcOffset; i < nativeCACA.length; i += numFields) {
                System.arraycopy(nativeCACA[i], 0, current, curPos, nativeCACA[i].length);
                curPos += nativeCACA[i].length;
            }
            ret[srcOffset + 1] = current;
        }

        return ret;
    }

    /**
     * Builds exactly places digits from the right, padding with zeros: 42 with 4 places gives
     * "0042", and 12345 with 3 places gives "345". Places above 10 still produce only 10 digits.
     */
    public static String intToStringWithLeadingZeroes(int amount, int places) {
        String ret = "";
        if (places >= 10) {
            ret += (char) ((amount / 1000000000) + '0');
        }
        if (places >= 9) {
            ret += (char) (((amount % 1000000000) / 100000000) + '0');
        }
        if (places >= 8) {
            ret += (char) (((amount % 100000000) / 10000000) + '0');
        }
        if (places >= 7) {
            ret += (char) (((amount % 10000000) / 1000000) + '0');
        }
        if (places >= 6) {
            ret += (char) (((amount % 1000000) / 100000) + '0');
        }
        if (places >= 5) {
            ret += (char) (((amount % 100000) / 10000) + '0');
        }
        if (places >= 4) {
            ret += (char) (((amount % 10000) / 1000) + '0');
        }
        if (places >= 3) {
            ret += (char) (((amount % 1000) / 100) + '0');
        }
        if (places >= 2) {
            ret += (char) (((amount % 100) / 10) + '0');
        }
        if (places >= 1) {
            ret += (char) ((amount % 10) + '0');
        }
        return ret;
    }

    /**
     * Expects dollars, '.', then exactly two cent digits. The dot is removed and the number scaled
     * by 100 to hundredths of a cent, the percentage is applied with integer division, and the
     * result is printed with four decimals. Example: "12.34" at 50 gives 1234 * 100 = 123400, cut
     * 61700, and returns "6.1700".
     */
    public static String getStringCurrencyFromPercent(String stringDPointCC, int percentage) throws Exception {
        if (stringDPointCC.length() < 4) {
            throw new Exception("Currency string must be formatted Dollars.CC (c = cents)");
        } else if (stringDPointCC.charAt(stringDPointCC.length() - 3) != '.') {
            throw new Exception("Currency string must have exactly two digits for cents, and must contain cents.");
        }

        int hundredthCents = Integer.parseInt(stringDPointCC.substring(0, stringDPointCC.length() - 3)
                + stringDPointCC.substring(stringDPointCC.length() - 2)) * 100;
        int cut = hundredthCents * percentage / 100;

        return (cut / 10000) + "." + GluUtil.intToStringWithLeadingZeroes(cut % 10000, 4);
    }

    /**
     * Accepts up to 16 hex digits in either case and returns the decimal text, or null for null,
     * longer or non-hex input; sixteen digits with the top bit set come out negative because the
     * value lands in a signed long.
     */
    public static String hexStringToLongString(String hexString) {
        String lowerHex;
        if (hexString == null || hexString.length() > 16) {
            return null;
        }
        lowerHex = hexString.toLowerCase();
        for (int i = 0; i < lowerHex.length(); i++) {
            if (!(lowerHex.charAt(i) >= '0' && lowerHex.charAt(i) <= '9') && !(lowerHex.charAt(i) >= 'a' && lowerHex.charAt(i) <= 'f')) {
                return null;
            }
        }
        return hexStringToLong(lowerHex) + "";
    }

    public static long hexStringToLong(String hexString) {
        // Adds each digit shifted left four bits per position from the right: "1f" gives 15 + (1
        // << 4) = 31. Digits must be lowercase, as hexStringToLongString supplies.
        long ret = 0;
        for (int i = 0; i < hexString.length(); i++) {
            char ch = hexString.charAt(hexString.length() - i - 1);
            long tmp;
            if (ch >= '0' && ch <= '9') {
                tmp = ch - '0';
            } else {
                tmp = (ch - 'a') + 10;
            }

            // Each hex digit is four bits.
            ret += (tmp << (i << 2));
        }
        return ret;
    }

    /**
     * Linear search from startPos up to but not including maxLen; maxLen, not ba.length, bounds
     * it, so it must not exceed the array length.
     */
    public static int BA_indexOf(byte[] ba, int maxLen, byte ch, int startPos) {
        for (int ret = startPos; ret < maxLen; ret++) {
            if (ba[ret] == ch) {
                return ret;
            }
        }
        return -1;
    }

    /**
     * Decodes bytes from start up to maxLen as UTF-8, falling back to the default charset if that
     * throws.
     */
    public static String BA_substring(byte[] ba, int maxLen, int start) {
        String ret;
        try {
            ret = new String(ba, start, maxLen - start, "UTF-8");
        } catch (Exception e) {
            ret = new String(ba, start, maxLen - start);
            Debug.log("WARNING: Could not UTF-8 decode string... " + ret);
        }
        return ret;
    }

    /**
     * Same decoding for start (inclusive) to end (exclusive); maxLen is not used here.
     */
    public static String BA_substring(byte[] ba, int maxLen, int start, int end) {
        String ret;
        try {
            ret = new String(ba, start, end - start, "UTF-8");
        } catch (Exception e) {
            ret = new String(ba, start, end - start);
            Debug.log("WARNING: Could not UTF-8 decode string... " + ret);
        }
        return ret;
    }

    /**
     * Adds 256 to negative values: byte -1 gives 255 and -128 gives 128.
     */
    public static int unsignedByteToInt(byte b) {
        int i = b;
        if (i < 0) {
            i = i + 256;
        }
        return i;
    }

    public static float sumFloatArray(float[] arr) {
        float res = 0.0f;
        for (int i = 0; i < arr.length; i++) {
            res += arr[i];
        }
        return res;
    }

    public static int sumIntArray(int[] arr) {
        int res = 0;
        for (int i = 0; i < arr.length; i++) {
            res += arr[i];
        }
        return res;
    }

    /**
     * 16.16 fixed point: 1.5 becomes 1.5 * 65536 = 98304, with the cast truncating toward zero.
     */
    public static int floatToFixed(float f) {
        return (int) (f * 65536);
    }

    public static float fixedToFloat(int i) {
        return i / 65536.0f;
    }

    /**
     * The shift by 16 matches the 65536 factor of floatToFixed; fixedToInt's arithmetic shift
     * rounds toward negative infinity, so -0.5 (-32768) gives -1.
     */
    public static int intToFixed(int i) {
        return i << 16;
    }

    public static int fixedToInt(int fixed) {
        return fixed >> 16;
    }

    /**
     * A second fixed format with eight fractional bits: 3 becomes 768, and lowFixedToInt(768)
     * gives 3 back.
     */
    public static int intToLowFixed(int i) {
        return i << 8;
    }

    public static int lowFixedToInt(int fixed) {
        return fixed >> 8;
    }

    public static void zero(byte[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
    }

    public static void zero(char[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
    }

    public static void zero(boolean[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = false;
        }
    }

    /**
     * Returns 0 for null or unparseable text, so a failed parse cannot be told apart from "0".
     */
    public static int safeParseInt(String str) {
        int i = 0;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return i;
    }

    /** offset[0] is input/output */
    public static int getNextIntFromByteArray(byte[] buffer, int[] offset) {
        // Skips leading spaces, reads a run of ASCII digits and needs a space right after it: for
        // " 42 x" from offset 0 the digits span 1 to 2, the space at 3 ends them, the value is 2 +
        // 4 * 10 = 42 and offset[0] becomes 3, the index of that space. If the digits are followed
        // by another byte or by the end of the buffer, or no digit is found, endOff stays -1, the
        // method returns 0 and offset[0] becomes -1, which callers must check before reusing it.
        int off = offset[0];
        int ret = 0;
        int i = off;
        int startOff = off;
        int endOff = -1;
        boolean found = false;
        foundTheInt: for (i = off; i < buffer.length; i++) {
            if (buffer[i] >= '0' && buffer[i] <= '9') {
                if (!found) {
                    startOff = i;
                    found = true;
                }
            } else if (buffer[i] == ' ') {
                if (found) {
                    endOff = i - 1;
                    break foundTheInt;
                } else {
                    continue foundTheInt;
                }
            } else {
                break foundTheInt;
            }
        }
        if (endOff != -1) {
            // Rebuilds the value from the last digit backwards, multiplying each digit by ten once
            // per place it stands from the end.
            for (i = endOff; i >= startOff; i--) {
                int tmp = buffer[i] - '0';
                for (int j = 0; j < endOff - i; j++) {
                    tmp *= 10;
                }
                ret += tmp;
            }
        }
        if (endOff != -1) {
            endOff++;
        }
        offset[0] = endOff;
        return ret;
    }

    /**
     * A packed xy keeps x in the upper 16 bits and y in the lower 16, each read back unsigned:
     * 0x00050007 gives x 5 and y 7.
     */
    public static int xyToX(int xy) {
        return (xy >> 16) & 0xFFFF;
    }

    public static int xyToY(int xy) {
        return (xy & 0xFFFF);
    }

    /**
     * The xyanchor packing uses the top four bits (28 to 31) for the anchor and 14 bits each for x
     * (bits 14 to 27) and y (bits 0 to 13), so coordinates run from 0 to 16383.
     */
    public static int xyanchorToAnchor(int xyanchor) {
        return (xyanchor >> 28) & 0xF;
    }

    public static int xyanchorToX(int xyanchor) {
        return (xyanchor >> 14) & 0x3FFF;
    }

    public static int xyanchorToY(int xyanchor) {
        return (xyanchor & 0x3FFF);
    }

    /** Remove the trailing slash. returns "." if no file. */
    public static final String filePathNoEnder(String str) {
        // Strips one trailing '/' only, so "a/b/" gives "a/b" and "a//" gives "a/"; a path that is
        // empty or just "/" becomes ".".
        if (str == null || str.equals("")) {
            str = ".";
        } else {
            if (str.endsWith("/")) {
                str = str.substring(0, str.length() - 1);
            }
            if (str == null || str.equals("")) {
                str = ".";
            }
        }
        return str;
    }

    /** Add a trailing slash, of not already existing. */
    public static final String filePathWithEnder(String str) {
        // Relies on filePathNoEnder so exactly one slash ends the result: "a/b/" and "a/b" both
        // give "a/b/", and "" gives "./".
        return filePathNoEnder(str) + "/";
    }

    /**
     * Reads one char at a time up to '\n' and trims the text, which also drops a '\r' before the
     * newline. A blank line returns "", and null comes back only at end of stream with nothing
     * read, so callers loop until null.
     */
    public static String readLine(FileReader fr) throws Exception {
        char c;
        StringBuffer sb = new StringBuffer("");
        for (;;) {
            int ic;
            if ((ic = fr.read()) == -1) {
                if (sb.toString().equals("")) {
                    return null;
                }
                return sb.toString().trim();
            }

            c = (char) ic;
            if (c == '\n') {
                return sb.toString().trim();
            }
            sb.append(c);
        }
    }

    /**
     * Returns a path containing the relative file name, and without the ending slash.
     * <ul>
     * <li>com/nordanix/asdf/CocoCrisp.java returns CocoCrisp.java
     * <li>com/nordanix/asdf/CocoCrisp/ returns CocoCrisp
     * <li>file.dat returns file.dat
     * </ul>
     */
    public static String getRelativeFilename(String str) {
        String fixedFilename = filePathNoEnder(str);
        if (fixedFilename.lastIndexOf('/') != -1) {
            fixedFilename = fixedFilename.substring(fixedFilename.lastIndexOf('/') + 1);
        }
        return fixedFilename;
    }

    public static String getFileDirectoryWithEnder(String str) {
        // Everything up to and including the last '/', e.g. "a/b/c.dat" gives "a/b/"; a name with
        // no slash gives "/", not "".
        String fixedFilename = filePathNoEnder(str);
        return fixedFilename.lastIndexOf('/') == -1 ? "/" : fixedFilename.substring(0, fixedFilename.lastIndexOf('/') + 1);
    }

    public static boolean copyFile(File oldFile, File newFile) {
        return copyFile(oldFile, newFile, 0);
    }

    /**
     * Overwrites newFile with oldFile's bytes after skipping offset bytes, in 32 KB chunks.
     * Success is then judged by size: the copy must exist and be exactly oldFile.length() - offset
     * bytes long. Any exception is logged and returns false.
     */
    public static boolean copyFile(File oldFile, File newFile, int offset) {
        Debug.log("Copying " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
        try {
            FileInputStream fis = new FileInputStream(oldFile);
            FileOutputStream fos = new FileOutputStream(newFile, false);
            int len;
            if (offset > 0) {
                fis.skip(offset);
            }
            byte[] buffer = new byte[32768];
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fis.close();
            fos.close();
            if (!newFile.exists()) {
                return false;
            } else if (oldFile.length() - (offset > 0 ? offset : 0) != newFile.length()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            Debug.log("Warning: Cannot copy " + getRelativeFilename(oldFile.getAbsolutePath()) + ": " + ex, ex);
            return false;
        }
    }

    /**
     * Opens the file positioned past its first four bytes, where saveSecureFile puts the checksum,
     * so reading starts at the stored contents.
     */
    public static FileInputStream getFISCrc32(File f) throws Exception {
        FileInputStream ret = new FileInputStream(f);
        ret.skip(4);
        return ret;
    }

    /**
     * Writes each element followed by '\n' into the local save directory, replacing any old file.
     * Errors are only logged and the File is returned either way, so its existence does not prove
     * a full write.
     */
    public static File saveTextFileToNative(Vector<String> fileContents, String desiredName) {
        File ret = getNativeFilePointer(desiredName);
        try {
            FileWriter fw = new FileWriter(ret, false);
            for (int i = 0; i < fileContents.size(); i++) {
                fw.write(fileContents.elementAt(i) + "\n");
            }
            fw.close();
        } catch (Exception ex) {
            Debug.log("Error: Could not save native file " + desiredName, ex);
        }
        return ret;
    }

    public static File getNativeFilePointer(String name) {
        // getLocalSaveDirectory ends with '/', so the name is appended directly.
        return new File(getLocalSaveDirectory() + name);
    }

    // Removes all contents of the directory, but not the directory itself.
    public static void rmrf(File dir) {
        // Subdirectories are emptied recursively before their own delete() call, because
        // File.delete() removes only empty directories; a failed delete is logged and the loop
        // continues.
        Debug.log("rmrf(" + dir.getAbsolutePath() + ")");
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) {
                Debug.log("Dir is empty...");
            } else {
                for (int i = 0; i < files.length; i++) {
                    boolean isDir = files[i].isDirectory();
                    if (isDir) {
                        rmrf(files[i]);
                    }
                    if (files[i].delete()) {
                        Debug.log("Deleted " + (isDir ? "directory" : "file") + " successfully: " + files[i].getAbsolutePath());
                    } else {
                        Debug.log("!!!CANNOT DELETE " + (isDir ? "DIRECTORY" : "FILE") + "!!!: " + files[i].getAbsolutePath());
                    }
                }
            }
        }

    }

    /**
     * Text after the last '.', or null when there is none; a dot in a directory name counts too,
     * so "d.x/file" gives "x/file".
     */
    public static String getFileExtension(String filename) {
        return (filename.lastIndexOf(".") == -1) ? null : filename.substring(filename.lastIndexOf(".") + 1);
    }

    public static void copyRawResourceToNative(int id, String relativeFilename) {
        copyRawResourceToNative(id, relativeFilename, false);
    }

    /**
     * Streams the raw resource in 8 KB chunks into the target, replacing any existing file. A
     * relative name goes under the local save directory; with isAbsolute the name is used as
     * given. The application context is preferred, falling back to GameLet.instance, and errors
     * are logged instead of thrown.
     */
    public static void copyRawResourceToNative(int id, String filename, boolean isAbsolute) {
        try {
            Debug.log("Copying raw resource: " + GluUtil.getIntHexNice(id) + "   to " + filename);
            Context bestContext = GluApplication.instance != null ? GluApplication.instance : GameLet.instance;
            byte[] buffer = new byte[8192];
            InputStream is = bestContext.getResources().openRawResource(id);
            File destFile;
            if (isAbsolute) {
                destFile = new File(filename);
            } else {
                destFile = GluUtil.getNativeFilePointer(filename);
            }
            FileOutputStream fos = new FileOutputStream(destFile, false);
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                if (len > 0) {
                    fos.write(buffer, 0, len);
                }
            }
            fos.close();
            is.close();
        } catch (Exception ex) {
            Debug.log("Error: Could not copy file: " + filename, ex);
        }
    }

    public static void writeByteArrayToFile(byte[] data, File f) {
        writeByteArrayToFile(data, 0, data.length, f, false);
    }

    public static void writeByteArrayToFile(byte[] data, File f, boolean shouldAppend) {
        writeByteArrayToFile(data, 0, data.length, f, shouldAppend);
    }

    public static void writeByteArrayToFile(byte[] data, int offset, int length, File f) {
        writeByteArrayToFile(data, offset, length, f, false);
    }

    /**
     * Writes length bytes starting at offset, replacing or appending to the file as shouldAppend
     * says; errors are only logged.
     */
    public static void writeByteArrayToFile(byte[] data, int offset, int length, File f, boolean shouldAppend) {
        try {
            FileOutputStream fos = new FileOutputStream(f, shouldAppend);
            fos.write(data, offset, length);
            fos.close();
        } catch (Exception ex) {
            Debug.log("Error: Could not write BA to file: " + f.getAbsolutePath(), ex);
        }
    }

    /* File read/write/ */

    public static void writeInt(FileOutputStream fos, int i) throws Exception {
        // Big-endian, most significant byte first: 0x01020304 is written as 01 02 03 04, the order
        // readInt expects.
        fos.write((i >> 24) & 0xFF);
        fos.write((i >> 16) & 0xFF);
        fos.write((i >> 8) & 0xFF);
        fos.write(i & 0xFF);
    }

    public static long readLong(FileInputStream fis) throws Exception {
        // Assembles eight bytes most significant first to match writeLong; each read() result is
        // widened to long before shifting so the upper bytes are not lost off a 32-bit int.
        return (((long) fis.read() << 56) | ((long) fis.read() << 48) | ((long) fis.read() << 40) | ((long) fis.read() << 32)
                | ((long) fis.read() << 24) | ((long) fis.read() << 16) | ((long) fis.read() << 8) | ((long) fis.read()));
    }

    public static void writeLong(FileOutputStream fos, long i) throws Exception {
        fos.write((int) (i >> 56) & 0xFF);
        fos.write((int) (i >> 48) & 0xFF);
        fos.write((int) (i >> 40) & 0xFF);
        fos.write((int) (i >> 32) & 0xFF);
        fos.write((int) (i >> 24) & 0xFF);
        fos.write((int) (i >> 16) & 0xFF);
        fos.write((int) (i >> 8) & 0xFF);
        fos.write((int) i & 0xFF);
    }

    public static int readInt(FileInputStream fis) throws Exception {
        // Java evaluates the four read() calls left to right, which gives the big-endian order
        // writeInt produced.
        return ((fis.read() << 24) | (fis.read() << 16) | (fis.read() << 8) | fis.read());
    }

    public static void writeBoolean(FileOutputStream fos, boolean b) throws Exception {
        // One byte, 1 or 0; readBoolean treats only 1 as true, so any other byte reads back as
        // false.
        fos.write(b ? 1 : 0);
    }

    public static boolean readBoolean(FileInputStream fis) throws Exception {
        return fis.read() == 1;
    }

    public static void writeByteArray(FileOutputStream fos, byte[] ba) throws Exception {
        fos.write(ba);
    }

    public static void readByteArray(FileInputStream fis, byte[] ba) throws Exception {
        fis.read(ba);
    }

    public static void writeString(FileOutputStream fos, String s) throws Exception {
        // Writes UTF-16 little-endian, low byte then high byte of each char, then two zero bytes
        // as terminator; a null string writes only the terminator.
        if (s != null) {
            char[] ca = s.toCharArray();
            byte[] ba = new byte[ca.length << 1];
            for (int i = 0; i < ca.length; i++) {
                ba[i << 1] = (byte) (ca[i] & 0xFF);
                ba[(i << 1) | 1] = (byte) (ca[i] >> 8);
            }
            writeByteArray(fos, ba);
        }
        fos.write(0);
        fos.write(0);
    }

    /**
     * Reads two bytes per char, low byte first, until a zero char or end of stream, gathering text
     * in 100-char chunks. An empty result becomes null, so both a null and an empty string written
     * by writeString read back as null.
     */
    public static String readString(FileInputStream fis) throws Exception {
        String ret = "";
        char[] buffer = new char[100];
        int pos = 0;
        for (;;) {
            int b1 = fis.read();
            if (b1 == -1) {
                break;
            }
            int b2 = fis.read();
            if (b2 == -1) {
                break;
            }
            buffer[pos] = (char) (b2 << 8 | b1);
            if (buffer[pos] == '\0') {
                break;
            }
            pos++;
            if (pos == buffer.length) {
                ret += new String(buffer);
                pos = 0;
            }
        }
        if (pos != 0) {
            ret += new String(buffer, 0, pos);
        }
        if (ret.equals("")) {
            ret = null;
        }
        return ret;
    }

    public static void writeStringASCII(FileOutputStream fos, String s) throws Exception {
        // Writes the low byte of each char and a trailing zero byte; readStringASCII stops at that
        // zero.
        byte[] ba = charArrayToByteArray(s.toCharArray(), true);
        writeByteArray(fos, ba);
    }

    public static String readStringASCII(FileInputStream fis) throws Exception {
        // Reads bytes until zero or end of stream into a 256-byte buffer, appending the whole
        // buffer each time index 255 is filled; the bytes become text through the platform default
        // charset.
        String ret = "";
        int i = 0;
        byte[] buffer = new byte[256];
        for (;;) {
            int ch = fis.read();
            if ((ch == -1) || (ch == 0)) {
                break;
            }
            buffer[i] = (byte) ch;
            if (i == 255) {
                ret += new String(buffer);
                i = 0;
            } else {
                i++;
            }
        }
        if (i != 0) {
            ret += new String(buffer, 0, i);
        }
        return ret;
    }

    /**
     * Stores src big-endian in dest[offset] through dest[offset + 3]; deserializeInt reads it
     * back.
     */
    public static void serialize(byte[] dest, int src, int offset) {
        dest[offset] = (byte) ((src >> 24) & 0xFF);
        dest[offset + 1] = (byte) ((src >> 16) & 0xFF);
        dest[offset + 2] = (byte) ((src >> 8) & 0xFF);
        dest[offset + 3] = (byte) (src & 0xFF);
    }

    // This is only intended for cases where arrays can easily be copied and/or
    // where arrays do not span across file boundaries.
    public static void serialize(byte[] dest, byte[] src, int offset) {
        // Copies all of src starting at dest[offset]; dest must have room for src.length bytes
        // from there.
        for (int i = 0; i < src.length; i++) {
            dest[offset + i] = src[i];
        }
    }

    /**
     * Fills the whole of dest from src starting at offset, so dest's length decides how many bytes
     * are read.
     */
    public static void deserializeBA(byte[] src, byte[] dest, int offset) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = src[offset + i];
        }
    }

    public static int deserializeInt(byte[] src, int offset) {
        // unsignedByteToInt keeps a negative byte from sign-extending over the higher bytes: 00 00
        // 01 FF gives 511, not -1.
        return (GluUtil.unsignedByteToInt(src[offset]) << 24
                | GluUtil.unsignedByteToInt(src[offset + 1]) << 16
                | GluUtil.unsignedByteToInt(src[offset + 2]) << 8
                | GluUtil.unsignedByteToInt(src[offset + 3]));
    }

    /**
     * A missing file reports 0 through the millisecond variant.
     */
    public static long fileModifiedInSecondsSince1970(String filename) {
        return fileModifiedInMillisecondsSince1970(filename) / 1000L;
    }

    public static long fileModifiedInMillisecondsSince1970(String filename) {
        File f = new File(filename);
        return !f.exists() ? 0L : f.lastModified();
    }

    /* End File read/write/ */

    public static void copyPropertiesFileToNative() {
        // The same events_test resource is written under a hyphenated and an underscored name;
        // both names, like properties.dat and events.dat, are in FILES_TO_SKIP_BACKUP.
        copyRawResourceToNative(R.raw.properties, "properties.dat");
        copyRawResourceToNative(R.raw.events, "events.dat");
        copyRawResourceToNative(R.raw.events_test, "events-test.dat");
        copyRawResourceToNative(R.raw.events_test, "events_test.dat");
    }

    /**
     * Parses properties.dat from the local save directory: lines starting with '#' are ignored,
     * other lines split at their first '=' with key and value trimmed, so values may contain '=';
     * lines without '=' are skipped. Keys go into a CaseInsensitiveHash. Any failure, including a
     * missing file, logs and returns null, and finally closes the reader on every path.
     */
    public static CaseInsensitiveHash<String, String> getNativeProperties() {
        FileReader fr = null;
        try {
            CaseInsensitiveHash<String, String> props = new CaseInsensitiveHash<String, String>();
            String nativePath = GluUtil.getLocalSaveDirectory() + "properties.dat";
            fr = new FileReader(new File(nativePath));
            for (;;) {
                String line = GluUtil.readLine(fr);
                if (line == null) {
                    break;
                }

                if (!line.startsWith("#")) {
                    int index = line.indexOf("=");
                    if (index != -1) {
                        String key = line.substring(0, index).trim();
                        String value = line.substring(index + "=".length()).trim();
                        props.put(key, value);
                    }
                }
            }
            return props;
        } catch (Exception ex) {
            Debug.log("Failed to get properties file.");
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Collects every line through readLine, trimmed, with blank lines kept as "".
     */
    public static Vector<String> getFileContentsAsVector(File f) throws Exception {
        FileReader fr = new FileReader(f);
        Vector<String> contents = new Vector<String>();
        for (;;) {
            String line = GluUtil.readLine(fr);
            if (line == null) {
                break;
            }
            contents.add(line);
        }
        fr.close();
        return contents;
    }

    public static byte[] getFileContentsAsByteArray(File f) throws Exception {
        return getFileContentsAsByteArray(f, 0);
    }

    /**
     * Returns the bytes from start to the end of the file in an array sized f.length() - start,
     * filled by a single read() call; the log warns when more than 8192 bytes are asked for.
     */
    public static byte[] getFileContentsAsByteArray(File f, int start) throws Exception {
        if (f.length() - start > 8192) {
            Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
        }
        FileInputStream fis = new FileInputStream(f);
        byte[] ret = new byte[(int) f.length() - start];
        if (start != 0) {
            fis.skip(start);
        }
        fis.read(ret);
        fis.close();
        return ret;
    }

    /**
     * Cache directory with a trailing slash, or null when there is none.
     */
    public static String getOldLocalSaveDirectory() {
        return GameLet.instance.getCacheDir() == null ? null : GluUtil.filePathWithEnder(GameLet.instance.getCacheDir().getAbsolutePath());
    }

    /**
     * Context.getDir creates the "save" directory when needed, and the returned path ends with
     * '/'; the application context is preferred over the activity.
     */
    public static String getLocalSaveDirectory() {
        Context bestContext = GluApplication.instance != null ? GluApplication.instance : GameLet.instance;
        return GluUtil.filePathWithEnder(bestContext.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
    }

    public static String getFacebookSaveDirectory() {
        Context bestContext = GluApplication.instance != null ? GluApplication.instance : GameLet.instance;
        return GluUtil.filePathWithEnder(bestContext.getDir("fb", Context.MODE_PRIVATE).getAbsolutePath());
    }

    public static String getSecureSaveDirectory() {
        Context bestContext = GluApplication.instance != null ? GluApplication.instance : GameLet.instance;
        return GluUtil.filePathWithEnder(bestContext.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
    }

    /**
     * Takes the absolute path of the "etc" directory and drops its last three characters, the
     * length of that name, leaving the path up to where the name began.
     */
    public static String getBaseGameDataDirectory() {
        String ret = GameLet.instance.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath();
        return ret.substring(0, ret.length() - 3);
    }

    /**
     * Temporary file that saveSecureFile reads, signs and then deletes.
     */
    public static File getTmpSecureFile() {
        return new File(getSecureSaveDirectory() + "tmp");
    }

    /**
     * Reads the whole temp file, gets a checksum from GluJNI.systemEvent(7, ...), and writes it to
     * f as a 4-byte big-endian int followed by the contents, then deletes the temp file.
     * verifySecureFile and getFISCrc32 depend on this layout. Returns false when there is no temp
     * file or a step throws, in which case the temp file stays.
     */
    public static boolean saveSecureFile(File f) {
        File tmp = getTmpSecureFile();
        if (!tmp.exists()) {
            Debug.log("No file to copy...");
            return false;
        }
        try {
            byte[] contents = getFileContentsAsByteArray(tmp);
            int checksum = GluJNI.systemEvent(7, contents.length, contents);
            FileOutputStream fos = new FileOutputStream(f, false);
            GluUtil.writeInt(fos, checksum);
            GluUtil.writeByteArray(fos, contents);
            fos.close();
            tmp.delete();
            return true;
        } catch (Exception ex) {
            Debug.log("Error saving file... ", ex);
        }
        return false;
    }

    /**
     * Recomputes the checksum over everything after the first four bytes with the same
     * systemEvent(7, ...) call and compares it with the int stored in those bytes; a missing file
     * or any exception returns false.
     */
    public static boolean verifySecureFile(File f) {
        if (!f.exists()) {
            Debug.log("No file to check...");
            return false;
        }

        try {
            byte[] contents = getFileContentsAsByteArray(f, 4);
            int desiredChecksum = GluJNI.systemEvent(7, contents.length, contents);
            FileInputStream fis = new FileInputStream(f);
            int realChecksum = GluUtil.readInt(fis);
            fis.close();
            return desiredChecksum == realChecksum;
        } catch (Exception ex) {
            Debug.log("Error with something...", ex);
        }

        return false;
    }

    /** WARNING: This does NOT flow structurally. It'll throw if no file. */
    public static String performChecksum(File f) {
        // Returns null when the file passes and a localized message otherwise. The size must equal
        // GameLet.RES_FILE_SIZE_TO_USE before the native checksum is computed, and that checksum
        // must equal GameLet.RES_FILE_CHECKSUM_TO_USE. An exception during the check becomes the
        // generic download-failed text followed by the exception text.
        if (!f.exists() || f.isDirectory()) {
            Debug.log("performChecksum() to engineer: Stop passing me bad files!!");
            Debug.log(f.getAbsolutePath());
            throw new RuntimeException();
        }
        try {
            long filesize = f.length();
            if (filesize != GameLet.RES_FILE_SIZE_TO_USE) {
                Debug.log("File size check failed. Is " + filesize + ", expected " + GameLet.RES_FILE_SIZE_TO_USE);
                return String.format(GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_SIZE), filesize, GameLet.RES_FILE_SIZE_TO_USE);
            }

            long checksum = GluJNI.nativeChecksumJ(f.getAbsolutePath(), (int) filesize, 1024, 128 * 1024);
            Debug.log("Checksum result: " + checksum + "   expected: " + GameLet.RES_FILE_CHECKSUM_TO_USE);
            if (checksum != GameLet.RES_FILE_CHECKSUM_TO_USE) {
                return String.format(GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), checksum);
            }
        } catch (Exception ex) {
            Debug.log("Checksum failed: " + ex);
            return GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + ex.toString();
        }
        Debug.log("Checksum passed.");
        return null;
    }

    /**
     * A read-only mount only logs and still goes on to the directory checks; any state other than
     * mounted or mounted read-only returns false. The parent directory and then the game directory
     * are created one level at a time with mkdir, and false is returned if either cannot be made.
     */
    public static boolean prepareBackupSDDir() {
        boolean newState = true;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Debug.log("Warning: SD card is read only. If res file isn't found, sd card will be unusable.");
        } else if (!state.equals(Environment.MEDIA_MOUNTED)) {
            newState = false;
        }

        if (!newState) {
            return false;
        }

        File gluDir = new File("/sdcard/glu/");
        File gameDir = new File("/sdcard/glu/warriors");
        if (!gluDir.exists() && !gluDir.mkdir()) {
            return false;
        }
        if (!gameDir.exists() && !gameDir.mkdir()) {
            return false;
        }
        return true;
    }

    /**
     * Writes a one-byte ".nomedia" file into dirName unless one already exists; failures are only
     * logged.
     */
    public static void createNoMedia(String dirName) {
        String filename = filePathWithEnder(dirName) + ".nomedia";
        File noMedia = new File(filePathWithEnder(filename));
        if (!noMedia.exists()) {
            try {
                Debug.log("Creating .nomedia file...");
                FileOutputStream fos = new FileOutputStream(noMedia, false);
                fos.write('0');
                fos.close();
            } catch (Exception ex) {
                Debug.log("Failed to create .nomedia file for some reason.", ex);
            }
        }
    }

    /**
     * True when the path is already a directory or mkdir makes it one; false if a non-directory
     * sits at the path or creation fails. mkdir creates only the last level, so the parent must
     * already exist.
     */
    public static boolean testMKDIR(String dirName) {
        boolean isDir = true;
        File dir = new File(dirName);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }
        if (dir.exists() && !dir.isDirectory()) {
            return false;
        }

        dir.mkdir();
        if (dir.exists() && dir.isDirectory()) {
            isDir = true;
        } else {
            isDir = false;
        }
        return isDir;
    }

    /**
     * Deletes the build variant's resource file and each special resource file from the old SD
     * directory. If "/sdcard/glu/warriors/" is absent, "sd/" is inserted after the first eight
     * characters, the length of "/sdcard/", giving "/sdcard/sd/glu/warriors/". Returns true when
     * any of those files existed; the result of delete() is not checked.
     */
    public static boolean cleanupOldSDDir() {
        boolean altered = false;
        Debug.log("Cleaning up old SD dir. (if applicable)");
        String dirName = GluUtil.filePathWithEnder("/sdcard/glu/warriors");
        if (!new File(dirName).exists()) {
            dirName = dirName.substring(0, 8) + "sd/" + dirName.substring(8);
        }
        if (new File(dirName).exists()) {
            if (GameLet.RESOURCE_FILENAME_ARRAY[GameLet.instance.m_buildVariant] != null) {
                File deleteMe = new File(dirName + GameLet.RESOURCE_FILENAME_ARRAY[GameLet.instance.m_buildVariant]);
                if (deleteMe.exists()) {
                    altered = true;
                    Debug.log("deleting: " + deleteMe.getAbsolutePath());
                    deleteMe.delete();
                }
            }
            if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null) {
            } else {
                for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) {
                    File deleteMe = new File(dirName + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
                    if (deleteMe.exists()) {
                        altered = true;
                        Debug.log("deleting: " + deleteMe.getAbsolutePath());
                        deleteMe.delete();
                    }
                }
            }
        }
        return altered;
    }

    /** A dynamic read/write directory on external storage. */
    public static String getResourceSDDirFilename() {
        // Path only, nothing is created; getResourceSDDir builds the same path and makes each
        // directory.
        return filePathNoEnder(Environment.getExternalStorageDirectory().getAbsolutePath()) + "/Android/data/"
                + GameLet.instance.m_packageID + "/files/";
    }

    /**
     * Creates Android/, data/, the package id and files/ in turn under external storage, since
     * testMKDIR makes one level per call; returns null at the first level that cannot be made.
     */
    public static File getResourceSDDir() {
        String filename = filePathNoEnder(Environment.getExternalStorageDirectory().getAbsolutePath()) + "/Android/";
        File file = null;
        if (testMKDIR(filename)) {
            filename += "data/";
            if (testMKDIR(filename)) {
                filename += GameLet.instance.m_packageID + "/";
                if (testMKDIR(filename)) {
                    filename += "files/";
                    if (testMKDIR(filename)) {
                        file = new File(filename);
                    }
                }
            }
        }
        return file;
    }

    /**
     * Tries the fixed backup path, then the same path with "/sdcard/" replaced by "/sdcard/sd/";
     * returns null if neither exists, otherwise makes sure a .nomedia file is in it.
     */
    public static File getBackupSDCardDir() {
        File gameDir = new File("/sdcard/glu/warriors");
        if (!gameDir.exists()) {
            gameDir = new File(GluUtil.replaceAllNotRegex(gameDir.getAbsolutePath(), "/sdcard/", "/sdcard/sd/"));
        }
        if (!gameDir.exists()) {
            gameDir = null;
        } else {
            createNoMedia(gameDir.getAbsolutePath());
        }
        return gameDir;
    }

    /**
     * Resource file location in internal storage; findResourceFile looks here before the SD card
     * path.
     */
    public static String getDiskFilename() {
        return GluUtil.getLocalSaveDirectory() + GameLet.RESOURCE_FILENAME;
    }

    public static String getPrimaryResSDCardFilename() {
        return filePathWithEnder(GluUtil.getResourceSDDirFilename()) + GameLet.RESOURCE_FILENAME;
    }

    public static String getTempDiskFilename() {
        return GluUtil.getLocalSaveDirectory() + "gunbros_temp";
    }

    public static String getTempSDCardFilename() {
        return filePathWithEnder(GluUtil.getResourceSDDirFilename()) + "gunbros_temp";
    }

    public static boolean resFileExists() {
        return findResourceFile() != null;
    }

    /**
     * Internal storage wins over the SD card path; null when neither file exists.
     */
    public static File findResourceFile() {

        File ret = new File(getDiskFilename());
        if (!ret.exists()) {
            ret = new File(getPrimaryResSDCardFilename());
            if (!ret.exists()) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Temp file in the same directory as whichever resource file was found, or null when there is
     * none.
     */
    public static File getTempFilenameRelativeToResFile() {
        File f = findResourceFile();
        return (f == null || !f.exists()) ? null : new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("/") + 1) + "gunbros_temp");
    }

    /**
     * Checks three places in order: the local save directory, the external files directory, then
     * that path with "/sdcard/" replaced by "/sdcard/sd/"; null when none has the file.
     */
    public static File findMediaResourceFile(String filename) {
        File ret = new File(getLocalSaveDirectory() + filename);
        if (!ret.exists()) {
            String sdPath = getResourceSDDirFilename();
            ret = new File(sdPath + "/" + filename);
            if (!ret.exists()) {
                sdPath = GluUtil.replaceAllNotRegex(sdPath, "/sdcard/", "/sdcard/sd/");
                ret = new File(sdPath + "/" + filename);
                ret = ret.exists() ? ret : null;
            }
        }
        return ret;
    }

    /**
     * Matches by file name only: any name ending in ".big", or exactly one of the names in
     * GameLet.SPECIAL_RES_FILENAME_ARRAY.
     */
    public static boolean isResourceFile(String path) {
        String relativeFilename = GluUtil.getRelativeFilename(path);
        if (relativeFilename.endsWith(".big")) {
            return true;
        }

        if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null) {
            return false;
        }

        for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) {
            if (GameLet.SPECIAL_RES_FILENAME_ARRAY[i].equals(relativeFilename)) {
                return true;
            }
        }
        return false;
    }

    // Doesn't connect to it.
    public static HttpURLConnection createURLConnection(String url, int resumeAt) throws Exception {
        // setIfModifiedSince(0) leaves out the conditional date header, and a positive resumeAt
        // asks for the bytes from that offset on via a Range header. The read timeout is 60
        // seconds; no connect timeout is set.
        HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
        huc.setIfModifiedSince(0L);
        if (resumeAt > 0) {
            huc.addRequestProperty("Range", "bytes=" + resumeAt + "-");
        }
        huc.setReadTimeout(60000);
        return huc;
    }

    /** Must already be connected */
    public static int getContentLength(HttpURLConnection huc) {
        return getContentLength(huc, true);
    }

    /** Must already be connected */
    public static int getContentLength(HttpURLConnection huc, boolean printDebug) {
        // Returns 0 when the header is missing, unparseable or any call throws, which callers
        // treat as an unknown length; the single header value is wrapped in a one-element list
        // before parsing.
        int ret = 0;
        try {
            Map<String, List<String>> headerFields = huc.getHeaderFields();
            if (printDebug) {
                Debug.printMapListStringProperties("Header fields", headerFields);
            }
            List<String> contentLengthList = huc.getHeaderField("content-length") == null ? null : java.util.Arrays.asList(huc.getHeaderField("content-length"));
            if (contentLengthList != null && contentLengthList.size() > 0) {
                try {
                    ret = Integer.parseInt(contentLengthList.get(0));
                } catch (Exception ex) {
                    Debug.log("Couldn't get content-length, but the property exists.", ex);
                }
            }

        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Return web query contents as array of bytes.
     * 
     * @param url
     */
    public static byte[] getByteArrayContentsFromURL(String url) {
        return getByteArrayContentsFromURL(url, true);
    }

    public static byte[] getByteArrayContentsFromURL(String url, boolean printHeader) {
        // Any exception, including a malformed URL, yields null.
        byte[] ret = null;
        try {
            ret = getByteArrayContentsFromURLConnection(createURLConnection(url, 0), printHeader);
        } catch (Exception ex) {
        }
        return ret;
    }

    public static byte[] getByteArrayContentsFromURLConnection(HttpURLConnection huc, boolean printHeader) {
        byte[] ret = null;
        try {
            // getResponseCode() sends the request if that has not happened yet; any exception
            // yields null.
            ret = getByteArrayContentsFromURLConnection(huc, huc.getResponseCode(), printHeader);
        } catch (Exception ex) {
        }
        return ret;
    }

    public static byte[] getByteArrayContentsFromURLConnection(HttpURLConnection huc, int responseCode, boolean printHeader) {
        // Only a 200 response is read; any other code returns null. With an unknown length the
        // result grows by one copy per chunk read; with a known length the array is allocated once
        // and filled by repeated reads, and a short stream yields null. bs is assigned only after
        // reading finishes, so an exception during the read returns null while one from close()
        // still returns the data.
        byte[] bs = null;
        byte[] ret = null;
        try {
            if (responseCode == 200) {
                int contentLength = GluUtil.getContentLength(huc, printHeader);
                Debug.log("contentLength=" + contentLength);
                InputStream is = huc.getInputStream();
                if (contentLength <= 0) {
                    /* Process this the hard way. */
                    Debug.log("Reading content the hard way...");
                    byte[] buffer = new byte[8192];
                    for (;;) {
                        int readCount = is.read(buffer);
                        if (readCount == -1) {
                            break;
                        }
                        Debug.log("readCount=" + readCount);
                        if (readCount > 0) {
                            if (ret == null) {
                                ret = new byte[readCount];
                                System.arraycopy(buffer, 0, ret, 0, readCount);
                            } else {
                                byte[] oldBA = ret;
                                ret = new byte[oldBA.length + readCount];
                                System.arraycopy(oldBA, 0, ret, 0, oldBA.length);
                                System.arraycopy(buffer, 0, ret, oldBA.length, readCount);
                            }
                        }
                    }
                } else {
                    // With a known length the array is preallocated. If the stream ends early,
                    // null is returned.
                    ret = new byte[contentLength];
                    int total = 0;
                    while (total < contentLength) {
                        int readCount = is.read(ret, total, contentLength - total);
                        if (readCount == -1) {
                            break;
                        }
                        total += readCount;
                    }
                    if (total < contentLength) {
                        ret = null;
                    }
                }
                bs = ret;
                is.close();
            } else {
                Debug.log("Bad response code: " + responseCode);
                ret = null;
            }
        } catch (Exception ex) {
            ret = bs;
        }
        return ret;
    }

    public static void printNetworkInterfaces(boolean console) throws Exception {
    }

    /**
     * Returns the first non-loopback address of the first interface that has one, in enumeration
     * order, which may be IPv4 or IPv6; when none is found or enumeration throws, a fixed literal
     * address comes back instead of null.
     */
    public static String getClientSelfIP() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> ei = ni.getInetAddresses();
                while (ei.hasMoreElements()) {
                    InetAddress ia = ei.nextElement();
                    if (!ia.isLoopbackAddress()) {
                        return ia.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
        }

        return "192.168.5.6";
    }

    /**
     * Sets keep-alive, an unlimited read timeout (0) and 8 KB buffers before connecting; connect()
     * then blocks with no timeout, and any failure gives null.
     */
    public static Socket createSocket(String ip, int port) {
        Socket ret;
        try {
            ret = new Socket();
            ret.setKeepAlive(true);
            ret.setSoTimeout(0);
            ret.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
            ret.setSendBufferSize(SOCKET_BUFFER_SIZE);
            ret.connect(new InetSocketAddress(ip, port));
        } catch (Exception ex) {
            Debug.log("Client socket failed.", ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Binds on all local addresses at the given port with no accept timeout; null on failure, such
     * as a port already in use.
     */
    public static ServerSocket createServerSocket(int port) {
        ServerSocket ret;
        try {
            ret = new ServerSocket();
            ret.setSoTimeout(0);
            ret.bind(new InetSocketAddress(port));
        } catch (Exception ex) {
            Debug.log("Server socket failed.", ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Prefers the activity here, unlike the path helpers, which prefer the application; with
     * neither available the text "null" is returned.
     */
    public static String getString(int id) {
        Context bestContext = (GameLet.instance != null ? GameLet.instance : GluApplication.instance);
        if (bestContext == null) {
            return "null";
        }
        Resources res = bestContext.getResources();
        return res.getString(id);
    }

    /**
     * Looks the id up in GameLet.instance.m_imageStore first and loads from resources only on a
     * miss, storing the result under the boxed id. Callers such as basePaintButton then set color
     * filters and bounds on the object they get back.
     */
    public static Drawable getDrawable(int id) {
        Integer key = new Integer(id);
        Drawable ret = GameLet.instance.m_imageStore.get(key);
        if (ret == null) {
            Resources res = GameLet.instance.getResources();
            ret = res.getDrawable(id);
            GameLet.instance.m_imageStore.put(key, ret);
        }
        return ret;
    }

    public static void copyRectToRectF(Rect r, RectF rf) {
        rf.top = r.top;
        rf.bottom = r.bottom;
        rf.left = r.left;
        rf.right = r.right;
    }

    // Draws a small rounded corner at (x, y); ANCHOR_RIGHT and ANCHOR_BOTTOM in
    // anchor choose which way the corner opens.
    public static void drawRoundEdge(Canvas g, Paint p, int x, int y, int anchor) {
        // Rounded L
        g.drawPoint(x, y, p);
        // The diagonal pixel steps inward, left or right by ANCHOR_RIGHT and up or down by
        // ANCHOR_BOTTOM. With anchor 0 at (10, 10) the pixels are (10, 10), (11, 11), (11..13, 10)
        // and (10, 11..13).
        g.drawPoint(x + ((anchor & ANCHOR_RIGHT) != 0 ? -1 : 1), y + ((anchor & ANCHOR_BOTTOM) != 0 ? -1 : 1), p);

        int startY = (anchor & ANCHOR_BOTTOM) != 0 ? y - 3 : y + 1;
        int endY = (anchor & ANCHOR_BOTTOM) != 0 ? y - 1 : y + 3;
        int startX = (anchor & ANCHOR_RIGHT) != 0 ? x - 3 : x + 1;
        int endX = (anchor & ANCHOR_RIGHT) != 0 ? x - 1 : x + 3;
        for (int xx = startX; xx <= endX; xx++) {
            g.drawPoint(xx, y, p);
        }
        for (int yy = startY; yy <= endY; yy++) {
            g.drawPoint(x, yy, p);
        }

    }

    public static float getStringWidth(String text, Paint p) {
        return p.measureText(text);
    }

    /**
     * Shrinks the Paint's text size in place until the text fits width: 2 points per step above
     * 12, 1 point at 12 or below, stopping at 6. From 16 it goes 14, 12, 11, 10 and so on until
     * the measured width fits; the caller's Paint keeps the reduced size.
     */
    public static void scalePaintToFitText(String text, Paint p, int width) {

        while (p.getTextSize() > 6 && getStringWidth(text, p) > width) {

            if (p.getTextSize() > 12.0f) {
                p.setTextSize(p.getTextSize() - 2.0f);
            } else {
                p.setTextSize(p.getTextSize() - 1.0f);
            }

        }
        if (p.getTextSize() <= 6) {
            Debug.log("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: " + text);
        }
    }

    /**
     * A huge height limit means the text is only wrapped, never shrunk for height.
     */
    public static Vector<String> wrapText(String text, int width, Paint p) {
        return wrapText(text, width, p, 99999999);
    }

    public static Vector<String> wrapText(String text, int width, Paint p, int heightToFit) {
        return wrapText(text, width, p, heightToFit, null);
    }

    public static Vector<String> wrapText(String text, int width, Paint p, int heightToFit, Vector<String> oldBuffer) {
        // Wraps, then checks the height as total line count times text size, which includes any
        // lines already in oldBuffer. Above heightToFit, the Paint's size drops with the same
        // steps as scalePaintToFitText, the vector is cut back to baseSize and wrapping runs
        // again. At size 6 or below it logs and returns the lines that still overflow.
        Vector<String> lines = oldBuffer == null ? null : oldBuffer;
        int baseSize = lines == null ? 0 : lines.size();
        for (;;) {
            lines = trueWrapText(text, width, p, lines);
            if ((lines.size() * p.getTextSize()) > heightToFit) {
                if (p.getTextSize() > 6) {

                    if (p.getTextSize() > 12.0f) {
                        p.setTextSize(p.getTextSize() - 2.0f);
                    } else {
                        p.setTextSize(p.getTextSize() - 1.0f);
                    }

                    // Drop the lines of the attempt that did not fit before wrapping again.
                    lines.setSize(baseSize);
                    continue;
                }

                Debug.log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
                Debug.log(text);
                break;
            }

            break;
        }
        return lines;
    }

    private static Vector<String> trueWrapText(String text, int width, Paint p, Vector<String> oldBuffer) {
        // Splits text into lines at '\n' and then into words at ' ', with a "\n" marker token
        // between lines so forced breaks survive. Lines are filled greedily: each word after the
        // first is measured with a space added, and a new line starts when the next word would
        // pass the limit, though a line always takes at least one word.
        Vector<String> lineTokens = simpleTokenizer(text, "\n");
        Vector<String> tokens = new Vector<String>();
        for (int i = 0; i < lineTokens.size(); i++) {
            simpleTokenizer(lineTokens.elementAt(i), " ", tokens);
            if (i + 1 != lineTokens.size()) {
                tokens.addElement("\n");
            }
        }
        Vector<String> lines = (oldBuffer == null ? new Vector<String>() : oldBuffer);

        float widthSoFar, curWidth, widthF = width * 1.0f;
        int tokensProcessed, lineTokensProcessed;
        tokensProcessed = 0;
        while (tokensProcessed < tokens.size()) {
            String line = "";

            widthSoFar = 0.0f;

            lineTokensProcessed = 0;
            for (; tokensProcessed < tokens.size(); tokensProcessed++) {
                // A marker ends the current line even when it is empty, so a blank line in the
                // text stays an empty line.
                if (tokens.elementAt(tokensProcessed).equals("\n")) {
                    tokensProcessed++;
                    break;
                }
                curWidth = GluUtil.getStringWidth(tokens.elementAt(tokensProcessed) + (lineTokensProcessed == 0 ? "" : " "), p);
                if (widthSoFar + curWidth > widthF && lineTokensProcessed > 0) {
                    break;
                }

                // A word wider than the whole line is split: the cut is estimated from the width
                // ratio, then moved left until the head fits, keeping at least one char. A 10-char
                // word measuring 250 on a 100-wide line starts at 10 * 100 / 250 = 4 chars. The
                // head replaces the word here and the tail is placed right after it, so it starts
                // the next line.
                if (curWidth > widthF) {
                    String curToken = tokens.elementAt(tokensProcessed);
                    int substringPos = (int) (curToken.length() * (widthF / curWidth));
                    if (substringPos < 1) {
                        substringPos = 1;
                    }

                    while (substringPos != 1 && !(GluUtil.getStringWidth(curToken.substring(0, substringPos), p) <= widthF)) {
                        substringPos--;
                    }
                    tokens.insertElementAt(curToken.substring(0, substringPos), tokensProcessed);
                    tokens.setElementAt(curToken.substring(substringPos), tokensProcessed + 1);
                }

                widthSoFar += curWidth;
                line += (lineTokensProcessed == 0 ? "" : " ") + tokens.elementAt(tokensProcessed);
                lineTokensProcessed++;
            }

            lines.addElement(line);

        }
        return lines;
    }

    public static String viewVisibilityToString(int id) {
        return id == View.VISIBLE ? "VISIBLE"
                : id == View.INVISIBLE ? "INVISIBLE" : id == View.GONE ? "GONE" : "UNKNOWN (" + id + ")";
    }

    /**
     * Scales a size given for a 320-pixel short side: 10 on a 480x800 screen gives 10 * 480 / 320
     * = 15; multiplying first keeps integer division from dropping small values to zero.
     */
    public static int scaleRelativeToG1(int i) {
        return i * Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) / 320;
    }

    /**
     * Like scaleRelativeToG1, but base variants 3, 2 and 1 scale to a fixed 1280, 640 or 480 short
     * side once the screen reaches that size. Variant 2 on an 800x1280 screen gives 10 * 640 / 320
     * = 20, not 25. Other variants, or smaller screens, use the real short side; with no
     * GameLet.instance the value comes back unscaled.
     */
    public static int scaleRelativeToG1WithSpecialTabletLogic(int i) {
        if (GameLet.instance != null) {
            int buildVariant = GameLet.instance.getBaseBuildVariant();
            int smallerDimension = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
            if (smallerDimension >= MINIMUM_REASONABLE_QXGA_DIMENSION && buildVariant == 3) {
                i = i * MINIMUM_REASONABLE_QXGA_DIMENSION / 320;
            } else if (smallerDimension >= MINIMUM_REASONABLE_DVGA_DIMENSION && buildVariant == 2) {
                i = i * MINIMUM_REASONABLE_DVGA_DIMENSION / 320;
            } else if (smallerDimension >= MINIMUM_REASONABLE_WVGA_DIMENSION && buildVariant == 1) {
                i = i * MINIMUM_REASONABLE_WVGA_DIMENSION / 320;
            } else {
                i = i * smallerDimension / 320;
            }
        }
        return i;
    }

    public static int scaleRelativeToDroid(int i) {
        return i * Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) / 480;
    }

    public static int scaleRelativeToXoom(int i) {
        return i * Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) / 800;
    }

    /**
     * Exact match on the short side, so sizes between the named ones make isQVGA, isHVGA and
     * isWVGA all return false.
     */
    public static boolean isQVGA() {
        return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 240;
    }

    public static boolean isHVGA() {
        return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 320;
    }

    public static boolean isWVGA() {
        return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 480;
    }

    public static final boolean isPortraitMode() {
        return GluUtil.getScreenWidth() < GluUtil.getScreenHeight();
    }

    public static final boolean isTabletSizeForAds() {
        return Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) >= MINIMUM_REASONABLE_DVGA_DIMENSION;
    }

    /**
     * True for m_buildVariant 2, 6, 10 or 14; usesHDTabletResources checks 3, 7, 11 and 15
     * instead.
     */
    public static final boolean usesTabletResources() {
        return GameLet.instance.m_buildVariant == 2 || GameLet.instance.m_buildVariant == 6
                || GameLet.instance.m_buildVariant == 10
                || GameLet.instance.m_buildVariant == 14;
    }

    public static final boolean usesHDTabletResources() {
        return GameLet.instance.m_buildVariant == 3
                || GameLet.instance.m_buildVariant == 7
                || GameLet.instance.m_buildVariant == 11
                || GameLet.instance.m_buildVariant == 15;
    }

    /**
     * Reads the size held on GameLet.instance, which must exist before any of the scaling or
     * orientation checks run.
     */
    public static final int getScreenWidth() {
        return GameLet.instance.m_screenWidth;
    }

    public static final int getScreenHeight() {
        return GameLet.instance.m_screenHeight;
    }

    /**
     * Repeats the drawable from (xStart, yStart) at its intrinsic size in both directions; the
     * clip cuts off the last row and column, and save/restore puts the previous clip back.
     * Intrinsic width and height must be positive or the loops never advance. The drawable keeps
     * the bounds of the last tile.
     */
    public static void drawImageTiled(Canvas g, Drawable img, int xStart, int yStart, int xEnd, int yEnd) {
        int imgW = img.getIntrinsicWidth();
        int imgH = img.getIntrinsicHeight();
        int x, y;
        g.save();
        g.clipRect(xStart, yStart, xEnd, yEnd);
        for (x = xStart; x < xEnd; x += imgW) {
            for (y = yStart; y < yEnd; y += imgH) {
                img.setBounds(x, y, x + imgW, y + imgH);
                img.draw(g);
            }
        }
        g.restore();
    }

    public static final int calcPartialBlendedColor(int color, int blend) {
        // Scales each of the red, green and blue channels by blend / 128 and drops alpha: 0x804020
        // with blend 64 gives 0x402010. A blend above 128 lets a channel spill into the one above
        // it.
        return ((color & 0xFF0000) >> 16) * blend >> BLEND_SHIFT << 16 | ((color & 0x00FF00) >> 8) * blend >> BLEND_SHIFT << 8 | (color & 0x0000FF) * blend >> BLEND_SHIFT;
    }

    public static final int calcFullBlendedColor(int color, int blend) {
        // Same scaling on all four channels; the unsigned shift keeps the alpha byte from
        // sign-extending.
        return ((color & 0xFF000000) >>> 24) * blend >> BLEND_SHIFT << 24 | ((color & 0x00FF0000) >> 16) * blend >> BLEND_SHIFT << 16 | ((color & 0x0000FF00) >> 8) * blend >> BLEND_SHIFT << 8
                | (color & 0x000000FF) * blend >> BLEND_SHIFT;
    }

    public static int findMedianColor(int x, int x1, int x2, int color1, int color2) {
        // Linear mix between color1 at x1 and color2 at x2: blend2 is the distance along the span
        // in 1/128 steps and blend1 the rest. With x1 0, x2 10 and x 5 both weights are 64, an
        // even mix. Alpha is forced to 0xFF, and x2 must differ from x1. Each weighted part
        // truncates, so a mixed channel can land just below the exact average.
        int blend2 = ((x - x1) << BLEND_SHIFT) / (x2 - x1);
        int blend1 = 128 - blend2;
        return 0xFF000000 + calcPartialBlendedColor(color1, blend1) + calcPartialBlendedColor(color2, blend2);
    }

    public static int findMedianColorAndAlpha(int x, int x1, int x2, int color1, int color2) {
        // Same mix, but alpha is blended too instead of forced opaque.
        int blend2 = ((x - x1) << BLEND_SHIFT) / (x2 - x1);
        int blend1 = 128 - blend2;
        return calcFullBlendedColor(color1, blend1) + calcFullBlendedColor(color2, blend2);
    }

    private static final float calcRoundRectLineReduction(int lineNum, int totalLines, int radius) {
        // Measures how far line lineNum is from the nearer end of the span, counting the edge line
        // as 1. Within radius lines of an edge the line is inset by (1 - sin(d / radius * 90
        // degrees)) * radius, tracing a rounded corner; further in there is no inset. With radius
        // 4 the first line has d 1, sin(22.5 degrees) about 0.383, and an inset of about 2.47; the
        // fourth line has d 4 and no inset.
        float adjustedLineNum = (float) Math.min(lineNum + 1, totalLines - lineNum);
        float ret;
        if (adjustedLineNum >= radius) {
            ret = 0.0f;
        } else {
            ret = (float) (1.0 - Math.sin(adjustedLineNum / radius * RAD_90DEG)) * radius;
            if (ret > radius) {
                Debug.log("Math error with calcRoundRectLineReduction. ret=" + ret + "   radius=" + radius);
            }
        }
        return ret;
    }

    public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2) {
        drawGradientRect(g, colors, vertical, x1, y1, x2, y2, 1);
    }

    public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2, int lineWidth) {
        drawGradientRoundRect(g, colors, vertical, x1, y1, x2, y2, 0, lineWidth);
    }

    public static void drawGradientRoundRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2, int radius) {
        drawGradientRoundRect(g, colors, vertical, x1, y1, x2, y2, radius, 1);
    }

    /**
     * Draws the rectangle as parallel lines, each coloured by findMedianColor and, with a radius,
     * shortened at both ends by calcRoundRectLineReduction. colors are read in pairs, start and
     * end colour of one band, and x1 to x2 is divided evenly among the bands: four colours over
     * 0..100 give bands 0..50 and 50..100. For vertical the axes are swapped up front, so the same
     * loop walks y and draws horizontal lines.
     */
    public static void drawGradientRoundRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2, int radius, int lineWidth) {
        if ((colors.length & 1) != 0) {
            Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");
        }
        // The shared Paint is created once and its stroke width set only then, so the lineWidth of
        // the first call stays; later calls change only the step between lines.
        if (m_gradientPaint == null) {
            m_gradientPaint = new Paint();
            m_gradientPaint.setStrokeWidth(lineWidth);
        }

        // Anti-aliasing is on only for rounded ends, where the insets are fractional.
        m_gradientPaint.setAntiAlias(radius == 0 ? false : true);

        if (vertical) {
            int tmp = y1;
            y1 = x1;
            x1 = tmp;
            tmp = y2;
            y2 = x2;
            x2 = tmp;
        }

        int cycles = colors.length >> 1;
        // totalLines counts both end pixels, which keeps the inset symmetric at x1 and x2.
        int totalLines = x2 - x1 + 1; /* Pixel inclusive */
        int[] points = new int[cycles + 1];
        points[0] = x1;
        points[points.length - 1] = x2;
        for (int i = 1; i < points.length - 1; i++) {
            // Inner band boundaries come from integer division, while the last one is fixed at x2,
            // so rounding never leaves a gap at the end.
            points[i] = (x2 - x1) * i / cycles + x1;
        }

        for (int cy = 0; cy < cycles; cy++) {
            int xx1 = points[cy];
            int xx2 = points[cy + 1];

            // Stops before xx2, so the line exactly at x2 is not drawn; with a lineWidth above one
            // only every lineWidth-th position gets a line.
            for (int x = xx1; x < xx2; x += lineWidth) {
                m_gradientPaint.setColor(findMedianColor(x, xx1, xx2, colors[cy << 1], colors[cy << 1 | 1]));
                float rectReduction = radius == 0 ? 0 : calcRoundRectLineReduction(x - x1, totalLines, radius);
                if (vertical) {
                    g.drawLine(y1 + rectReduction, x, y2 - rectReduction, x, m_gradientPaint);
                } else {
                    g.drawLine(x, y1 + rectReduction, x, y2 - rectReduction, m_gradientPaint);
                }
            }
        }
    }

    public static void drawImage(Canvas g, Drawable d, int x, int y) {
        drawImage(g, d, x, y, false);
    }

    /**
     * right anchors the image's right edge at x: dx then equals x and the left edge moves back by
     * the width minus one.
     */
    public static void drawImage(Canvas g, Drawable d, int x, int y, boolean right) {
        drawImage(g, d, x, y, right ? x : d.getIntrinsicWidth() + x - 1, d.getIntrinsicHeight() + y - 1, right);
    }

    public static void drawImage(Canvas g, Drawable d, int x, int y, int dx, int dy) {
        drawImage(g, d, x, y, dx, dy, false);
    }

    public static void drawImage(Canvas g, Drawable d, int x, int y, int dx, int dy, boolean right) {
        // The drawable keeps these bounds after drawing; right shifts only the left edge.
        d.setBounds(right ? x - (d.getIntrinsicWidth() - 1) : x, y, dx, dy);
        d.draw(g);
    }

    /**
     * Builds a button from three images: a left cap, repeated centre pieces and a right cap, all
     * under the same color filter (CF_BUTTON_DEFAULT when null). Each piece is scaled to the
     * rect's height using the left image's height, and centre pieces advance three quarters of a
     * piece so neighbours overlap by a quarter. A 40-high rect with a 20x20 image gives scale 2,
     * pieces 40 wide, advance 30 and overlap 10. The right cap is drawn last and covers any centre
     * piece reaching it.
     */
    private static void basePaintButton(Canvas g, Rect rect, ColorFilter cf) {
        Drawable buttonImgL = GluUtil.getDrawable(R.drawable.buttonl);
        Drawable buttonImgC = GluUtil.getDrawable(R.drawable.buttonc);
        Drawable buttonImgR = GluUtil.getDrawable(R.drawable.buttonr);
        int x;
        if (cf == null) {
            cf = CF_BUTTON_DEFAULT;
        }

        buttonImgL.setColorFilter(cf);
        buttonImgC.setColorFilter(cf);
        buttonImgR.setColorFilter(cf);

        float scaleFactor = (float) (rect.bottom - rect.top) / buttonImgL.getIntrinsicHeight();
        int segmentWidth = (int) (buttonImgL.getIntrinsicWidth() * scaleFactor);
        int advance = segmentWidth - (segmentWidth >> 2);
        int diff = segmentWidth - advance;
        // draw left
        drawImage(g, buttonImgL, rect.left, rect.top, rect.left + segmentWidth, rect.bottom);
        // draw overlapping center segments
        for (x = rect.left + segmentWidth; x + segmentWidth + diff < rect.right; x += advance) {
            drawImage(g, buttonImgC, x, rect.top, x + segmentWidth, rect.bottom);
        }
        // draw right
        drawImage(g, buttonImgR, rect.right - segmentWidth, rect.top, rect.right, rect.bottom);
    }

    public static void paintButton(Canvas g, Rect rect, ColorFilter cf, String str, Paint p) {
        basePaintButton(g, rect, cf);
        // Anchors the text at the rect's horizontal midpoint and puts the baseline half a text
        // size below the vertical midpoint; horizontal centring then depends on the Paint's
        // alignment.
        g.drawText(str, rect.left + (rect.right - rect.left >> 1), rect.top + ((rect.bottom - rect.top) >> 1) + (p.getTextSize() / 2), p);
    }

    public static void paintButton(Canvas g, Rect rect, ColorFilter cf, Vector<String> vStr, Paint p) {
        basePaintButton(g, rect, cf);
        String str;
        int i;
        float height = p.getTextSize();
        int numLines = vStr.size();
        // The first line sits like the single-line version and each further line goes one text
        // size lower, so the block extends downward from the middle.
        float startY = rect.top + ((rect.bottom - rect.top) / 2);
        for (i = 0; i < numLines; i++) {
            str = vStr.elementAt(i);
            g.drawText(str, rect.left + ((rect.right - rect.left) / 2), startY + i * height + height / 2, p);
        }
    }

    public static void paintButton(Canvas g, Rect rect, ColorFilter cf, Drawable d) {
        basePaintButton(g, rect, cf);
        // Fits the image into 85% of the rect in both directions, keeping its aspect ratio, and
        // centres it.
        float maxHeightScaleFactor = ((float) (rect.bottom - rect.top) / d.getIntrinsicHeight()) * 0.85f;
        float maxWidthScaleFactor = ((float) (rect.right - rect.left) / d.getIntrinsicWidth()) * 0.85f;
        float scaleFactor = Math.min(maxHeightScaleFactor, maxWidthScaleFactor);
        int width = (int) (d.getIntrinsicWidth() * scaleFactor);
        int height = (int) (d.getIntrinsicHeight() * scaleFactor);
        int x1 = (rect.right + rect.left >> 1) - (width >> 1);
        int y1 = (rect.bottom + rect.top >> 1) - (height >> 1);
        drawImage(g, d, x1, y1, x1 + width, y1 + height);
    }

    public static final boolean isInRect(Rect rect, float x, float y) {
        return isInRect(rect, (int) x, (int) y);
    }

    /**
     * All four edges count as inside, unlike Rect.contains, which excludes the right and bottom
     * edges.
     */
    public static final boolean isInRect(Rect rect, int x, int y) {
        return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
    }

    public static void openModalDialog(String title, String text, String label1) {
        openModalDialog(title, text, label1, null, null);
    }

    public static void openModalDialog(String title, String text, String label1, Method callback) {
        openModalDialog(title, text, label1, null, callback);
    }

    public static void openModalDialog(String title, String text, String label1, String label2, Method callback) {
        // Stores title, text, button labels and callback on GameLet.instance before asking it to
        // open the dialog, which reads these fields. A null title becomes the app name and null
        // text the word "null". callback is a Method taking one int, as getMethod(String, String)
        // looks up.
        GameLet.instance.m_modalDialogTitle = (title == null ? GluUtil.getString(R.string.app_name) : title);
        GameLet.instance.m_modalDialogText = GluUtil.safeString(text);
        GameLet.instance.m_buttonOneText = label1;
        GameLet.instance.m_buttonTwoText = label2;
        GameLet.instance.m_dialogCallback = callback;

        GameLet.instance.handlerOpenModalDialog();
    }

    // Opens an alert after a short delay on a separate thread, so it can be
    // called from within a dialog callback.
    public static void openAlertFromDialogCallback(String text) {
        openAlertFromDialogCallback(null, text, null);
    }

    public static void openAlertFromDialogCallback(String title, String text, String label1) {
        // Writes the dialog fields at once but opens the dialog 1200 ms later on a new thread; a
        // null label becomes the OK text, and there is no second button or callback.
        GameLet.instance.m_modalDialogTitle = (title == null ? GluUtil.getString(R.string.app_name) : title);
        GameLet.instance.m_modalDialogText = GluUtil.safeString(text);
        GameLet.instance.m_buttonOneText = (label1 == null ? GluUtil.getString(R.string.IDS_OK) : label1);
        GameLet.instance.m_buttonTwoText = null;
        GameLet.instance.m_dialogCallback = null;

        try {
            new Thread() {
                public void run() {
                    GluUtil.sleep(1200);
                    GameLet.instance.handlerOpenModalDialog();
                }
            }.start();
        } catch (Exception ex) {
            Debug.log("openAlertFromDialogCallback error launching thread.", ex);
        }
    }

    public static boolean isModalDialogOpen() {
        // False when no dialog object exists as well as when it is not showing.
        return GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing();
    }

    // Test method.
    public static void buttonTest(SurfaceView sv) {
        Canvas g;
        // lockCanvas returns null when the surface is not ready, and then nothing is drawn.
        g = sv.getHolder().lockCanvas();
        if (g == null) {
            Debug.log("button test failed");
        } else {
            paintButton(g, new Rect(30, 30, 280, 180), GluUtil.CF_BUTTON_SELECTED, "blah blah", ResFileDownloadView.instance.m_buttonPaint);
            sv.getHolder().unlockCanvasAndPost(g);
        }
    }

    public static void createRandomizer() {
        // Seeded from the clock; must run before getRandomInt or getRandomBoolean, since
        // randomizer starts null.
        randomizer = new Random(System.currentTimeMillis());
    }

    /** Between 0 and one less than endExlusive */
    public static int getRandomInt(int endExclusive) {
        // getRandomInt(6) returns 0 to 5; endExclusive must be at least 1.
        return getRandomInt(0, endExclusive - 1);
    }

    /** Between begin and endInclusive */
    public static int getRandomInt(int begin, int endInclusive) {
        // nextInt needs a positive bound, so endInclusive must be at least begin: getRandomInt(3,
        // 5) draws 0 to 2 and adds 3.
        return randomizer.nextInt(endInclusive - begin + 1) + begin;
    }

    public static boolean getRandomBoolean() {
        return randomizer.nextBoolean();
    }

    public static void sleep(long ms) {
        try {
            // An interruption is logged and swallowed, so the call may return early with the
            // thread's interrupt status cleared.
            Thread.sleep(ms);
        } catch (Exception ex) {
            Debug.log("Sleep for " + ms + "ms interrupted...somehow.", ex);
        }
    }

    public static final boolean isAppPaused() {
        // Also true when there is no GameLet.instance at all.
        return GameLet.instance == null || (GameLet.instance != null && GameLet.instance.m_appPaused);
    }

    public static void sendNotification(String message) {
        // Each call takes the next value of sm_notID, so automatic notifications never replace one
        // another.
        sendNotification(message, sm_notID++);
    }

    public static void sendNotification(String message, String ticker) {
        sendNotification(message, ticker, sm_notID++);
    }

    public static void sendNotification(String message, int id) {
        sendNotification(message, message, id);
    }

    public static void sendNotification(String message, String ticker, int id) {
        // Builds a notification with the app icon, the ticker text, a time 500 ms ahead of now and
        // a tap action opening GluEmbeddedPush.sm_activityClass; FLAG_AUTO_CANCEL removes it once
        // tapped. Reusing an id replaces the notification shown under it. Nothing happens when
        // neither context exists.
        Debug.log("ONM Sending user notification id#" + id + ": " + message);
        Debug.log("ONM Ticker: " + message);

        Context bestContext = GameLet.instance != null ? GameLet.instance : GluApplication.instance;
        if (bestContext != null) {
            Notification not;
            not = new Notification(R.drawable.icon, ticker, System.currentTimeMillis() + 500);
            Intent notificationIntent = new Intent(bestContext, GluEmbeddedPush.sm_activityClass);
            PendingIntent contentIntent = PendingIntent.getActivity(bestContext, 0, notificationIntent, 0);
            not.setLatestEventInfo(bestContext, GluUtil.getString(R.string.app_name), message, contentIntent);
            not.flags = Notification.FLAG_AUTO_CANCEL;
            ((NotificationManager) bestContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, not);
        }
    }

    public static boolean doesClassExist(String className) {
        // Loading runs the class's static initializer, so a failing initializer or a link failure
        // also counts as absent. ExceptionInInitializerError is a LinkageError, so its catch must
        // stay before the LinkageError one to compile.
        try {
            Debug.log("Testing class... " + className);
            Class.forName(className);
            Debug.log("Found!");
            return true;
        } catch (ClassNotFoundException cnfex) {
            Debug.log("Class not found.");
        } catch (ExceptionInInitializerError eiiex) {
            Debug.log("Class failed to initialize. Weird, but at least we don't need it...");
        } catch (LinkageError leex) {
            Debug.log("Class failed to link.");
        }
        return false;
    }

    public static Method getMethod(String classname, String methodname) {
        // Defaults to one int parameter, the dialog-callback signature.
        return getMethod(classname, methodname, DIALOG_CALLBACK_PARAMS);
    }

    public static Method getMethod(String classname, String methodname, Class[] params) {
        // Returns null when the class or the public method is missing; a null params array looks
        // up a method with no parameters.
        try {
            // Class names without a package are looked up in com.nordanix.android.
            return Class.forName((classname.indexOf(".") == -1 ? "com.nordanix.android." : "") + classname).getMethod(methodname, params);

        } catch (ClassNotFoundException cnfex) {
            Debug.log("Error getting method (class): " + classname + "." + methodname + "()", cnfex);
        } catch (NoSuchMethodException nsmex) {
            Debug.log("Error getting method (method): " + classname + "." + methodname + "()", nsmex);
        }
        return null;
    }

    public static Field getField(String classname, String fieldname) {
        try {
            // Same package rule as getMethod: a name without a dot is looked up in
            // com.nordanix.android.
            return Class.forName((classname.indexOf(".") == -1 ? "com.nordanix.android." : "") + classname).getField(fieldname);
        } catch (ClassNotFoundException cnfex) {
            Debug.log("Error getting field (class): " + classname + "." + fieldname + "()", cnfex);
        } catch (NoSuchFieldException nsfex) {
            Debug.log("Error getting field (field): " + classname + "." + fieldname + "()", nsfex);
        } catch (SecurityException scex) {
            Debug.log("Error getting field (security): " + classname + "." + fieldname + "()", scex);
        }
        return null;
    }

    public static boolean determineMultiTouchPossible() {
        // Below ANDROID_OS_2_0 returns false at once; otherwise calls
        // PackageManager.hasSystemFeature through reflection for the multitouch feature. Any
        // failure, including getMethod returning null, is logged and leaves false.
        boolean possible = false;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0) {
            Debug.log("API level too low for multi-touch.");
            return possible;
        }
        PackageManager pm = GameLet.instance.getPackageManager();
        try {
            Class[] params = { Class.forName("java.lang.String") };
            Method hasSystemFeature = getMethod("android.content.pm.PackageManager", "hasSystemFeature", params);
            Boolean ret = (Boolean) hasSystemFeature.invoke(pm, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            Debug.log("Multi touch possible = " + ret.booleanValue());
            possible = ret.booleanValue();
        } catch (Exception ex) {
            Debug.log("Error with determineMultiTouchPossible", ex);
        }

        return possible;
    }

    public static boolean determineDistinctMultiTouchBroken() {
        // Reports broken when the distinct-multitouch feature is absent; below ANDROID_OS_2_2 or
        // on failure it reports not broken.
        boolean broken = false;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_2) {
            Debug.log("API level too low to check for distinct(broken, i.e. Nexus One) multi-touch.");
            return broken;
        }
        PackageManager pm = GameLet.instance.getPackageManager();
        try {
            Class[] params = { Class.forName("java.lang.String") };
            Method hasSystemFeature = getMethod("android.content.pm.PackageManager", "hasSystemFeature", params);
            Boolean ret = (Boolean) hasSystemFeature.invoke(pm, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
            Debug.log("Distinct Multi touch possible = " + ret.booleanValue());
            if (ret.booleanValue()) {
                broken = false;
            } else {
                broken = true;
            }
        } catch (Exception ex) {
            Debug.log("Error with determineDistinctMultiTouchPossible", ex);
        }

        return broken;
    }

    public static int reflectedMotionEventGetPointerCount(MotionEvent event) {
        // The reflected MotionEvent calls below share one pattern: below ANDROID_OS_2_0 they log
        // and return 0; otherwise they look the method up on every call and unbox the result, and
        // any failure gives 0.
        int i = 0;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0) {
            Debug.log("API level too low for getPointerCount()");
        } else {
            Method getPointerCount;
            try {
                getPointerCount = getMethod("android.view.MotionEvent", "getPointerCount", null);
                Integer ret = (Integer) getPointerCount.invoke(event);
                i = ret;

            } catch (Exception ex) {
                Debug.log("Error with reflectedMotionEventGetPointerCount", ex);
            }
        }
        return i;
    }

    public static int reflectedMotionEventGetPointerId(MotionEvent event, int i) {
        // A failure returns 0, the same value as a real first pointer id.
        int id = 0;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0) {
            Debug.log("API level too low for getPointerId()");
        } else {
            Method getPointerId;
            try {
                Class[] params = PARAMS_INT;
                getPointerId = getMethod("android.view.MotionEvent", "getPointerId", params);
                Integer ret = (Integer) getPointerId.invoke(event, new Integer(i));
                id = ret;

            } catch (Exception ex) {
                Debug.log("Error with reflectedMotionEventGetPointerId", ex);
            }
        }
        return id;

    }

    public static int reflectedMotionEventGetX(MotionEvent event, int pointerId) {
        // The float position is truncated toward zero to an int.
        int i = 0;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0) {
            Debug.log("API level too low for getX()");
        } else {
            Method getX;
            try {
                Class[] params = PARAMS_INT;
                getX = getMethod("android.view.MotionEvent", "getX", params);
                Float ret = (Float) getX.invoke(event, new Integer(pointerId));
                i = ret.intValue();

            } catch (Exception ex) {
                Debug.log("Error with reflectedMotionEventGetX", ex);
            }
        }
        return i;
    }

    public static int reflectedMotionEventGetY(MotionEvent event, int pointerId) {
        int i = 0;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0) {
            Debug.log("API level too low for getY()");
        } else {
            Method getY;
            try {
                Class[] params = PARAMS_INT;
                getY = getMethod("android.view.MotionEvent", "getY", params);
                Float ret = (Float) getY.invoke(event, new Integer(pointerId));
                i = ret.intValue();

            } catch (Exception ex) {
                Debug.log("Error with reflectedMotionEventGetY", ex);
            }
        }
        return i;
    }

    public static void reflectedViewRootProcessPositionEvents(boolean torf) {
        // Invokes the method on the parent of the decor root view; a missing method or any error
        // is only logged.
        try {
            Class[] params = PARAMS_BOOLEAN;
            Method setProcessPositionEvents = getMethod("android.view.ViewRoot", "setProcessPositionEvents", params);
            View root = GameLet.instance.getWindow().getDecorView().getRootView();
            ViewParent viewRoot = root.getParent();
            setProcessPositionEvents.invoke(viewRoot, new Boolean(torf));
        } catch (Exception ex) {
            Debug.log("Error with reflectedViewRootProcessPositionEvents", ex);
        }

    }

    public static int reflectedMotionEventGetSource(MotionEvent event) {
        // Before ANDROID_OS_2_3 and on failure every event counts as coming from the touchscreen.
        int i = GluUtil.INPUTDEVICE_SOURCE_TOUCHSCREEN;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_3) {
            return i;
        }
        Method getSource;
        try {
            getSource = getMethod("android.view.MotionEvent", "getSource", null);
            Integer ret = (Integer) getSource.invoke(event);
            i = ret.intValue();
        } catch (Exception ex) {
            i = GluUtil.INPUTDEVICE_SOURCE_TOUCHSCREEN;
            Debug.log("Error with reflectedMotionEventGetSource", ex);
        }

        return i;
    }

    public static int reflectedKeyEventGetSource(KeyEvent event) {
        int i = GluUtil.INPUTDEVICE_SOURCE_TOUCHSCREEN;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_3) {
            return i;
        }
        Method getSource;
        try {
            getSource = getMethod("android.view.KeyEvent", "getSource", null);
            Integer ret = (Integer) getSource.invoke(event);
            i = ret.intValue();
        } catch (Exception ex) {
            i = GluUtil.INPUTDEVICE_SOURCE_TOUCHSCREEN;
            Debug.log("Error with reflectedKeyEventGetSource", ex);
        }

        return i;
    }

    public static int reflectedConfigurationNavigationHidden(Configuration c) {
        // CONFIGURATION_NAVIGATIONHIDDEN_UNDEFINED is returned on old platforms or errors.
        int i = CONFIGURATION_NAVIGATIONHIDDEN_UNDEFINED;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0) {
            return i;
        }
        // The field is looked up by reflection on every call; a failure keeps the UNDEFINED value.
        Field navigationHidden;
        try {
            navigationHidden = getField("android.content.res.Configuration", "navigationHidden");
            i = navigationHidden.getInt(c);
        } catch (Exception ex) {
            Debug.log("Error with reflectedConfigurationNavigationHidden", ex);
        }
        return i;
    }

    public static int reflectedViewGetSystemUiVisibility(View v) {
        // Returns 8 below ANDROID_OS_3_0, otherwise the reflected value, with 8 kept if reflection
        // fails.
        int i = 8;
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_3_0) {
            return i;
        }
        Method getSystemUiVisibility;
        try {
            getSystemUiVisibility = getMethod("android.view.View", "getSystemUiVisibility", null);
            Integer ret = (Integer) getSystemUiVisibility.invoke(v);
            i = ret.intValue();
        } catch (Exception ex) {
            Debug.log("Error with reflectedViewGetSystemUiVisibility", ex);
        }
        return i;
    }

    public static void reflectedViewSetSystemUiVisibility(View v, int visibility) {
        // No version check here; where the method is absent getMethod returns null and the invoke
        // failure goes to the log.
        try {
            Class[] params = PARAMS_INT;
            Method setSystemUiVisibility = getMethod("android.view.View", "setSystemUiVisibility", params);
            setSystemUiVisibility.invoke(v, new Integer(visibility));

        } catch (Exception ex) {
            Debug.log("Error with reflectedViewSetSystemUiVisibility", ex);
        }
    }

    public static void reflectedWindowManagerLayoutParamsSystemUiVisibilityFieldSet(WindowManager.LayoutParams wmlp, int visibility) {
        Field systemUiVisibility;
        // Logs the field before and after writing so the change can be confirmed in the log.
        try {
            systemUiVisibility = getField("android.view.WindowManager$LayoutParams", "systemUiVisibility");
            Debug.log("before changed: " + systemUiVisibility.getInt(wmlp));
            systemUiVisibility.setInt(wmlp, visibility);
            Debug.log("after changed: " + systemUiVisibility.getInt(wmlp));

        } catch (Exception ex) {
            Debug.log("Error with reflectedConfigurationNavigationHidden", ex);
        }
    }

    public static final boolean hasKeyboard() {
        return GameLet.instance.m_keyboardSupported;
    }

    /** Force and hope for the best, if force is enabled. */
    public static void showKeyboard(boolean force) {
        // Does nothing until both GameLet and GluView instances exist. The soft keyboard is forced
        // open when there is no hardware keyboard, in portrait, or when force is set; SHOW_FORCED
        // keeps it up until it is hidden explicitly.
        if (GameLet.instance == null || GluView.instance == null) {
            return;
        }
        if (!hasKeyboard() || GluUtil.isPortraitMode() || force) {
            InputMethodManager mgr = (InputMethodManager) GameLet.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(GluView.instance, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void hideKeyboard() {
        if (GameLet.instance == null || GluView.instance == null) {
            return;
        }
        // Hides by GluView's window token.
        InputMethodManager mgr = (InputMethodManager) GameLet.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(GluView.instance.getWindowToken(), 0);
    }

    public static void promptUserQuit() {
        // quitGameCallback receives the chosen button through getMethod's one-int signature.
        GluUtil.openModalDialog(GluUtil.getString(R.string.app_name), GluUtil.getString(R.string.IDS_QUIT_PROMPT), GluUtil.getString(R.string.IDS_YES),
                GluUtil.getString(R.string.IDS_NO), GluUtil.getMethod("GluUtil", "quitGameCallback"));
    }

    // Closes the dialog and quits the game if the user chose yes.
    public static void quitGameCallback(int which) {
        // BUTTON1 is the first, positive button (yes); any other choice only closes the dialog.
        Debug.log("quitGameCallback: " + which);
        GameLet.instance.handlerCloseModalDialog();

        if (which == DialogInterface.BUTTON1) {
            GameLet.instance.queueDestroy();
        }
    }

    // Only closes the dialog.
    public static void quitGameCallbackWithNativeCallback(int which) {
        Debug.log("quitGameCallbackWithNativeCallback: " + which);
        GameLet.instance.handlerCloseModalDialog();
    }

    public static void backupSaveFilesToSDCard() {
        // Settings.NO_SD_BACKUP turns this off. Otherwise each file in the local save directory is
        // copied to the SD backup directory under the same name, unless its path ends with an
        // entry of FILES_TO_SKIP_BACKUP, GameLet.SPECIAL_RES_FILENAME_ARRAY or
        // GluFBConnect.NGS_TEMP_FILES, or shouldSkipGeneralFile rejects it. Copy results are not
        // checked.
        if (Settings.NO_SD_BACKUP)
        {
            return;
        }

        File dir = new File(GluUtil.getLocalSaveDirectory());
        File[] files = dir.listFiles();
        if (!dir.isDirectory() || files == null) {
            Debug.log("No game files to back up.");
            return;
        }

        // The result of prepareBackupSDDir is ignored; getBackupSDCardDir below, where
        // restoreFilesFromSDCard reads, decides whether there is a target.
        prepareBackupSDDir();
        File sdDir = getBackupSDCardDir();
        if (sdDir == null) {
            Debug.log("Error: Could not determine SD card dir.");
            return;
        }
        String sdDirPath = filePathWithEnder(sdDir.getAbsolutePath());

        int i, j;
        for (i = 0; i < files.length; i++) {
            boolean skip = false;
            for (j = 0; j < FILES_TO_SKIP_BACKUP.length; j++) {
                // endsWith matching means a file such as xevents.dat is skipped along with
                // events.dat.
                if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j])) {
                    Debug.log("Backup: Skipping file: " + FILES_TO_SKIP_BACKUP[j]);
                    skip = true;
                    break;
                }
            }
            if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null) {
                for (j = 0; j < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; j++) {
                    if (files[i].getAbsolutePath().endsWith(GameLet.SPECIAL_RES_FILENAME_ARRAY[j])) {
                        Debug.log("Backup: Skipping special res file: " + GameLet.SPECIAL_RES_FILENAME_ARRAY[j]);
                        skip = true;
                        break;
                    }
                }
            }
            for (j = 0; j < GluFBConnect.NGS_TEMP_FILES.length; j++) {
                if (files[i].getAbsolutePath().endsWith(GluFBConnect.NGS_TEMP_FILES[j])) {
                    Debug.log("Backup: Skipping NGS file: " + GluFBConnect.NGS_TEMP_FILES[j]);
                    skip = true;
                    break;
                }
            }

            if (skip) {
                continue;
            }

            if (shouldSkipGeneralFile(files[i], true)) {
                continue;
            }

            String relativeFilename = GluUtil.getRelativeFilename(files[i].getAbsolutePath());
            GluUtil.copyFile(files[i], new File(sdDirPath + relativeFilename));
        }
    }

    public static boolean restoreFilesFromSDCard() {
        // Applies the same skip rules as the backup in the other direction and creates the save
        // directory if missing; returns true once any file passes the rules, because restored is
        // set before the copy and copy results are not checked.
        if (Settings.NO_SD_BACKUP)
        {
            return false;
        }

        Debug.log("~~restoreFilesFromSDCard");
        // Restoring only starts when the save directory holds nothing but files the backup would
        // skip.
        if (!isDataDirEmpty()) {
            return false;
        }

        Debug.log("Data dir is empty. Restoring SD card backup. (if applicable)");

        File sdDir = getBackupSDCardDir();
        if (sdDir == null) {
            Debug.log("Error: Could not determine SD card dir.");
            return false;
        }

        File[] files = sdDir.listFiles();
        if (files == null) {
            Debug.log("No files to back up.");
            return false;
        }

        String localSaveDirFN = filePathWithEnder(GluUtil.getLocalSaveDirectory());
        File localSaveDir = new File(localSaveDirFN);
        if (!localSaveDir.exists()) {
            localSaveDir.mkdir();
        }

        int i, j;
        boolean restored = false;
        for (i = 0; i < files.length; i++) {
            boolean skip = false;
            for (j = 0; j < FILES_TO_SKIP_BACKUP.length; j++) {
                if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j])) {
                    Debug.log("Restore: Skipping file: " + FILES_TO_SKIP_BACKUP[j] + " (us3r h4x0r phail?)");
                    skip = true;
                    break;
                }
            }
            if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null) {
                for (j = 0; j < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; j++) {
                    if (files[i].getAbsolutePath().endsWith(GameLet.SPECIAL_RES_FILENAME_ARRAY[j])) {
                        Debug.log("Restore: Skipping file: " + GameLet.SPECIAL_RES_FILENAME_ARRAY[j]);
                        skip = true;
                        break;
                    }
                }
            }
            for (j = 0; j < GluFBConnect.NGS_TEMP_FILES.length; j++) {
                if (files[i].getAbsolutePath().endsWith(GluFBConnect.NGS_TEMP_FILES[j])) {
                    Debug.log("Restore: Skipping NGS file: " + GluFBConnect.NGS_TEMP_FILES[j]);
                    skip = true;
                    break;
                }
            }

            if (skip) {
                continue;
            }

            if (shouldSkipGeneralFile(files[i], true)) {
                continue;
            }

            restored = true;

            String relativeFilename = GluUtil.getRelativeFilename(files[i].getAbsolutePath());
            GluUtil.copyFile(files[i], new File(localSaveDirFN + relativeFilename));
        }

        return restored;
    }

    // True if the save directory holds no files that would be backed up.
    public static boolean isDataDirEmpty() {
        // Counts files that shouldSkipGeneralFile rejects or whose path ends with a
        // FILES_TO_SKIP_BACKUP entry; the directory is empty when every file is one of these, and
        // a missing or empty directory is empty too. The special resource and NGS lists are not
        // consulted here.
        File dir = new File(GluUtil.getLocalSaveDirectory());
        if (!dir.isDirectory()) {
            Debug.log("Local save dir doesn't exist.");
            return true;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            Debug.log("Local save dir has no files.");
            return true;
        }
        int j, skipCount = 0;
        for (int i = 0; i < files.length; i++) {
            if (shouldSkipGeneralFile(files[i], false)) {
                skipCount++;
            } else {
                for (j = 0; j < FILES_TO_SKIP_BACKUP.length; j++) {
                    if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j])) {
                        skipCount++;
                        break;
                    }
                }
            }
        }

        return skipCount == files.length;
    }

    private static boolean shouldSkipGeneralFile(File f, boolean debugPrint) {
        // Rejects files over FILE_BACKUP_SIZE_LIMIT bytes, any path ending in ".png", and
        // directories, in that order; debugPrint only controls logging.
        String absp = f.getAbsolutePath();
        if (f.length() > FILE_BACKUP_SIZE_LIMIT) {
            if (debugPrint) {
                Debug.log("Skipping large file(" + f.length() + " bytes): " + absp);
            }
            return true;
        }

        if (absp.endsWith(".png")) {
            if (debugPrint) {
                Debug.log("Skipping png file (only used by features like NetAlert): " + absp);
            }
            return true;
        }

        if (f.isDirectory()) {
            if (debugPrint) {
                Debug.log("Skipping directory (we don't back up those): " + absp);
            }
            return true;
        }

        return false;
    }

    public static void discloseDataBackupPolicy() {
        // Shows the disclosure once: a one-byte backupnotify.dat in the save directory marks it as
        // shown, and writeBackupNotifyFile creates that marker right after the dialog is
        // requested.
        if (Settings.NO_SD_BACKUP)
        {
            return;
        }

        File f = new File(GluUtil.filePathWithEnder(GluUtil.getLocalSaveDirectory()) + "backupnotify.dat");
        if (f.exists() && f.length() == 1) {
            return;
        }
        GluUtil.openModalDialog(null, String.format(GluUtil.getString(R.string.IDS_BACKUP_DISCLOSURE), GluUtil.getString(R.string.app_name),
                GluUtil.getString(R.string.app_name), "/sdcard/glu/warriors"), GluUtil.getString(R.string.IDS_OK));
        writeBackupNotifyFile();
    }

    public static void notifyUserOfDataRestore() {
        // Unlike the disclosure, this dialog appears on every call; it also writes the marker, so
        // the disclosure is not shown afterwards.
        if (Settings.NO_SD_BACKUP)
        {
            return;
        }

        GluUtil.openModalDialog(null, String.format(GluUtil.getString(R.string.IDS_RESTORE_OCCURED), GluUtil.getString(R.string.app_name)),
                GluUtil.getString(R.string.IDS_OK));
        writeBackupNotifyFile();
    }

    private static void writeBackupNotifyFile() {
        // The marker counts only when it is exactly one byte long; otherwise it is rewritten with
        // the single byte 1. It is in FILES_TO_SKIP_BACKUP, so backup and restore never copy it.
        File f = new File(GluUtil.filePathWithEnder(GluUtil.getLocalSaveDirectory()) + "backupnotify.dat");
        if (f.exists() && f.length() == 1) {
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write(1);
            fos.close();
        } catch (Exception ex) {
            Debug.log("Cannot write the one byte file backupnotify.dat. That's not good.", ex);
        }
    }

    public static boolean shouldUseDeviceMovieActivity() {
        return sm_shouldUseDMAActivity;
    }

    public static boolean shouldHideGameView() {
        return sm_shouldHideGameView;
    }

    public static boolean shouldShrinkGameView() {
        return sm_shouldShrinkGameView;
    }

    public static boolean canVideoViewHaveNegativeCoordinates() {
        return sm_canVideoViewHaveNegativeCoordinates;
    }

    public static boolean canVideoViewBeLargerThanScreen() {
        return sm_canVideoViewBeLargerThanScreen;
    }

    public static boolean canVideoViewSizeBeSlightlyInaccurate() {
        return sm_canVideoViewSizeBeSlightlyInaccurate;
    }

    public static boolean canPlayVideo() {
        return sm_canPlayVideo;
    }

    public static void determineVideoPlaybackSettings(int platform, String deviceModel) {
        // Fills the video flags read by the getters above from the platform code and device model.
        // Negative coordinates are always allowed and larger-than-screen views never; slightly
        // inaccurate sizes are allowed unless the model string contains one particular code. Below
        // ANDROID_OS_2_1 shouldUseDeviceMovieActivity becomes true; up to ANDROID_OS_2_1 the game
        // view is shrunk, from ANDROID_OS_2_2 it is hidden instead. The two checks on other model
        // codes have empty bodies and change nothing.
        boolean isVerizonSamsungFascinate = deviceModel.indexOf("SCH-I500") != -1;
        if (deviceModel.indexOf("SGH-I897") != -1) {
        }
        if (deviceModel.indexOf("SCH-I800") != -1) {
        }

        sm_canVideoViewHaveNegativeCoordinates = true;

        sm_canVideoViewBeLargerThanScreen = false;

        if (isVerizonSamsungFascinate) {
            sm_canVideoViewSizeBeSlightlyInaccurate = false;
        } else {
            sm_canVideoViewSizeBeSlightlyInaccurate = true;
        }

        if (platform < GluUtil.ANDROID_OS_2_1) {
            sm_shouldUseDMAActivity = true;
        } else {
            sm_shouldUseDMAActivity = false;
        }

        // Android 2.1 and below
        if (platform <= ANDROID_OS_2_1) {
            sm_shouldHideGameView = false;
            sm_shouldShrinkGameView = true;
        } else if (platform >= GluUtil.ANDROID_OS_2_2) {
            if (platform >= GluUtil.ANDROID_OS_2_3) {
                Debug.log("*** WARNING: Video playback behavior not verified on Android 2.3 and above. Defaulting to Android 2.2 behavior. Please test thoroughly.");
            }
            sm_shouldHideGameView = true;
            sm_shouldShrinkGameView = false;
        }
    }

    public static boolean copyVideoToSDCard(File originalFile) {
        // getResourceSDDir creates the external files directory when needed and an old copy is
        // deleted before copying; returns false when the directory cannot be made or the source is
        // missing.
        boolean success = false;
        Debug.log("Attempting to play local file video... " + originalFile);
        File dir = getResourceSDDir();
        if (dir != null)
        {
            File sdFile = getSDVideoFile();
            if (sdFile != null && originalFile.exists()) {
                // Remove any leftover copy first.
                if (sdFile.exists()) {
                    sdFile.delete();
                }

                success = GluUtil.copyFile(originalFile, sdFile);
            }
        }

        return success;
    }

    public static File getSDVideoFile() {
        File sdDir = getResourceSDDir();
        return sdDir == null ? null : new File(filePathWithEnder(sdDir.getAbsolutePath()) + SD_CARD_VIDEO_FILENAME);
    }

    public static MotionEvent createFakeMotionEvent(int action, int x, int y) {
        // Built with MotionEvent.obtain using a fixed downTime of 20, the current wall-clock time
        // as eventTime, and meta state 0.
        return MotionEvent.obtain(20, System.currentTimeMillis(), action, x, y, 0);
    }

    public static boolean deviceNeedsVirtualCoreButtons() {
        return (GameLet.instance.m_platformVersionI >= ANDROID_OS_3_0);
    }

    public static final int getVirtualButtonAlpha() {
        return 160;
    }

    public static void doStandardActivityConfiguration(Activity a) {
        // requestWindowFeature must run before the activity sets its content view. Fullscreen and
        // no-limits layout are set, then on ANDROID_OS_3_0 up to but not including ANDROID_OS_4_0
        // they are cleared again along with FLAG_LAYOUT_IN_SCREEN.
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (GameLet.instance.m_platformVersionI >= ANDROID_OS_3_0 && GameLet.instance.m_platformVersionI < ANDROID_OS_4_0) {
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
    }

    public static void doStandardViewGroupConfiguration(ViewGroup vg) {
        // Makes the group focusable, also in touch mode, and visible; from ANDROID_OS_3_0 it sets
        // View.STATUS_BAR_HIDDEN through reflection and logs the value before and after.
        vg.setFocusable(true);
        vg.setFocusableInTouchMode(true);
        vg.setVisibility(View.VISIBLE);

        if (GameLet.instance.m_platformVersionI >= ANDROID_OS_3_0)
        {
            Debug.log("Before system UI view visibility: " + viewVisibilityToString(GluUtil.reflectedViewGetSystemUiVisibility(vg)));
            GluUtil.reflectedViewSetSystemUiVisibility(vg, View.STATUS_BAR_HIDDEN);
            Debug.log("After system UI view visibility: " + viewVisibilityToString(GluUtil.reflectedViewGetSystemUiVisibility(vg)));
        }

    }

    public static int getMIMEType(byte[] fileDataArray) {
        // Checks the leading magic bytes: JPEG and BMP need two bytes, PNG and GIF four, and the
        // checks short-circuit; an array of four or more bytes can always be checked without an
        // index error.
        int mimeType = GluUtil.MIME_TYPE_UNKNOWN;

        if (fileDataArray[0] == (byte) 0xFF && fileDataArray[1] == (byte) 0xD8) {
            mimeType = GluUtil.MIME_TYPE_JPG;
        } else if (fileDataArray[0] == (byte) 0x89 && fileDataArray[1] == (byte) 0x50 && fileDataArray[2] == (byte) 0x4E && fileDataArray[3] == (byte) 0x47) {
            mimeType = GluUtil.MIME_TYPE_PNG;
        } else if (fileDataArray[0] == (byte) 'G' && fileDataArray[1] == (byte) 'I' && fileDataArray[2] == (byte) 'F' && fileDataArray[3] == (byte) '8') {
            mimeType = GluUtil.MIME_TYPE_GIF;
        } else if (fileDataArray[0] == (byte) 'B' && fileDataArray[1] == (byte) 'M') {
            mimeType = GluUtil.MIME_TYPE_BMP;
        }

        return mimeType;
    }

    public static final String mimeTypeToExtension(int mime) {
        // Empty string for MIME_TYPE_UNKNOWN or any other value.
        return mime == MIME_TYPE_JPG ? ".jpg" : mime == MIME_TYPE_PNG ? ".png" : mime == MIME_TYPE_GIF ? ".gif" : mime == MIME_TYPE_BMP ? ".bmp" : "";
    }

    public static void loadUserWakeLockSettings() {
        // Reads one boolean from the wake-lock file in the secure directory; a missing or
        // unreadable file means the wake lock is wanted (true).
        File f = new File(getSecureSaveDirectory() + WAKE_LOCK_FILE);
        if (!f.exists()) {
            GameLet.instance.m_userWantsWakeLock = true;
        } else {
            try {
                FileInputStream fis = new FileInputStream(f);
                GameLet.instance.m_userWantsWakeLock = GluUtil.readBoolean(fis);
                fis.close();
            } catch (Exception ex) {
                Debug.log("Failed to read wake lock file.", ex);
                GameLet.instance.m_userWantsWakeLock = true;
            }
        }
    }

    private static void saveUserWakeLockSettings() {
        File f = new File(getSecureSaveDirectory() + WAKE_LOCK_FILE);
        try {
            FileOutputStream fos = new FileOutputStream(f, false);
            GluUtil.writeBoolean(fos, GameLet.instance.m_userWantsWakeLock);
            fos.close();
        } catch (Exception ex) {
            Debug.log("Failed to write wake lock file.", ex);
        }
    }

    public static boolean isUserWakeLockOn() {
        return GameLet.instance.m_userWantsWakeLock;
    }

    public static void setUserWakeLock(boolean useWakeLock) {
        // Updates the field first, saves it to the wake-lock file, then calls configureWakeLock.
        GameLet.instance.m_userWantsWakeLock = useWakeLock;
        saveUserWakeLockSettings();
        GameLet.instance.configureWakeLock();
    }

    public static boolean isUserOnWiFi() {
        // False when there is no active network.
        boolean onWiFi = false;
        ConnectivityManager connManager = (ConnectivityManager) GameLet.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null) {
            Debug.log("WiFi check, " + info.getType() + " ?= " + ConnectivityManager.TYPE_WIFI);
            onWiFi = info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return onWiFi;
    }

    public static boolean isUserOnLTE() {
        // Compares the network type with 13; below ANDROID_OS_3_0 this only adds a log line and
        // the comparison still runs.
        TelephonyManager tm = (TelephonyManager) GameLet.instance.getSystemService(Context.TELEPHONY_SERVICE);
        int networkId = tm.getNetworkType();
        if (GameLet.instance.m_platformVersionI < ANDROID_OS_3_0) {
            Debug.log("Probably cannot determine if device is on 4G LTE: On android OS below 3.0. Network type: " + networkId);
        }

        return networkId == NETWORK_TYPE_LTE;
    }
}
