/*
 * Stand-in for Tapjoy's TapjoyDisplayAd, which cannot be had here: the last banner that the
 * TapjoyConnect stand-in fetched, its image and the page it links to.
 */
package com.tapjoy;

import android.graphics.Bitmap;

public class TapjoyDisplayAd
{
	public static Bitmap bitmapImage = null;
	public static String adClickURL = null;
}
