/*
 * Submits a password change. Once both fields are non-empty, it passes the old and new passwords
 * to AccountService.changePassword with a callback built from this activity and shows a pending
 * dialog. Each submit tap locks the button for five seconds while the inner timer counts down on
 * the label, whether or not the network check let the request go out.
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

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	AlertDialog loadingDialog;
	private Button backButton, submitButton;
	private EditText oldPasswordInput, newPasswordInput;
	LoginCallback changeCallback = new ChangePasswordLoginCallback(this);

	private void setListeners() {
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	private void bindViews() {
		backButton = (Button) findViewById(R.id.changePasswordBack);
		submitButton = (Button) findViewById(R.id.changePasswordSubmit);
		oldPasswordInput = (EditText) findViewById(R.id.changePasswordOld);
		newPasswordInput = (EditText) findViewById(R.id.changePasswordNew);
	}

	private void submitPasswordChange() {
		// Only emptiness is checked; the two passwords are not compared or measured, so any
		// non-empty pair is sent.
		if (oldPasswordInput.getText().toString().length() == 0) {
			AppUtil.show(this, "请输入原密码");
			return;
		} else if (newPasswordInput.getText().toString().length() == 0) {
			AppUtil.show(this, "请输入新密码");
			return;
		} else {
			AccountService.getInstance().changePassword(oldPasswordInput.getText().toString(), newPasswordInput.getText().toString(),
					changeCallback);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("修改中...");
			loadingDialog = builder.create();
			loadingDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.changePasswordBack) {
			finish();
		} else if (v.getId() == R.id.changePasswordSubmit) {
			if (AppUtil.checkNetwork(this)) {
				submitPasswordChange();
			}
			submitButton.setClickable(false);
			new CooldownTimer(5000, 1000).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before binding, and views bound before listeners are attached.
		setContentView(R.layout.changepassword);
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
			submitButton.setText(R.string.IDS_ACCOUNT_SUBMIT);
			submitButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The label reads 4, then one less on each tick, until onFinish puts back the submit
			// text and re-enables the button.
			submitButton.setText(secondsLeft-- + "");
		}
	}

}
