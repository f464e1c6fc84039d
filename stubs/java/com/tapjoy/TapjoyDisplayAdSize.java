/*
 * Stand-in for Tapjoy's TapjoyDisplayAdSize, which cannot be had here: the banner size that
 * TapjoyConnect.setBannerAdSize reads as "<width>x<height>".
 */
package com.tapjoy;

public class TapjoyDisplayAdSize
{
	public static final String TJC_AD_BANNERSIZE_640X100 = "640x100";
}
