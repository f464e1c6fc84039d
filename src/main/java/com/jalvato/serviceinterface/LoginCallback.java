package com.jalvato.serviceinterface;

import com.jalvato.config.UserProfile;

/**
 * Receives the account server's answer, on the main thread.
 */
public interface LoginCallback {
	/**
	 * The request succeeded; profile is the signed-in account's profile as the server now holds it.
	 */
	void onSuccess(UserProfile profile);

	/**
	 * The request was refused; message tells the user why.
	 */
	void onFailure(String message);
}
