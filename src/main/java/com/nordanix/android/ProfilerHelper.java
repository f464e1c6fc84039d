/*
 * Overlay view that collects named integer samples and draws, for each name, the average of its
 * last 50 samples as one text line. profileEnd feeds it the milliseconds elapsed since
 * profileBegin. reportInt adds to a MathUtil.IntAverage per name and resizes the overlay slot, and
 * onDraw repaints continuously.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ProfilerHelper extends View {
	public static final int STAT_COUNT = 1;

	public static ProfilerHelper instance = null;

	public static int getDesiredHeight() {
		return 2;
	}

	public static int getDesiredWidth() {
        return (GluUtil.getScreenWidth() * 2) / 3;
	}

	public static int getDesiredX() {
		return 10;
	}

	public static int getDesiredY() {
		return 10;
	}

	public HashMap<String, MathUtil.IntAverage> m_hash = new HashMap<String, MathUtil.IntAverage>();

	public void clear() {
		m_hash.clear();
		resize();
	}

	public void reportInt(String name, int val) {
		MathUtil.IntAverage a = m_hash.get(name);
		if(a == null) {
			a = new MathUtil.IntAverage();
			m_hash.put(name, a);
		}

		a.addInt(val);

		resize();
	}

	public HashMap<String, Long> m_pendingProfileHash = new HashMap<String, Long>();

	/**
	 * Height is one text line per name plus 2, so three names at text size 12 give 38 pixels.
	 * Width is two thirds of the screen, 720 on a screen 1080 wide.
	 */
	private void resize() {
		// one line per name; the view shows while it has any
		GluCanvasOverlayGroup.instance.setViewWH(GluCanvasOverlayGroup.VIEW_PROFILER, getDesiredWidth(),
			m_hash.size() * (int)m_textPaint.getTextSize() + getDesiredHeight());
		GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_PROFILER, !m_hash.isEmpty());
    }

	public void profileBegin(String name) {
		// A second begin for the same name before its end overwrites the start time.
		m_pendingProfileHash.put(name, System.currentTimeMillis());
	}

	public void profileEnd(String name) {
		if(!m_pendingProfileHash.containsKey(name)) {
			Debug.log("PROFILER ERROR: " + name + " ended without a begin call!!");
			return;
		}

		// The start entry is removed, so each begin pairs with at most one end; a second end logs
		// an error.
		long before = m_pendingProfileHash.remove(name);
		int delta = (int)(System.currentTimeMillis() - before);
		reportInt(name, delta);
	}

	private Paint m_textPaint = null;

	// draws white text with a black drop shadow
	private void drawTextNice(Canvas c, String s, int x, int y) {
		m_textPaint.setColor(0xFF000000);
		c.drawText(s, x + 1, y + 1, m_textPaint);
		m_textPaint.setColor(0xFFFFFFFF);
		c.drawText(s, x, y, m_textPaint);
	}

	public ProfilerHelper(Context context) {
        super(context);

        setId(0x354CEE64);

        instance = this;

        m_textPaint = new Paint();
        m_textPaint.setAntiAlias(true);
        m_textPaint.setFilterBitmap(true);
        m_textPaint.setTextSize(GluUtil.scaleRelativeToG1WithSpecialTabletLogic(10));
        m_textPaint.setTypeface(Typeface.MONOSPACE);
        m_textPaint.setTextAlign(Paint.Align.LEFT);
        m_textPaint.setFakeBoldText(true);
    }

	public void onDraw(Canvas canvas) {
		int startX = 2;
		// Starting at minus the ascent places the first baseline so the text top sits at the
		// view's top edge.
		int startY = (int)(-m_textPaint.ascent());

		Set<String> keySet = m_hash.keySet();
		Iterator<String> it = keySet.iterator();
		// HashMap order is unspecified, so the order of the lines may change as names are added.
		while(it.hasNext()) {
			String key = it.next();

			MathUtil.IntAverage intAvg = m_hash.get(key);
			drawTextNice(canvas, key + "(last 50 avg)=" + intAvg.getLast50Average(), startX, startY);

			startY += m_textPaint.getTextSize();
		}

		// Invalidating inside onDraw schedules another draw, so the overlay repaints every frame.
		invalidate();
    }

}
