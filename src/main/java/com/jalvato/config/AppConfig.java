package com.jalvato.config;

/**
 * State shared by the account screens.
 */
public class AppConfig {
	/**
	 * The signed-in user's profile; empty until a login answers.
	 */
	public static UserProfile userProfile = new UserProfile("", "", "");
}
