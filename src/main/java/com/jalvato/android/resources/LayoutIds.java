package com.jalvato.android.resources;

import com.nordanix.android.R;

/**
 * Layouts of the account screens.
 */
public class LayoutIds {
	public static final int changeAccount = R.layout.changeaccount;
	public static final int changePassword = R.layout.changepassword;
	public static final int infoChange = R.layout.infochange;
	public static final int infoEdit = R.layout.infoedit;
}
