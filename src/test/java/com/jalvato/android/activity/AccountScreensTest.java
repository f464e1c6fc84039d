/*
 * Robolectric tests drive four account screens through their views and check the toasts, the wait
 * dialog, the started activities and the profile held in AppConfig. Every test starts from the
 * login set up before it. The helpers type text into fields, click a button and read its toast, or
 * submit good input and check the full success path, which includes the button's five-second
 * countdown. Rejections are tested in the order the screens check their inputs.
 */
package com.jalvato.android.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvato.config.AppConfig;
import com.jalvato.config.UserProfile;
import com.jalvato.service.AccountService;
import com.nordanix.android.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// The screens need nothing of the game's application class.
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Runs before every test, so each one starts signed in with password "pw" and gender "男".
	 * Later tests rely on both: the old-password checks use "pw", and the male radio button starts
	 * checked.
	 */
	@Before
	public void signIn() {
		AppConfig.userProfile = new UserProfile("Alice", "男", "alice@store.example");
		AccountService.getInstance().putAccount("alice", "pw", AppConfig.userProfile);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Each call takes the next started intent from the shadow's queue, so two calls in a row see
	 * two different launches.
	 */
	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Clicks the button, lets the answer arrive and returns the message shown. */
	private static String click(Activity a, int id) {
		// The reset makes the method return the toast of this click, not one left from an earlier
		// click.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		// Idling runs what the click posted to the main looper, so the answer and its toast have
		// arrived before the toast is read.
		shadowOf(getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Submits good input: the dialog shows until the answer, the button counts down for 5 s. */
	private static void submit(Activity a, int id, String buttonText, String message) {
		Button button = (Button) a.findViewById(id);
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// While the request is pending, the button can't be clicked again.
		assertFalse(button.isClickable());
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// Good input finishes the screen, but its button still counts down: right after the answer
		// it reads "4", and only after 5 more seconds of looper time does it get its label back
		// and become clickable.
		assertTrue(a.isFinishing());
		assertEquals("4", button.getText().toString());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(buttonText, button.getText().toString());
		assertTrue(button.isClickable());
	}

	@Test
	public void changeAccountRegistersLogsInAndGoesBack() {
		// This is a second account to switch to; the sign-in at the start already registered the
		// first one.
		AccountService.getInstance().putAccount("bob", "secret", new UserProfile("Bob", "女", ""));
		ChangeAccountActivity a = Robolectric.setupActivity(ChangeAccountActivity.class);
		a.findViewById(R.id.changeAccountRegister).performClick();
		// The register button opens a web page with an ACTION_VIEW intent rather than starting
		// another screen of the app.
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://client.store.example/member/account/register", page.getDataString());
		type(a, R.id.changeAccountUsername, "bob");
		type(a, R.id.changeAccountPassword, "secret");
		submit(a, R.id.changeAccountLogin, "登录", "登录成功");
		assertEquals("Bob", AppConfig.userProfile.getUsername());
		// A new activity is set up because the first one is finishing after its successful login.
		a = Robolectric.setupActivity(ChangeAccountActivity.class);
		a.findViewById(R.id.changeAccountBack).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void changePasswordChangesItAndGoesBack() {
		ChangePasswordActivity a = Robolectric.setupActivity(ChangePasswordActivity.class);
		type(a, R.id.changePasswordOld, "pw");
		type(a, R.id.changePasswordNew, "pw2");
		submit(a, R.id.changePasswordSubmit, "提交", "密码修改成功");
		a = Robolectric.setupActivity(ChangePasswordActivity.class);
		a.findViewById(R.id.changePasswordBack).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void infoChangeShowsProfileOpensChangePasswordAndUpdates() {
		InfoChangeActivity a = Robolectric.setupActivity(InfoChangeActivity.class);
		assertEquals("Alice", ((TextView) a.findViewById(R.id.infoChangeNickname)).getText().toString());
		assertEquals("alice@store.example", ((TextView) a.findViewById(R.id.infoChangeEmail)).getText().toString());
		// The "男" gender from the sign-in maps to the male radio button.
		assertTrue(((RadioButton) a.findViewById(R.id.infoChangeMale)).isChecked());
		a.findViewById(R.id.infoChangePassword).performClick();
		assertEquals(ChangePasswordActivity.class.getName(), next(a));
		type(a, R.id.infoChangeNickname, "Al");
		// An empty email is accepted, since the submit below succeeds, while the malformed one in
		// the last test is rejected.
		type(a, R.id.infoChangeEmail, "");
		a.findViewById(R.id.infoChangeFemale).performClick();
		submit(a, R.id.infoChangeSubmit, "提交", "修改成功");
		assertEquals("Al", AppConfig.userProfile.getUsername());
		assertEquals("女", AppConfig.userProfile.getGender());
		assertEquals(MainActivity.class.getName(), next(a));
		a = Robolectric.setupActivity(InfoChangeActivity.class);
		a.findViewById(R.id.infoChangeBack).performClick();
		assertTrue(a.isFinishing());
		// Back also leads to MainActivity, as a successful submit does.
		assertEquals(MainActivity.class.getName(), next(a));
	}

	@Test
	public void infoEditUpdatesProfileAndPassword() {
		InfoEditActivity a = Robolectric.setupActivity(InfoEditActivity.class);
		assertEquals("Alice", ((TextView) a.findViewById(R.id.infoEditNickname)).getText().toString());
		type(a, R.id.infoEditEmail, "al@store.example");
		type(a, R.id.infoEditPassword, "new");
		a.findViewById(R.id.infoEditMale).performClick();
		submit(a, R.id.infoEditSubmit, "提交", "修改成功");
		assertEquals("al@store.example", AppConfig.userProfile.getEmail());
		assertEquals("男", AppConfig.userProfile.getGender());
		assertEquals(MainActivity.class.getName(), next(a));
		// The password "new" set on the edit screen is now accepted as the old password, which
		// shows the edit really changed it.
		ChangePasswordActivity c = Robolectric.setupActivity(ChangePasswordActivity.class);
		type(c, R.id.changePasswordOld, "new");
		type(c, R.id.changePasswordNew, "x");
		assertEquals("密码修改成功", click(c, R.id.changePasswordSubmit));
		a = Robolectric.setupActivity(InfoEditActivity.class);
		a.findViewById(R.id.infoEditBack).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void changeAccountRejectsMissingInputAndWrongPassword() {
		ChangeAccountActivity a = Robolectric.setupActivity(ChangeAccountActivity.class);
		assertEquals("请输入用户", click(a, R.id.changeAccountLogin));
		type(a, R.id.changeAccountUsername, "alice");
		assertEquals("请输入密码", click(a, R.id.changeAccountLogin));
		type(a, R.id.changeAccountPassword, "bad");
		assertEquals("用户名或密码错误", click(a, R.id.changeAccountLogin));
		// The rejected login leaves no wait dialog showing, and the screen stays open.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void changePasswordRequiresBothAndTheOldOne() {
		ChangePasswordActivity a = Robolectric.setupActivity(ChangePasswordActivity.class);
		// The old password is required first and the new one second; only when both are given is
		// the old one matched against "pw", so "bad" fails here.
		assertEquals("请输入原密码", click(a, R.id.changePasswordSubmit));
		type(a, R.id.changePasswordOld, "bad");
		assertEquals("请输入新密码", click(a, R.id.changePasswordSubmit));
		type(a, R.id.changePasswordNew, "pw2");
		assertEquals("原密码错误", click(a, R.id.changePasswordSubmit));
		assertFalse(a.isFinishing());
	}

	@Test
	public void infoScreensRequireNicknameValidEmailAndPassword() {
		InfoChangeActivity c = Robolectric.setupActivity(InfoChangeActivity.class);
		type(c, R.id.infoChangeEmail, "alice@store");
		// "alice@store" has no dot after the "@" and is rejected.
		assertEquals("邮箱地址不合法", click(c, R.id.infoChangeSubmit));
		type(c, R.id.infoChangeNickname, "");
		// The nickname message wins while the email is still malformed, so the nickname is checked
		// before the email.
		assertEquals("请输入昵称", click(c, R.id.infoChangeSubmit));
		InfoEditActivity e = Robolectric.setupActivity(InfoEditActivity.class);
		// The password is checked before the email, since this screen's email is still the valid
		// one from the profile.
		assertEquals("请输入密码", click(e, R.id.infoEditSubmit));
		type(e, R.id.infoEditPassword, "pw");
		type(e, R.id.infoEditEmail, "alice.store.example");
		assertEquals("邮箱地址不合法", click(e, R.id.infoEditSubmit));
		type(e, R.id.infoEditNickname, "");
		// Again the empty nickname is reported ahead of the malformed email.
		assertEquals("请输入昵称", click(e, R.id.infoEditSubmit));
		assertFalse(c.isFinishing() || e.isFinishing());
	}
}
