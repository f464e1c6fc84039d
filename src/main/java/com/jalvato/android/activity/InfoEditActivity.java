/*
 * Edits the nickname, email and gender like the info-change screen, but also requires a password.
 * The password is sent with the other fields to AccountService.editUserInfo, along with a callback
 * tied to this activity. Only the nickname and email are pre-filled from AppConfig.userProfile.
 * The overridden finish starts MainActivity after closing, so back, and any exception during
 * submit, return there. Submit taps lock the button for five seconds behind a countdown on its
 * label.
 */
package com.jalvato.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jalvato.config.AppConfig;
import com.jalvato.service.AccountService;
import com.jalvato.serviceinterface.LoginCallback;
import com.jalvato.util.AppUtil;
import com.nordanix.android.R;

public class InfoEditActivity extends BaseActivity implements View.OnClickListener {
	AlertDialog loadingDialog;
	private Button backButton, submitButton;
	private String emailPattern = "^[a-z0-9A-Z_]([-|\\.]?[a-z0-9A-Z_])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	private RadioButton maleRadio;
	private EditText nicknameInput, passwordInput, emailInput;
	private String nickname, password, email;
	LoginCallback updateCallback = new InfoEditLoginCallback(this);

	private void fillUserInfo() {
		// Gender and password are not pre-filled; the male option keeps whatever state the layout
		// gives it.
		nicknameInput.setText(AppConfig.userProfile.getUsername());
		emailInput.setText(AppConfig.userProfile.getEmail());
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	private void bindViews() {
		backButton = (Button) findViewById(R.id.infoEditBack);
		submitButton = (Button) findViewById(R.id.infoEditSubmit);
		maleRadio = (RadioButton) findViewById(R.id.infoEditMale);
		nicknameInput = (EditText) findViewById(R.id.infoEditNickname);
		passwordInput = (EditText) findViewById(R.id.infoEditPassword);
		emailInput = (EditText) findViewById(R.id.infoEditEmail);

	}

	private void submitInfo() {
		try {
			if (nicknameInput.getText().toString().length() == 0) {
				AppUtil.show(this, "请输入昵称");
				return;
			} else if (passwordInput.getText().toString().length() == 0) {
				AppUtil.show(this, "请输入密码");
				return;
			} else if (!emailInput.getText().toString().matches(emailPattern)
					&& emailInput.getText().toString().length() != 0) {
				AppUtil.show(this, "邮箱地址不合法");
				return;
			} else {
				nickname = nicknameInput.getText().toString();
				password = passwordInput.getText().toString();
				email = emailInput.getText().toString();
				// An unchecked male option is sent as false.
				boolean male = maleRadio.isChecked();
				AccountService.getInstance().editUserInfo(nickname, male, email, password, updateCallback);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("修改中...");
				loadingDialog = builder.create();
				loadingDialog.show();
			}
		} catch (Exception e) {
			// The exception is swallowed; the overridden finish closes the screen and opens
			// MainActivity.
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit path, back included, ends by starting MainActivity.
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.infoEditBack) {
			finish();
		} else if (v.getId() == R.id.infoEditSubmit) {
			if (AppUtil.checkNetwork(this)) {
				submitInfo();
			}
			submitButton.setClickable(false);
			new CooldownTimer(5000, 1000).start();
		} else if (v.getId() == R.id.infoEditMale) {
		} else if (v.getId() == R.id.infoEditFemale) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoedit);
		bindViews();
		fillUserInfo();
		setListeners();
	}

	private class CooldownTimer extends CountDownTimer {
		int secondsLeft = 4;

		public CooldownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			submitButton.setText(R.string.IDS_ACCOUNT_SUBMIT);
			submitButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The label counts down from 4, one step per tick, before onFinish restores it.
			submitButton.setText(secondsLeft-- + "");
		}
	}
}
