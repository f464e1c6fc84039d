/*
 * Closes the password screen once the server confirms the change, storing the returned profile as
 * the current one. On a refusal the screen stays open and shows the server's message.
 */
package com.jalvato.android.activity;

import com.jalvato.config.AppConfig;
import com.jalvato.config.UserProfile;
import com.jalvato.serviceinterface.LoginCallback;
import com.jalvato.util.AppUtil;

/**
 * Answer to ChangePasswordActivity's request: on success the screen closes.
 */
class ChangePasswordLoginCallback implements LoginCallback {
	private final ChangePasswordActivity activity;

	ChangePasswordLoginCallback(ChangePasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(UserProfile profile) {
		// The loading dialog closes on both outcomes.
		activity.loadingDialog.dismiss();
		AppConfig.userProfile = profile;
		AppUtil.show(activity, "密码修改成功");
		activity.finish();
	}

	@Override
	public void onFailure(String message) {
		activity.loadingDialog.dismiss();
		AppUtil.show(activity, message);
	}
}
