package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Vector;

/**
 * The in-game notice, overlay slot VIEW_ALERT_VIEW of GluCanvasOverlayGroup. Alerts wait in a
 * static queue, which queueAlert fills from any thread, even before the view exists. They are
 * shown one at a time, each for its own time, and the slot is hidden when the queue is empty.
 */
public class NonModalAlertView extends View {
	public static NonModalAlertView instance = null;

	/** queued texts and their display times in ms, same indices; both guarded by sm_alerts */
	private static final Vector<String> sm_alerts = new Vector<String>();
	private static final Vector<Integer> sm_alertTimes = new Vector<Integer>();
	/** when the first queued alert was first drawn, 0 while it has not been */
	private static long sm_shownAt = 0;

	private Paint m_textPaint = null;
	private String m_wrappedFor = null;
	private Vector<String> m_wrapped = null;

	public NonModalAlertView(Context context) {
		super(context);
		setId(GluUtil.GLU_VIEW_ID_GCOG_ALERT);
		instance = this;

		m_textPaint = new Paint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static int getDesiredWidth() {
		return GluUtil.getScreenWidth() * 3 / 4;
	}

	public static int getDesiredHeight() {
		return GluUtil.scaleRelativeToG1(50);
	}

	public static boolean alertsQueued() {
		synchronized (sm_alerts) {
			return !sm_alerts.isEmpty();
		}
	}

	public static void queueAlert(String text, int durationMs) {
		Debug.log("queueAlert(" + text + ", " + durationMs + ")");
		synchronized (sm_alerts) {
			sm_alerts.add(text);
			sm_alertTimes.add(durationMs);
			if (GluCanvasOverlayGroup.instance != null) {
				GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_ALERT_VIEW, true);
			}
		}
		if (instance != null) {
			instance.postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = null;
		synchronized (sm_alerts) {
			long now = System.currentTimeMillis();
			// drop the alert on show once its time is up
			if (sm_shownAt != 0 && now - sm_shownAt >= sm_alertTimes.firstElement()) {
				sm_alerts.removeElementAt(0);
				sm_alertTimes.removeElementAt(0);
				sm_shownAt = 0;
			}
			if (sm_alerts.isEmpty()) {
				if (GluCanvasOverlayGroup.instance != null) {
					GluCanvasOverlayGroup.instance.setViewVisibility(GluCanvasOverlayGroup.VIEW_ALERT_VIEW, false);
				}
				return;
			}
			text = sm_alerts.firstElement();
			if (sm_shownAt == 0) {
				sm_shownAt = now;
			}
		}

		Drawable bg = GluUtil.getDrawable(R.drawable.nonmodalalert);
		bg.setBounds(0, 0, getWidth(), getHeight());
		bg.draw(canvas);

		if (text != m_wrappedFor) {
			m_wrappedFor = text;
			// wrapText shrinks the paint until the lines fit the height, so each alert starts anew
			m_textPaint.setTextSize(GluUtil.scaleRelativeToG1(14));
			m_wrapped = GluUtil.wrapText(text, getWidth() - GluUtil.scaleRelativeToG1(10), m_textPaint, getHeight());
		}
		float lineHeight = m_textPaint.getTextSize();
		// the lines are centred as a block; each baseline sits one text size below its line top
		float y = (getHeight() - lineHeight * m_wrapped.size()) / 2 + lineHeight - m_textPaint.descent();
		for (int i = 0; i < m_wrapped.size(); i++) {
			canvas.drawText(m_wrapped.elementAt(i), getWidth() >> 1, y + i * lineHeight, m_textPaint);
		}

		// keep drawing so the alert is taken down when its time is up
		invalidate();
	}
}
