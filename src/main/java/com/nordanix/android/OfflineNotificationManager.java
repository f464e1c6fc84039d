/*
 * Keeps a saved queue of scheduled notifications and posts them from a background thread when the
 * game is absent or paused. Callers reach it through the static notificationEvent, which passes
 * event codes to handleEvent on the single running service. handleEvent edits m_objects under the
 * instance lock and rewrites the queue file after each change. The thread calls
 * processNotificationQueue, which drops expired entries and removes due ones, posting some of
 * them, then sleeps until the next display time. An enabled flag lives in a separate file and is
 * cached in m_onmEnabled.
 */
package com.nordanix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class OfflineNotificationManager extends Service {
	// /////////////////////////////////////////////////////////////
	// SERVICE
	// /////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		instance = this;
		// The list is loaded before the thread starts because the thread's loop reads m_objects
		// with no null check. instance is set first because that loop stops as soon as it sees
		// instance null.
		loadFile();
		m_notificationThread.start();
		// SCREEN_ON reaches only receivers registered at run time.
		registerReceiver(m_screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	private final GluOfflineNotify m_screenOnReceiver = new GluOfflineNotify();

	@Override
	public void onDestroy() {
		// Clearing instance also ends the notification thread at its next loop check, after its
		// current sleep.
		unregisterReceiver(m_screenOnReceiver);
		instance = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Starts the ONM service if it isn't already running.
	 */
	public static void loadONMService(Context c) {
		// startService is asynchronous, so instance stays null until onCreate runs; calls made in
		// that gap each request a start again.
		if(instance == null) {
			Intent i = new Intent(c, OfflineNotificationManager.class);
			c.startService(i);
		}
	}

	public static void unloadONMService() {
		if(instance != null) {
			// Nulling the thread field ends the thread's loop at its next check; the thread is not
			// interrupted, so it may first finish its current sleep.
			instance.destroyNotificationThread();
			instance.stopSelf();
			instance = null;
		}
	}

	private void printNotification(ONMObject o, String pre) {
	}

	// /////////////////////////////////////////////////////////////
	// THREAD
	// /////////////////////////////////////////////////////////////

	public synchronized void destroyNotificationThread() {
		m_notificationThread = null;
	}

	/**
	 * Runs under the instance lock, so handleEvent cannot change the list mid-scan. An entry whose
	 * expiresAt has passed is removed unshown, even if its display time has also passed; a due
	 * entry is removed whether or not it is posted. The i-- after each removal keeps the index on
	 * the element that shifted into slot i.
	 */
	public synchronized void processNotificationQueue(long currentTimeMillis) {
		Debug.log("ONM ticking...now=" + currentTimeMillis);
		boolean modified = false;
		for(int i=0; i<m_objects.size(); i++) {
			ONMObject offlineNotify = m_objects.elementAt(i);
			if (offlineNotify.expiresAt <= currentTimeMillis) {
				printNotification(offlineNotify, "ONM Notification expired. Removing...");
				m_objects.removeElementAt(i);
				i--;
				modified = true;
			} else if (offlineNotify.displayAt <= currentTimeMillis) {
				boolean doNotify = false;

				// Posting happens only when no GameLet exists, when its native side is not ready,
				// or when the game is paused with both views present; in every other case the due
				// entry is dropped without being shown.
				if(GameLet.instance == null || GameLet.instance.nativeNotReady()) {
					// offline notification: path A
					doNotify = true;
				} else if(NonModalAlertView.instance == null || GluView.instance == null) {
					// offline notification: path B
					printNotification(offlineNotify, "ONM Tossing out notification...");
				} else if(GameLet.instance.m_appPaused) {
					// offline notification: path C
					doNotify = true;
				} else {
					// online notification
					printNotification(offlineNotify, "ONM Tossing out notification while user in game...");
				}

				if(doNotify) {
					// the app isn't running or is paused; show the notification
					printNotification(offlineNotify, "ONM Ready to display notification...");
					// The cast keeps only the low 32 bits of the millisecond time as the
					// notification id, e.g. 0x100000005 gives 5.
					GluUtil.sendNotification(offlineNotify.message, offlineNotify.payload, (int)offlineNotify.displayAt);
				} 

				// The payload is recorded even when the entry was not posted. It stays until
				// CLEAR_PAYLOAD or until a later due entry overwrites it, and it is not written to
				// the file.
				m_lastPayload = offlineNotify.payload;
				m_objects.removeElementAt(i);
				i--;
				modified = true;
			}
		}

		// The file is rewritten only when something left the queue; a tick with nothing due does
		// no file I/O.
		if(modified) {
			saveFile();
		}
	}

	// /////////////////////////////////////////////////////////////
	// MAIN METHOD
	// /////////////////////////////////////////////////////////////
	public static int notificationEvent(int e, long displayAt, long expiresAt, char[] messageCA, char[] payloadCA) {
		// Returns 0 when there is no instance. SET_ENABLED without an instance starts the service
		// and saves the flag to its file.
		int retVal = 0;
		// Before the service exists only SET_ENABLED acts; every other code, SET_DISABLED
		// included, is ignored with result 0. The enable path writes the flag file directly
		// because saveONMEnabled needs an instance.
		if(instance == null && e != NOTIFICATION_EVENT_SET_ENABLED) {
			Debug.log("Notification mgr null.");
		} else if(instance == null) {
			// The service may not have been created yet. Create it now.
			loadONMService(GameLet.instance);
			GluUtil.writeByteArrayToFile(new byte[] { 0, 0, 0, 1 }, new File(getONMEnabledFilename()));
		} else {
			retVal = instance.handleEvent(e, displayAt, expiresAt, messageCA, payloadCA);
		}
		return retVal;
	}
	
	public static void handleGameLetDestroy() {
		// The intent is handed straight to the static receiver handler instead of being broadcast,
		// so it is handled on the calling thread.
		Intent i = new Intent(INTENT_ACTION_GAME_QUIT);
		GluOfflineNotify.processReceive(GluApplication.instance, i);
	}
	
	/**
	 * Normalises the inputs, then dispatches on e. Unknown codes and failed adds or removes return
	 * 0. A null message becomes "" and a null payload falls back to the message.
	 */
	public int handleEvent(int e, long displayAt, long expiresAt, char[] messageCA, char[] payloadCA) {
		int retVal = 0;

		synchronized(this) {
			String message;
			if (messageCA == null) {
				message = "";
			} else {
				message = new String(messageCA);
			}	
			if(expiresAt == 0) {
				// Long.MAX_VALUE is never <= the clock, so such an entry leaves the queue only
				// when it is displayed or removed.
				expiresAt = Long.MAX_VALUE;
			}
			String payload;
			if(payloadCA == null) {
				payload = message;
			} else {
				payload = new String(payloadCA);
			}
	
			// Both FROM_NOW codes turn displayAt from an offset into an absolute time and then
			// continue as a plain add; e.g. displayAt 60000 at clock T becomes T + 60000, one
			// minute after the call. expiresAt is compared directly with the clock, so it must be
			// absolute or 0.
			if(e == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW || e == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW) {
				// we're adding it to the list
				if(e == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW) {
					boolean found = false;
					Debug.log("ONM NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW");
			
					synchronized(this) {
						for(int i=0; i<m_objects.size(); i++) {
							ONMObject o = m_objects.elementAt(i);
							// Unique means that no queued entry shares the message or the payload.
							// A clash returns 1 without adding, the same result as a successful
							// add.
							if(o.message.equals(message) || o.payload.equals(payload)) {
								retVal = 1;
								found = true;
								break;
							}
						}
					}
	
					if(found) {
						return retVal;
					}
				}
	
				e = NOTIFICATION_EVENT_ADD_NOTIFICATION;
	
				long currentTime = System.currentTimeMillis(); 
				displayAt += currentTime;
				// do not modify expiresAt
			}
	
			if(e == NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD) {
				// we just want to remove any notifications with this payload
				int i = 0;
				// Every entry with an equal payload is removed; the i-- and i++ pair leaves i
				// unchanged after a removal. The file is rewritten and 0 is returned even when
				// nothing matched.
				while(i < m_objects.size()) {
					ONMObject o = m_objects.elementAt(i);
					if(o.payload.equals(payload)) {
						Debug.log("ONM removing notification with payload: " + payload);
						m_objects.removeElementAt(i);
						i--;
					}
					i++;
				}
				saveFile();
			} else if(e == NOTIFICATION_EVENT_ADD_NOTIFICATION || e == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
				// we're either adding or removing it from the list
				if(messageCA == null) {
					Debug.log("ONM Null message when adding/removing notification.  e=" + e);
		        } else {
					int foundAtI = -1;
					
					synchronized(this) {
						for(int i=0; i<m_objects.size(); i++) {
							ONMObject o = m_objects.elementAt(i);
							// Identity is the message plus the exact display and expiry times.
							// Payload is not compared, so two adds that differ only in payload
							// count as duplicates.
							if(o.message.equals(message) && displayAt == o.displayAt && expiresAt == o.expiresAt) {
								foundAtI = i;
								break;
							}
						}
					}
					
					if (foundAtI != -1 && e == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
						// we're trying to remove a notification
						// we found the notification
						Debug.log("ONM Removing a notification..." + message);
						m_objects.removeElementAt(foundAtI);
						saveFile();
						retVal = 1;
					} else if(foundAtI == -1 && e == NOTIFICATION_EVENT_ADD_NOTIFICATION) {
						// we're trying to add a notification
						// we didn't find the notification
						Debug.log("ONM Adding a notification..." + message + " displaying " + ((displayAt - System.currentTimeMillis()) / 1000.0 / 60.0) + " minutes from now.");
						m_objects.addElement(new ONMObject(displayAt, expiresAt, message, payload));
						saveFile();
						retVal = 1;
					} else {
						if(e == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
							// we're trying to remove a notification that doesn't exist
				            Debug.log("ONM Attempting to remove notification that doesn't exist.");
						} else {
							// we're trying to add a notification that already exists
				            Debug.log("ONM Attempting to add a duplicate notification.");
						}
					} 
				} 
			} else if(e == NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS) {
				// we want to remove all the notifications in the list
	
				if(m_objects.size() > 0) {
					// Returns 1 only when there was something to clear; an empty list skips the
					// file write.
					m_objects.removeAllElements();
					saveFile();
					retVal = 1;
				}
			} else if(e == NOTIFICATION_EVENT_INSTANT_NOTIFICATION) {
				// we want to notify the user about something RIGHT NOW
				if(messageCA == null) {
					Debug.log("ONM Null message when attempting instant notification.");
		        } else {
					// arbitrary notification ID; a notification with the
					// same ID already showing is replaced.
					GluUtil.sendNotification(message, payload, 123);
					retVal = 1;
				}
			} else if(e == NOTIFICATION_EVENT_HAS_PAYLOAD) {
				retVal = (m_lastPayload == null ? 0 : 1);
			} else if(e == NOTIFICATION_EVENT_GET_PAYLOAD_HASH) {
				if(m_lastPayload != null) {
					byte[] payloadBA = GluUtil.stringToNativeByteArray(m_lastPayload);
					// The stored payload is converted to native bytes and the native side produces
					// the int result; with no payload the result is 0.
					retVal = GluJNI.systemEvent(GluJNI.SYSTEM_EVENT_CSTRINGTOKEY, 0, payloadBA);
				} else {
					retVal = 0;
				}
			} else if(e == NOTIFICATION_EVENT_CLEAR_PAYLOAD) {
				m_lastPayload = null;
			} else if(e == NOTIFICATION_EVENT_SET_ENABLED || e == NOTIFICATION_EVENT_SET_DISABLED) {
				// The cache is set to 1 or 0 before saveONMEnabled runs, because that method
				// refuses to write while the cache is -1.
				m_onmEnabled = (e == NOTIFICATION_EVENT_SET_ENABLED ? 1 : 0);
				saveONMEnabled();
				{
					// hook the user pressing the toggle button for the settings
					Intent i = new Intent(INTENT_ACTION_ONM_TOGGLED);
					GluOfflineNotify.processReceive(GluApplication.instance, i);
				}
			} else if(e == NOTIFICATION_EVENT_GET_ENABLED_STATUS) {
				retVal = (getONMEnabled() ? 1 : 0);
			}
		}

		return retVal;
	}

	// /////////////////////////////////////////////////////////////
	// SAVING/LOADING
	// /////////////////////////////////////////////////////////////

	private void loadFile() {
		// The file is a run of records, each two longs followed by two strings, read until the
		// stream reports no bytes left; saveFile writes the same layout.
		File f = new File(GluUtil.getSecureSaveDirectory() + FILENAME);

		// The list is created before any read, so it exists even with no file or after a read
		// error. Records read before a failure are kept, and the partly read record is lost.
		m_objects = new Vector<ONMObject>();

		Debug.logSafe("ONM Loading notification file...");
		if(!f.exists()) {
			Debug.logSafe("ONM ...is what this would say if the file existed.");
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				while(fis.available() > 0) {
					long displayAt = GluUtil.readLong(fis);
					long expiresAt = GluUtil.readLong(fis);
					String message = GluUtil.readString(fis);
					String payload = GluUtil.readString(fis);
	
					m_objects.addElement(new ONMObject(displayAt, expiresAt, message, payload));
				}
			} catch(Exception e) {
				Debug.log("ONM Exception reading onm: " + e, e);
				try { fis.close(); } catch(Exception ex) {}
				return;
			}

			try { fis.close(); } catch(Exception e) {}
		}
	}

	private void saveFile() {
		File f = new File(GluUtil.getSecureSaveDirectory() + FILENAME);

		Debug.logSafe("ONM Saving notification file...");
		FileOutputStream fos = null;
		try {
			// Passing false truncates, so each save replaces the old contents with the whole list.
			// An empty list leaves an empty file, which loadFile reads as no entries.
			fos = new FileOutputStream(f, false);

			for(int i=0; i<m_objects.size(); i++) {
				GluUtil.writeLong(fos, m_objects.elementAt(i).displayAt);
				GluUtil.writeLong(fos, m_objects.elementAt(i).expiresAt);
				GluUtil.writeString(fos, m_objects.elementAt(i).message);
				GluUtil.writeString(fos, m_objects.elementAt(i).payload);
			}
		} catch(Exception e) {
			Debug.log("Exception writing onm: " + e, e);
			try { fos.close(); } catch(Exception ex) {}
			return;
		}

		try { fos.close(); } catch(Exception e) {}
	}

	/**
	 * Set when a due entry leaves the queue and read by HAS_PAYLOAD and GET_PAYLOAD_HASH; it is
	 * kept in memory only.
	 */
	private String m_lastPayload = null;

	// /////////////////////////////////////////////////////////////
	// SINGLETON
	// /////////////////////////////////////////////////////////////

	public static OfflineNotificationManager instance = null;

	// /////////////////////////////////////////////////////////////
	// OTHER
	// /////////////////////////////////////////////////////////////
	
	private static class ONMObject {
		/**
		 * displayAt and expiresAt are compared with System.currentTimeMillis(), so they hold
		 * absolute milliseconds.
		 */
		private long displayAt;
		private long expiresAt;
		private String message;
		private String payload;
	
		private ONMObject(long displayAt, long expiresAt, String message, String payload) {
			this.displayAt = displayAt;
			this.expiresAt = expiresAt;
			this.message = message;
			this.payload = payload;
		}
	}

	private static final String FILENAME = "onm";

	/**
	 * Event codes accepted by notificationEvent; callers must pass these same numbers.
	 */
	private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION = 1;
	private static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATION = 2;
	private static final int NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS = 3;
	private static final int NOTIFICATION_EVENT_INSTANT_NOTIFICATION = 4;
	private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW = 5;
	private static final int NOTIFICATION_EVENT_HAS_PAYLOAD = 6;
	private static final int NOTIFICATION_EVENT_GET_PAYLOAD_HASH = 7;
	private static final int NOTIFICATION_EVENT_CLEAR_PAYLOAD = 8;
	private static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD = 9;
	private static final int NOTIFICATION_EVENT_SET_ENABLED = 10;
	private static final int NOTIFICATION_EVENT_SET_DISABLED = 11;
	private static final int NOTIFICATION_EVENT_GET_ENABLED_STATUS = 12;
	private static final int NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW = 13;

	private static final String ONM_SETTING_FILENAME = "onm_on";

	/**
	 * The longest sleep, in milliseconds, between queue ticks when nothing is due sooner.
	 */
	private static final int SLEEP_TIMER = 20000;

	private Vector<ONMObject> m_objects = null;

	/**
	 * The loop runs until the service clears instance or destroyNotificationThread nulls this
	 * field.
	 */
	private Thread m_notificationThread = new Thread() {
		public void run() {
			while (OfflineNotificationManager.instance != null && OfflineNotificationManager.this.m_notificationThread != null) {
				long now = System.currentTimeMillis();
				instance.processNotificationQueue(now);

				// The thread wakes 50 ms after the earliest display time, so displayAt <= now
				// holds on waking, and waits no longer than 20000 ms. With now 1000 and one entry
				// at 6000, nextTime is 6000 and the sleep is 5050 ms; with no entries it is 19950
				// + 50 = 20000 ms.
				long nextTime = now + SLEEP_TIMER - 50;
				synchronized(OfflineNotificationManager.this) {
					for(int i=0; i<m_objects.size(); i++) {
						if(nextTime > m_objects.elementAt(i).displayAt) {
							nextTime = m_objects.elementAt(i).displayAt;
						}
					}
				}

				GluUtil.sleep(nextTime - now + 50);
			}
		}
	};

	public static final String INTENT_ACTION_ONM_TOGGLED = "com.nordanix.android.ONM_TOGGLED_BY_USER";
	public static final String INTENT_PARAM_TOGGLED = "toggled";
	public static final String INTENT_ACTION_GAME_QUIT = "com.nordanix.android.GAME_QUIT";
	
	/**
	 * -1 means not yet read; otherwise it holds the value from the flag file, where any nonzero
	 * value means enabled.
	 */
	private int m_onmEnabled = -1;

	public static String getONMEnabledFilename() {
		return GluUtil.getSecureSaveDirectory() + ONM_SETTING_FILENAME;
	}

	public static boolean getONMEnabled() {
		boolean retB = false;

		Debug.log("getONMEnabled()");
		// When the cache is unset, a missing or empty flag file means disabled, and so does a read
		// error. A value that is read is cached only if the service exists, so without a service
		// each call reads the file again.
		if(instance == null || instance.m_onmEnabled == -1) {
			// Try loading it directly from file
			File f = new File(getONMEnabledFilename());
			if(!f.exists() || f.length() == 0) {
				retB = false;
				Debug.log("ONM returning false");
			} else {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);

					int retI = GluUtil.readInt(fis);
					fis.close();
					if (instance != null) {
						instance.m_onmEnabled = retI;
					}
					Debug.log("ONM returning " + (retI != 0));
					retB = (retI != 0);
				} catch(Exception e) {
					Debug.log("ONM Exception reading onm enabled file.", e);
					try { fis.close(); } catch(Exception ex) {}
				}
			}
		} else if(instance != null) {
			// retrieve it from the instance cache, local file i/o cost avoided
			retB = (instance.m_onmEnabled != 0);
		}

		return retB;
	}

	public static void saveONMEnabled() {
		// Writes only from the cache, so it needs a live instance whose flag was set by
		// SET_ENABLED or SET_DISABLED, or loaded by getONMEnabled.
		if(instance == null || instance.m_onmEnabled == -1) {
			Debug.log("Invalid call to saveONMEnabled()");
		} else {
			File f = new File(getONMEnabledFilename());
	
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f, false);
				GluUtil.writeInt(fos, instance.m_onmEnabled);
				fos.close();
			} catch(Exception e) {
				Debug.log("Exception saving onm enabled file.", e);
				try { fos.close(); } catch(Exception ex) {}
			}
		}
	}

}
