package com.jalvato.config;

/**
 * The signed-in user's profile: nickname, gender ("男" is male, "女" female) and email.
 */
public class UserProfile {
	private final String username, gender, email;

	public UserProfile(String username, String gender, String email) {
		this.username = username;
		this.gender = gender;
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getGender() {
		return gender;
	}

	public String getEmail() {
		return email;
	}
}
