/*
 * Manages a `FlurryAgent` analytics session. `init` starts a session only when
 * `ModuleSettings.FLURRY_KEYS` has a key for the market type from the native properties and Flurry
 * is not disabled. While no session is active, events are queued in a `Vector` instead of sent;
 * `resume` starts the session and then replays the queue in arrival order. `pause` and `destroy`
 * end the session. `analyticsEvent` is the JNI entry that converts native arrays into strings
 * before logging.
 */
package com.nordanix.android;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class: GluFlurry
 *
 * <p>
 * Simple wrapper for Flurry service.
 * </p> 
 */
public class GluFlurry {
	/**
	 * Decides whether `logEvent` sends to `FlurryAgent` or queues.
	 */
	public static boolean sm_isInit = false;
	public static Vector<FlurryEvent> sm_queuedEvents = new Vector<FlurryEvent>();
	public static final Map<String, String> PARAM_MAP = new HashMap<String, String>();
	public static final String PARAM_LONG = "long";
	public static final String PARAM_STRING = "string";
	public static final String EVENT_APP_START = "EVENT_JAVA_START";
	public static final String EVENT_NATIVE_START = "EVENT_NATIVE_START";
	public static final String EVENT_OF_USER_AVOIDED_LOGIN = "EVENT_OPENFEINT_USER_DIDNT_LOGIN";
	public static final String EVENT_OF_LOGIN = "EVENT_OPENFEINT_LOGIN";
	public static final String EVENT_OF_LOGOUT = "EVENT_OPENFEINT_EXPLICIT_USER_LOGOUT";
	
	/**
	 * Low level JNI entry function.
	 */
	static public int analyticsEvent(byte[] eventBA, long lParam, byte[] sParamBA, char[] sParamCA) {
		// NOTE: eventBA is mandatory but sParamBA and sParamCA are optional (pass null)
		// so only one or none of them is not null.
		String sParam;
		// A byte array takes precedence over a char array; `new String(byte[])` decodes with the
		// platform default charset.
		if(sParamBA == null)
			sParam = (sParamCA == null) ? null : new String(sParamCA);
		else
			sParam = new String(sParamBA);
		
		//--------------------------------------------------
		// Use the extracted data
		//--------------------------------------------------
		int ret;
		// A null event is dropped and returns 0, and it is not queued.
		if(eventBA == null) {
			Debug.log("analyticsEvent() with null event! Ignoring...");
			ret = 0;
		}
		else
			ret = logEvent(new String(eventBA), lParam, sParam);
		return ret;
	}
	
	/**
	 * `init` must come before `flushQueue`, because the flush loop runs only while `sm_isInit` is
	 * true.
	 */
	public static void resume() {
		init(GameLet.instance);
		flushQueue();
	}
	
	public static void init(Context context) {
		Debug.logSafe("Flurry init?");
		final String packageToUse = context.getPackageName();
		String market = GameLet.instance.m_nativeProperties.get("Glu-Market-Type");
		String curKey = ModuleSettings.FLURRY_KEYS.get(market);
		// Already-initialized sessions skip this branch, so repeated resumes do not start a second
		// session.
		if(curKey != null && !sm_isInit && !Settings.FLURRY_DISABLED) {
			Debug.logSafe("Yep, enabled!    package=" + packageToUse);
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.onStartSession(context, curKey);
			sm_isInit = true;
		}
		else {
			Debug.logSafe("No flurry key for... " + packageToUse);
		}
	}
	
	public static void pause() {
		destroy();
	}
	
	public static void destroy() {
		Debug.logSafe("Flurry destroy?");
		if(sm_isInit) {
			Debug.logSafe("Yep, Flurry destroy!");
			FlurryAgent.onEndSession(GameLet.instance);
			sm_isInit = false;
		}
	}
	
	public static int logEvent(String event) {
		return logEvent(event, 0, null);
	}
	
	public static int logEvent(String event, long lParam, String sParam) {
		// If Flurry isn't ready, then we queue the event and return false.
		int ret;
		if(sm_isInit) {
			Debug.logSafe("Logging Flurry event: " + event + 
					"   long: " + lParam +
					"   string: " + GluUtil.safeString(sParam));

			// We need to pass the parameters in as a Map<String, String>.
			PARAM_MAP.put(PARAM_LONG, "" + lParam);
			// The shared map's two keys are overwritten on each call, so a null string is sent as
			// an empty value.
			PARAM_MAP.put(PARAM_STRING, sParam == null ? "" : sParam);
		
			FlurryAgent.logEvent(event, PARAM_MAP);
			ret = 1;
		}
		else {
			// Returns 0 to tell the native caller that the event was queued rather than sent.
			queueEvent(event, lParam, sParam);
			ret = 0;
		}
		return ret;
	}
	
	public static void queueEvent(String event) {
		queueEvent(event, 0, null);
	}
	
	public static void queueEvent(String event, long lParam, String sParam) {
		Debug.log("Not init: Queueing Flurry event.");
		sm_queuedEvents.addElement(new FlurryEvent(event, lParam, sParam));		
	}
	
	public static void flushQueue() {
		Debug.log("Flushing Flurry event queue, size=" + sm_queuedEvents.size());
		// Takes events from the head, preserving their order, and stops early if the session ends.
		while(sm_isInit && sm_queuedEvents.size() > 0) {
			FlurryEvent evt = sm_queuedEvents.elementAt(0);
			sm_queuedEvents.removeElementAt(0);
			logEvent(evt.event, evt.lValue, evt.sValue);
		}
	}
	
	/**
	 * Errors reported without a session are dropped, not queued.
	 */
	public static void reportError(String widget, Exception e) {
		if(sm_isInit) {
			FlurryAgent.onError(widget, e.toString(), e.toString());
		}
	}
	
	/**
	 * Small class to hold Flurry events that happen before Flurry is ready.
	 */
	public static class FlurryEvent {
		public FlurryEvent(String e, long l, String s) {
			event = e;
			lValue = l;
			sValue = s;
		}

		public String event;
		public long lValue;
		public String sValue;
	}
}
