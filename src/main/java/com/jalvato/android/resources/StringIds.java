package com.jalvato.android.resources;

import com.nordanix.android.R;

/**
 * Texts the account screens put back on their buttons.
 */
public class StringIds {
	public static final int loginButtonText = R.string.IDS_ACCOUNT_LOGIN;
	public static final int submitButtonText = R.string.IDS_ACCOUNT_SUBMIT;
}
