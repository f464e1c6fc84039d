package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.Vector;

/**
 * The settings widgets of the GlobalNav settings tab. Native defines them through
 * GlobalNav.gnsEvent (selector, slider, button, switch), GlobalNavMainView paints them at the top
 * of the tab and hands them its touches. Each widget is one row of SETTINGS_CELL_HEIGHT: its label
 * on the left and its control on the right, a button across the row.
 *
 * A change is reported to native as GluJNI.gnsCallbackEvent(event, success, value):
 * - event: the widget id that its create*Widget call returned (1, 2, ... in creation order);
 * - success: GNS_CALLBACK_SUCCESS;
 * - value: the widget's new value as a native (null-terminated) decimal string: the selected
 *   option index of a selector, 0..SLIDER_MAX for a slider, 1 (on) or 0 (off) for a switch, and
 *   1 for a button press.
 */
public class GNSWidgetCollection {
	public static GNSWidgetCollection instance = null;

	private static final int g1_SETTINGS_INSIDE_MARGIN = 10;
	/** inset of the labels and controls from the sides of the collection */
	public static int SETTINGS_INSIDE_MARGIN = g1_SETTINGS_INSIDE_MARGIN;

	public static final int WIDGET_SELECTOR = 0;
	public static final int WIDGET_SLIDER = 1;
	public static final int WIDGET_BUTTON = 2;
	public static final int WIDGET_SWITCH = 3;

	/** the success argument of every gnsCallbackEvent */
	public static final int GNS_CALLBACK_SUCCESS = 1;
	/** a slider runs from 0 to this (the game's volume scale) */
	public static final int SLIDER_MAX = 10;

	private static class Widget {
		int m_kind;
		String m_label;
		/** the text on a button, the label while none was added */
		String m_text = null;
		Vector<String> m_options = new Vector<String>();
		int m_value;
		/** the control's rect, set by layoutWidgets */
		Rect m_rect = new Rect();
	}

	private Vector<Widget> m_widgets = new Vector<Widget>();
	private Widget m_lastSelector = null;
	private Widget m_pressed = null;
	private int m_collectionWidth;
	private int m_topMargin;
	private Paint m_labelPaint = null;
	private Paint m_facePaint = null;
	private Paint m_switchPaint = null;
	private Paint m_trackPaint = null;

	public GNSWidgetCollection(int collectionWidth, int topMargin) {
		instance = this;
		m_collectionWidth = collectionWidth;
		m_topMargin = topMargin;
		SETTINGS_INSIDE_MARGIN = GluUtil.scaleRelativeToG1(g1_SETTINGS_INSIDE_MARGIN);

		m_labelPaint = new Paint();
		m_labelPaint.setAntiAlias(true);
		m_labelPaint.setTextSize(GlobalNavMainView.FONT_SIZE);
		m_labelPaint.setColor(0xFF202020);

		m_facePaint = new Paint(m_labelPaint);
		m_facePaint.setTextAlign(Paint.Align.CENTER);
		m_facePaint.setColor(Color.WHITE);
		m_switchPaint = new Paint(m_facePaint);
		m_switchPaint.setColor(Color.BLACK);

		m_trackPaint = new Paint();
		m_trackPaint.setColor(0xFF404040);
		m_trackPaint.setStrokeWidth(Math.max(GluUtil.scaleRelativeToG1(2), 1));
	}

	private int addWidget(int kind, String label, int value) {
		Widget w = new Widget();
		w.m_kind = kind;
		w.m_label = label;
		w.m_value = value;
		m_widgets.add(w);
		return m_widgets.size();
	}

	private Widget getWidget(int id) {
		return m_widgets.elementAt(id - 1);
	}

	public int createSelectorWidget(String label) {
		int id = addWidget(WIDGET_SELECTOR, label, 0);
		m_lastSelector = getWidget(id);
		return id;
	}

	/** @param value the starting value, 0..SLIDER_MAX */
	public int createSliderWidget(String label, int value) {
		return addWidget(WIDGET_SLIDER, label, Math.max(0, Math.min(SLIDER_MAX, value)));
	}

	public int createButtonWidget(String label) {
		return addWidget(WIDGET_BUTTON, label, 0);
	}

	public int createSwitchWidget(String label, boolean on) {
		return addWidget(WIDGET_SWITCH, label, on ? 1 : 0);
	}

	public void addSelectorOption(int selectorId, String text) {
		getWidget(selectorId).m_options.add(text);
	}

	/** Selects an option of the selector created last. */
	public void setSelectorDefaultOption(int index) {
		if (m_lastSelector != null) {
			m_lastSelector.m_value = index;
		}
	}

	public void doButtonAddText(int buttonId, String text) {
		getWidget(buttonId).m_text = text;
	}

	public boolean shouldPaint() {
		return !m_widgets.isEmpty();
	}

	public void setCollectionWidth(int width) {
		m_collectionWidth = width;
	}

	/** @return the height painted from y = 0: the top margin and one row per widget, 0 without widgets */
	public int calculateHeight() {
		return shouldPaint() ? m_topMargin + m_widgets.size() * GlobalNav.SETTINGS_CELL_HEIGHT : 0;
	}

	/** Places each control in its row. The collection starts at x = ROUND_RECT_PADDING, like the about section. */
	private void layoutWidgets() {
		int left = GlobalNavMainView.ROUND_RECT_PADDING;
		int right = left + m_collectionWidth - SETTINGS_INSIDE_MARGIN;
		int cell = GlobalNav.SETTINGS_CELL_HEIGHT;
		int n = m_widgets.size();
		for (int i = 0; i < n; i++) {
			Widget w = m_widgets.elementAt(i);
			int top = m_topMargin + i * cell;
			int width, height;
			if (w.m_kind == WIDGET_BUTTON) {
				w.m_rect.set(left + GlobalNav.BUTTON_CELL_LEFT_OFFSET, top + GlobalNav.BUTTON_CELL_TOP_OFFSET,
						left + m_collectionWidth - GlobalNav.BUTTON_CELL_LEFT_OFFSET,
						top + GlobalNav.BUTTON_CELL_TOP_OFFSET + GlobalNav.BUTTON_CELL_BUTTON_HEIGHT);
				continue;
			} else if (w.m_kind == WIDGET_SWITCH) {
				width = GlobalNav.SETTINGS_SOUND_SWITCH_WIDTH;
				height = GlobalNav.SETTINGS_SOUND_SWITCH_HEIGHT;
			} else if (w.m_kind == WIDGET_SLIDER) {
				width = GlobalNav.SETTINGS_MUSIC_SLIDER_WIDTH;
				height = GlobalNav.SETTINGS_MUSIC_SLIDER_HEIGHT;
			} else {
				width = (m_collectionWidth >> 1) - SETTINGS_INSIDE_MARGIN;
				height = GlobalNav.BUTTON_CELL_BUTTON_HEIGHT;
			}
			// right-aligned and centred in the row
			int y = top + ((cell - height) >> 1);
			w.m_rect.set(right - width, y, right, y + height);
		}
	}

	public void paint(Canvas canvas) {
		layoutWidgets();
		int n = m_widgets.size();
		for (int i = 0; i < n; i++) {
			Widget w = m_widgets.elementAt(i);
			Rect r = w.m_rect;
			boolean pressed = (w == m_pressed);
			if (w.m_kind != WIDGET_BUTTON) {
				// the label sits in a SWITCH_CELL_HEIGHT cell, SWITCH_CELL_TOP_OFFSET down the row
				int top = m_topMargin + i * GlobalNav.SETTINGS_CELL_HEIGHT;
				canvas.drawText(w.m_label, GlobalNavMainView.ROUND_RECT_PADDING + SETTINGS_INSIDE_MARGIN + GlobalNav.SWITCH_CELL_LEFT_OFFSET,
						top + GlobalNav.SWITCH_CELL_TOP_OFFSET + ((GlobalNav.SWITCH_CELL_HEIGHT + (int) m_labelPaint.getTextSize()) >> 1), m_labelPaint);
			}
			if (w.m_kind == WIDGET_SWITCH) {
				int id = (w.m_value == 1)
						? (pressed ? R.drawable.gns_switch_on_highlight : R.drawable.gns_switch_on)
						: (pressed ? R.drawable.gns_switch_off_highlight : R.drawable.gns_switch_off);
				GluUtil.drawImage(canvas, GluUtil.getDrawable(id), r.left, r.top, r.right, r.bottom);
				drawFaceText(canvas, r, (w.m_value == 1) ? "ON" : "OFF", m_switchPaint);
			} else if (w.m_kind == WIDGET_SLIDER) {
				Drawable knob = GluUtil.getDrawable(R.drawable.gns_slider);
				int knobW = r.height() >> 1;
				int knobX = r.left + (r.width() - knobW) * w.m_value / SLIDER_MAX;
				canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), m_trackPaint);
				GluUtil.drawImage(canvas, knob, knobX, r.top, knobX + knobW, r.bottom);
			} else {
				String face = (w.m_kind == WIDGET_BUTTON) ? (w.m_text != null ? w.m_text : w.m_label)
						: (w.m_value < w.m_options.size() ? w.m_options.elementAt(w.m_value) : "");
				Drawable bg = GlobalNav.instance.GNS_IMAGES[GlobalNav.GNS_IMAGE_BUTTON_BG];
				bg.setColorFilter(pressed ? GluUtil.CF_BUTTON_SELECTED : null);
				GluUtil.drawImage(canvas, bg, r.left, r.top, r.right, r.bottom);
				bg.setColorFilter(null);
				drawFaceText(canvas, r, face, m_facePaint);
			}
		}
	}

	/** @param p a centre-aligned paint */
	private void drawFaceText(Canvas canvas, Rect r, String text, Paint p) {
		canvas.drawText(text, r.centerX(), r.centerY() + (p.getTextSize() / 2) - p.descent(), p);
	}

	/**
	 * @param y in the collection's coordinates (the view's y plus its scroll)
	 * @return true when a widget takes the touch
	 */
	public boolean touchReceived(int action, int x, int y) {
		layoutWidgets();
		if (action == MotionEvent.ACTION_DOWN) {
			m_pressed = null;
			for (int i = 0; i < m_widgets.size(); i++) {
				if (GluUtil.isInRect(m_widgets.elementAt(i).m_rect, x, y)) {
					m_pressed = m_widgets.elementAt(i);
					break;
				}
			}
		}
		Widget w = m_pressed;
		if (w == null) {
			return false;
		}
		if (w.m_kind == WIDGET_SLIDER) {
			int knobW = w.m_rect.height() >> 1;
			int value = ((x - w.m_rect.left - (knobW >> 1)) * SLIDER_MAX + ((w.m_rect.width() - knobW) >> 1)) / (w.m_rect.width() - knobW);
			w.m_value = Math.max(0, Math.min(SLIDER_MAX, value));
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			m_pressed = null;
			if (action == MotionEvent.ACTION_UP && (w.m_kind == WIDGET_SLIDER || GluUtil.isInRect(w.m_rect, x, y))) {
				if (w.m_kind == WIDGET_SWITCH) {
					w.m_value = 1 - w.m_value;
				} else if (w.m_kind == WIDGET_SELECTOR && !w.m_options.isEmpty()) {
					w.m_value = (w.m_value + 1) % w.m_options.size();
				} else if (w.m_kind == WIDGET_BUTTON) {
					w.m_value = 1;
				}
				int id = m_widgets.indexOf(w) + 1;
				Debug.log("GNS widget " + id + " value " + w.m_value);
				GluJNI.gnsCallbackEvent(id, GNS_CALLBACK_SUCCESS, GluUtil.stringToNativeByteArray(Integer.toString(w.m_value)));
			}
		}
		return true;
	}
}
