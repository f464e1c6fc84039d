package com.nordanix.android;

import android.app.Application;

/**
 * The application object (declared in the manifest). It exists before any activity, so GluUtil
 * prefers it as the context, and it copies the raw properties before GameLet.onCreate reads them.
 */
public class GluApplication extends Application
{
	public static GluApplication instance = null;

	public CaseInsensitiveHash<String, String> m_nativeProperties = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		// GameLet.onCreate loads properties.dat before it copies the raw resources itself, so on
		// a fresh install the file has to be written here first.
		GluUtil.copyPropertiesFileToNative();
		m_nativeProperties = GluUtil.getNativeProperties();

		// Notifications sent by GluUtil.sendNotification open this activity.
		GluEmbeddedPush.sm_activityClass = GameLet.class;
		GluEmbeddedPush.onApplicationCreate();
	}
}
