/*
 * Edits the signed-in user's nickname, email and gender. onCreate fills the form from
 * AppConfig.userProfile. Submit validates the fields, sends them to AccountService.updateUserInfo
 * with a callback tied to this activity and shows a pending dialog; another button opens
 * ChangePasswordActivity. finish is overridden, so every way of leaving this screen also starts
 * MainActivity. Submit taps lock the button for five seconds behind a countdown on its label.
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

public class InfoChangeActivity extends BaseActivity implements View.OnClickListener {
	AlertDialog loadingDialog;
	private Button backButton, changePasswordButton, submitButton;
	private String emailPattern = "^[a-z0-9A-Z_]([-|\\.]?[a-z0-9A-Z_])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	private RadioButton femaleRadio, maleRadio;
	private EditText nicknameInput, emailInput;
	LoginCallback updateCallback = new InfoChangeLoginCallback(this);

	private void fillUserInfo() {
		nicknameInput.setText(AppConfig.userProfile.getUsername());
		emailInput.setText(AppConfig.userProfile.getEmail());
		// Any other gender value, null included, checks the female option.
		if ("男".equals(AppConfig.userProfile.getGender())) {
			maleRadio.setChecked(true);
		}
		else{
			femaleRadio.setChecked(true);
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	private void bindViews() {
		backButton = (Button) findViewById(R.id.infoChangeBack);
		changePasswordButton = (Button) findViewById(R.id.infoChangePassword);
		submitButton = (Button) findViewById(R.id.infoChangeSubmit);
		nicknameInput = (EditText) findViewById(R.id.infoChangeNickname);
		emailInput = (EditText) findViewById(R.id.infoChangeEmail);
		maleRadio = (RadioButton) findViewById(R.id.infoChangeMale);
		femaleRadio = (RadioButton) findViewById(R.id.infoChangeFemale);
	}

	private void submitInfo() {
		try {
			if (nicknameInput.getText().toString().length() == 0) {
				AppUtil.show(this, "请输入昵称");
				return;
			} else if (!emailInput.getText().toString().matches(emailPattern)
					&& emailInput.getText().toString().length() != 0) {
				AppUtil.show(this, "邮箱地址不合法");
				return;
			} else {
				String nickname = nicknameInput.getText().toString();
				String email = emailInput.getText().toString();
				// Gender is sent as a single flag read from the male option alone.
				boolean male = maleRadio.isChecked();
				AccountService.getInstance().updateUserInfo(nickname, male, email, updateCallback);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("修改中...");
				loadingDialog = builder.create();
				loadingDialog.show();
			}
		} catch (Exception e) {
			// Any exception while reading or sending closes the screen, and the overridden finish
			// then opens MainActivity.
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish on every call, so back, a failed submit and any other exit
		// all land on MainActivity.
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.infoChangeBack) {
			finish();
		} else if (v.getId() == R.id.infoChangePassword) {
			AppUtil.openActivity(this, ChangePasswordActivity.class);
		} else if (v.getId() == R.id.infoChangeSubmit) {
			if (AppUtil.checkNetwork(this)) {
				submitInfo();
			}
			submitButton.setClickable(false);
			new CooldownTimer(5000, 1000).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infochange);
		bindViews();
		// fillUserInfo needs the views bound first and dereferences AppConfig.userProfile, so that
		// profile must already be set.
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
			submitButton.setText(secondsLeft-- + "");
		}
	}

}
