/*
 * Reacts to system and game broadcasts by loading, unloading or driving the offline notification
 * service. onReceive hands everything to the static processReceive, which can also be called
 * directly with a context and intent. A null intent is ignored, and the action string picks the
 * branch.
 */
package com.nordanix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GluOfflineNotify extends BroadcastReceiver {
    public GluOfflineNotify() {
        super();
    }

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        processReceive(ctx, intent);
    }

    public static void processReceive(final Context ctx, final Intent intent) {
        Debug.logSafe("GluOfflineNotify.onReceive()");

        if ( null == intent )
            return;

        final String action = intent.getAction();
        Debug.logSafe("GluOfflineNotify action=" + action);

        if ( action.equals("android.intent.action.BOOT_COMPLETED") ) {
            Debug.logSafe("GluOfflineNotify.onReceive(BOOT_COMPLETED)");
            // After a boot the service is reloaded only if offline notifications are enabled.
            if (OfflineNotificationManager.getONMEnabled()) {
                OfflineNotificationManager.loadONMService(ctx);
            }
        } else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
            Debug.logSafe("GluOfflineNotify.onReceive(ACTION_SHUTDOWN)");
            OfflineNotificationManager.unloadONMService();
        } else if ( action.equals("android.intent.action.SCREEN_ON") ) {
            Debug.logSafe("GluOfflineNotify.onReceive(SCREEN_ON)");
            // When the screen turns on, queued notifications are processed against the current
            // time, but only if a manager instance exists.
            if ( null != OfflineNotificationManager.instance ){
                OfflineNotificationManager.instance.processNotificationQueue(System.currentTimeMillis());
            }
        } else if ( action.equals("com.nordanix.android.ONM_TOGGLED_BY_USER") ) {
            // A user toggle unloads the service when notifications are now disabled, and the
            // setting is saved either way. The game-quit branch below only unloads and saves
            // nothing.
            if ( !OfflineNotificationManager.getONMEnabled() ) {
                OfflineNotificationManager.unloadONMService();
            }
            OfflineNotificationManager.saveONMEnabled();
        } else if ( action.equals("com.nordanix.android.GAME_QUIT") ) {
            if ( !OfflineNotificationManager.getONMEnabled() ) {
                OfflineNotificationManager.unloadONMService();
            }
        }

    } // processReceive()
} // public class GluOfflineNotify
