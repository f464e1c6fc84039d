/*
 * Stand-in for the store's account server (client.store.example), which cannot be had here. It keeps
 * the accounts it is given (putAccount) with their passwords and profiles, checks the password it
 * holds, and answers each call later on the main thread, as the server's answer would arrive. The
 * signed-in account is the last one put or logged in to.
 */
package com.jalvato.service;

import android.os.Handler;
import android.os.Looper;

import com.jalvato.config.UserProfile;
import com.jalvato.serviceinterface.LoginCallback;

import java.util.HashMap;
import java.util.Map;

public class AccountService {
	private static AccountService instance;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, UserProfile> profiles = new HashMap<String, UserProfile>();
	private String account;

	public static synchronized AccountService getInstance() {
		if (instance == null) {
			instance = new AccountService();
		}
		return instance;
	}

	/**
	 * Keeps the account name with its password and profile, and signs in to it.
	 */
	public synchronized void putAccount(String name, String password, UserProfile profile) {
		passwords.put(name, password);
		profiles.put(name, profile);
		account = name;
	}

	public synchronized void login(String username, String password, LoginCallback callback) {
		boolean ok = password.equals(passwords.get(username));
		if (ok) {
			account = username;
		}
		answer(callback, ok, "用户名或密码错误");
	}

	public synchronized void changePassword(String oldPassword, String newPassword, LoginCallback callback) {
		boolean ok = account != null && oldPassword.equals(passwords.get(account));
		if (ok) {
			passwords.put(account, newPassword);
		}
		answer(callback, ok, "原密码错误");
	}

	public synchronized void updateUserInfo(String nickname, boolean male, String email, LoginCallback callback) {
		if (account != null) {
			profiles.put(account, new UserProfile(nickname, male ? "男" : "女", email));
		}
		answer(callback, account != null, "请先登录");
	}

	/**
	 * As updateUserInfo, and the account takes the password given.
	 */
	public synchronized void editUserInfo(String nickname, boolean male, String email, String password,
			LoginCallback callback) {
		if (account != null) {
			passwords.put(account, password);
		}
		updateUserInfo(nickname, male, email, callback);
	}

	private void answer(final LoginCallback callback, final boolean ok, final String failure) {
		final UserProfile profile = ok ? profiles.get(account) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					callback.onSuccess(profile);
				} else {
					callback.onFailure(failure);
				}
			}
		});
	}
}
