package com.jalvato.android.activity;

import com.jalvato.config.AppConfig;
import com.jalvato.config.UserProfile;
import com.jalvato.serviceinterface.LoginCallback;
import com.jalvato.util.AppUtil;

/**
 * Answer to InfoEditActivity's edit: on success the profile takes the new info and the screen closes.
 */
class InfoEditLoginCallback implements LoginCallback {
	private final InfoEditActivity activity;

	InfoEditLoginCallback(InfoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(UserProfile profile) {
		activity.loadingDialog.dismiss();
		AppConfig.userProfile = profile;
		AppUtil.show(activity, "修改成功");
		activity.finish();
	}

	@Override
	public void onFailure(String message) {
		activity.loadingDialog.dismiss();
		AppUtil.show(activity, message);
	}
}
