package com.lansabex.android.livechildrenscurriculum;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Holds the signed-in user's data for the activities and services, and the demo switch.
 */
public class MainApplication extends Application {

	/**
	 * Name of the manifest's application meta-data that switches demo mode on.
	 */
	private static final String META_DEMO_MODE = "demoMode";

	private String authKey;
	private String email;
	private String firstName;
	private String lastName;
	private String loginId;
	private boolean loggedOut;
	private Exception mainException;

	/**
	 * Forgets the signed-in user's data.
	 */
	public void resetData() {
		authKey = null;
		email = null;
		firstName = null;
		lastName = null;
		loginId = null;
	}

	/**
	 * @return true when the manifest's demoMode meta-data is true
	 */
	public boolean isDemoMode() {
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null && metaData.getBoolean(META_DEMO_MODE);
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public boolean isLoggedOut() {
		return loggedOut;
	}

	public void setLoggedOut(boolean loggedOut) {
		this.loggedOut = loggedOut;
	}

	public Exception getMainException() {
		return mainException;
	}

	public void setMainException(Exception mainException) {
		this.mainException = mainException;
	}
}
