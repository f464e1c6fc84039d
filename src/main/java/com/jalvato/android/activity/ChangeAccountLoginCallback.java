package com.jalvato.android.activity;

import com.jalvato.config.AppConfig;
import com.jalvato.config.UserProfile;
import com.jalvato.serviceinterface.LoginCallback;
import com.jalvato.util.AppUtil;

/**
 * Answer to ChangeAccountActivity's login: on success the profile becomes the new account's and the screen closes.
 */
class ChangeAccountLoginCallback implements LoginCallback {
	private final ChangeAccountActivity activity;

	ChangeAccountLoginCallback(ChangeAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(UserProfile profile) {
		activity.loadingDialog.dismiss();
		AppConfig.userProfile = profile;
		AppUtil.show(activity, "登录成功");
		activity.finish();
	}

	@Override
	public void onFailure(String message) {
		activity.loadingDialog.dismiss();
		AppUtil.show(activity, message);
	}
}
