/*
 * Lets the user sign in as a different account. A login tap reads both fields and rejects an empty
 * one with a prompt. Otherwise it hands the credentials to the shared AccountService, with a
 * callback built from this activity, and shows a pending dialog. Every login tap also locks the
 * button for five seconds while the inner timer counts down on its label. Back closes the screen
 * and register opens a web page.
 */
package com.jalvato.android.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvato.service.AccountService;
import com.jalvato.serviceinterface.LoginCallback;
import com.jalvato.util.AppUtil;
import com.nordanix.android.R;

public class ChangeAccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Package-visible, unlike the widgets, so other classes in this package can reach the dialog
	 * shown while a login is pending.
	 */
	AlertDialog loadingDialog;
	private Button backButton, loginButton, registerButton;
	private EditText usernameInput, passwordInput;
	private String username, password;
	LoginCallback loginCallback = new ChangeAccountLoginCallback(this);

	private void bindViews() {
		backButton = (Button) findViewById(R.id.changeAccountBack);
		loginButton = (Button) findViewById(R.id.changeAccountLogin);
		registerButton = (Button) findViewById(R.id.changeAccountRegister);
		usernameInput = (EditText) findViewById(R.id.changeAccountUsername);
		passwordInput = (EditText) findViewById(R.id.changeAccountPassword);
	}

	private void setListeners() {
		loginButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	private void submitAccountChange() {
		username = usernameInput.getText().toString();
		password = passwordInput.getText().toString();
		if (username.length() == 0 || username == null) {
			AppUtil.show(this, "请输入用户");
			return;
		} else if (password.length() == 0 || password == null) {
			AppUtil.show(this, "请输入密码");
			return;
		} else {
			try {
				// The request starts before the dialog is built; if login throws, the exception is
				// printed and no dialog appears.
				AccountService.getInstance().login(username, password, loginCallback);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("登录中...");
				loadingDialog = builder.create();
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.changeAccountLogin) {
			if (AppUtil.checkNetwork(this)) {
				submitAccountChange();
			}
			// The lock is applied whether or not the network check let a request go out.
			loginButton.setClickable(false);
			new CooldownTimer(5000, 1000).start();
		} else if (v.getId() == R.id.changeAccountBack) {
			finish();
		} else if (v.getId() == R.id.changeAccountRegister) {
			AppUtil.openUrl(this, "https://client.store.example/member/account/register");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindViews, and views bound before setListeners, or
		// findViewById and setOnClickListener would meet null.
		setContentView(R.layout.changeaccount);
		bindViews();
		setListeners();
	}

	private class CooldownTimer extends CountDownTimer {
		int secondsLeft = 4;

		public CooldownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			loginButton.setText(R.string.IDS_ACCOUNT_LOGIN);
			loginButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The first tick shows 4 and each later tick one less; onFinish then restores the
			// label text and makes the button clickable again.
			loginButton.setText(secondsLeft-- + "");
		}
	}

}
