package com.nordanix.android;

import com.urbanairship.push.IntentReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GluEmbeddedPush {
	//////////////////////////////////////////////////
	// Consts
	//////////////////////////////////////////////////
	// Push Types
	static public final int PUSH_EVENT_GET_MENU_ITEM_STRING = 1;
	static public final int PUSH_EVENT_QUERY_PUSH_REFUSED = 2;				// Do they have pushes disabled from your menu?
	static public final int PUSH_EVENT_USER_REQUESTED_PUSH = 3;				// Should call with 1 for enabled; 0 for disabled
	static public final int PUSH_EVENT_QUERY_PUSH_PENDING = 4;				// Are is there push data pending while the app is running?
	static public final int PUSH_EVENT_GET_EVENT_STRING = 5;				// UTF-8-NULL stringified push message
	static public final int PUSH_EVENT_GET_EXTRA_STRING = 6;				// UTF-8-NULL stringified payload
	static public final int PUSH_EVENT_CONSUME_CURRENT_EVENT = 7;			// Call this to indicate you're done with the push data (wipe out any pending)
	static public final int PUSH_EVENT_DOES_BUILD_HAVE_PUSH = 8;			// Whether push is enabled in this build
	static public final int PUSH_EVENT_GET_USER_APID = 9; 					// Returns the user's APID string
	static public final int PUSH_EVENT_QUERY_NOTIFICATION_LAUNCHED_GAME = 10; // Returns if the game was launched via a push notification

	//////////////////////////////////////////////////
	// Cached data
	//////////////////////////////////////////////////
	static private String sm_pendingEvent = null;
	static private String sm_pendingExtra = null;
	static private String sm_userAPID = null;
	static private boolean sm_notificationLaunchedGame = false;

	//////////////////////////////////////////////////
	// Settings saved between runs
	//////////////////////////////////////////////////
	static public boolean ENABLED = true;
	static private byte[] sm_reserved = new byte[0xFF];

	//////////////////////////////////////////////////
	// Configuration data
	//////////////////////////////////////////////////
	static public Class sm_activityClass = null;

	static public byte[] pushEvent(int pushEvent, int iParam, byte[] paramBA) {
		// Query current game state
		int iRet = 0;
		if (pushEvent == PUSH_EVENT_QUERY_PUSH_PENDING)
			iRet = isPushPending();
		else if (pushEvent == PUSH_EVENT_GET_EVENT_STRING)
			return getCurrentAlert();
		else if (pushEvent == PUSH_EVENT_GET_EXTRA_STRING)
			return getCurrentPayload();
		else if (pushEvent == PUSH_EVENT_CONSUME_CURRENT_EVENT) {
			consumeEvent();
		} else if (pushEvent == PUSH_EVENT_QUERY_PUSH_REFUSED) {
			iRet = isPushDisabled() ? 1 : 0;
		} else if (pushEvent == PUSH_EVENT_USER_REQUESTED_PUSH) {
			// Call this with 1 to turn on pushes
			// Call this with 0 to turn off pushes
			togglePushSetting(iParam);
		} else if (pushEvent == PUSH_EVENT_DOES_BUILD_HAVE_PUSH) {
			iRet = doesBuildHavePush() ? 1 : 0;
		} else if (pushEvent == PUSH_EVENT_GET_USER_APID) {
			return getUserAPID();
		} else if (pushEvent == PUSH_EVENT_QUERY_NOTIFICATION_LAUNCHED_GAME) {
			iRet = didNotificationLaunchGame() ? 1 : 0;
		}

		// A zero result comes back as null, so callers must read null as 0 or false. Codes not
		// handled above also return null.
		return iRet == 0 ? null : new byte[]{(byte) iRet};
	}

	static public void setPendingData(String pushEvent, String pushExtra) {
		sm_pendingEvent = pushEvent;
		sm_pendingExtra = pushExtra;
	}

	static public void setUserAPID(String apid) {
		sm_userAPID = apid;
	}

	static public void setNotificationLaunchedGame(boolean start) {
		sm_notificationLaunchedGame = start;
	}

	static public void onApplicationCreate() {
		// This is zeroed before loading, so the reserved bytes are zero when no file exists.
		GluUtil.zero(sm_reserved);
		loadPushSettings();

		IntentReceiver.onApplicationCreate();
	}

	static public int isPushPending() {
		// Pending needs push enabled and both strings set. A null extra hides an event even when
		// the event string is set.
		return ((ENABLED && (sm_pendingEvent != null) && (sm_pendingExtra != null)) ? 1 : 0);
	}

	static public byte[] getCurrentAlert() {
		// Return copy of event string
		return sm_pendingEvent == null ? null
				: GluUtil.utf16ToUtf8(sm_pendingEvent, true);
	}

	static public byte[] getCurrentPayload() {
		// Return copy of payload string
		return sm_pendingExtra == null ? null
				: GluUtil.utf16ToUtf8(sm_pendingExtra, true);
	}

	static public byte[] getUserAPID() {
		return sm_userAPID == null ? null
				: GluUtil.utf16ToUtf8(sm_userAPID, true);
	}

	static public void consumeEvent() {
		sm_pendingEvent = null;
		sm_pendingExtra = null;
		// Consuming also clears the launch flag, so the launch query is true only until the first
		// event is consumed.
		sm_notificationLaunchedGame = false;
	}

	static public void togglePushSetting(int iParam) {
		Debug.log("Push GluEmbeddedPush.togglePushSetting(" + iParam + ")");
		// Any value other than 1 disables push. The setting is saved before the receiver is told.
		ENABLED = (iParam == 1);
		savePushSettings();

		IntentReceiver.setEnabledDisabled();
	}

	static public boolean isPushDisabled() {
		return !ENABLED;
	}

	static public boolean hasPushBeenSet() {
		// The file exists only after savePushSettings has run at least once.
		return (getFile().exists());
	}

	static private File getFile() {
		return new File(GluUtil.getSecureSaveDirectory() + EMBEDDED_PUSH_FILENAME);
	}

	static private final String EMBEDDED_PUSH_FILENAME = "ep";

	static public void loadPushSettings() {
		// Without a saved file, ENABLED keeps its current value, which starts as true.
		File file = getFile();
		// If the file doesn't exist, terminate recovery here
		if (!file.exists())
			return;
		// Load the data
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The read order must match savePushSettings: one boolean, then the 255 reserved
			// bytes.
			ENABLED = GluUtil.readBoolean(fis);
			GluUtil.readByteArray(fis, sm_reserved);
			fis.close();
		} catch (Exception e) {
			// Failures are only logged; startup continues with whatever was read.
			Debug.log("Push Failed to read file for some reason: "
							+ file.getAbsolutePath());
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}
		}
	}

	static public void savePushSettings() {
		// Get file
		File file = getFile();

		// Serialize data
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, false);
			GluUtil.writeBoolean(fos, ENABLED);
			// Reserved bytes are written back as loaded, so the file layout stays fixed.
			GluUtil.writeByteArray(fos, sm_reserved);
			fos.close();
		} catch (Exception e) {
			Debug.log("Push Failed to write file for some reason: "
					+ file.getAbsolutePath());
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
			}
		}
	}

	static public boolean doesBuildHavePush() {
		return Settings.PUSH_ENABLED;
	}

	static public boolean didNotificationLaunchGame() {
		return sm_notificationLaunchedGame;
	}
}
