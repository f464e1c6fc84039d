package com.jalvato.android.resources;

import com.nordanix.android.R;

/**
 * Views of the account screens.
 */
public class ResourceIds {
	public static final int changeAccountBack = R.id.changeAccountBack;
	public static final int changeAccountLogin = R.id.changeAccountLogin;
	public static final int changeAccountRegister = R.id.changeAccountRegister;
	public static final int changeAccountUsername = R.id.changeAccountUsername;
	public static final int changeAccountPassword = R.id.changeAccountPassword;
	public static final int changePasswordBack = R.id.changePasswordBack;
	public static final int changePasswordSubmit = R.id.changePasswordSubmit;
	public static final int changePasswordOld = R.id.changePasswordOld;
	public static final int changePasswordNew = R.id.changePasswordNew;
	public static final int infoChangeBack = R.id.infoChangeBack;
	public static final int infoChangePassword = R.id.infoChangePassword;
	public static final int infoChangeSubmit = R.id.infoChangeSubmit;
	public static final int infoChangeNickname = R.id.infoChangeNickname;
	public static final int infoChangeEmail = R.id.infoChangeEmail;
	public static final int infoChangeMale = R.id.infoChangeMale;
	public static final int infoChangeFemale = R.id.infoChangeFemale;
	public static final int infoEditBack = R.id.infoEditBack;
	public static final int infoEditSubmit = R.id.infoEditSubmit;
	public static final int infoEditMale = R.id.infoEditMale;
	public static final int infoEditFemale = R.id.infoEditFemale;
	public static final int infoEditNickname = R.id.infoEditNickname;
	public static final int infoEditPassword = R.id.infoEditPassword;
	public static final int infoEditEmail = R.id.infoEditEmail;
}
