// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): opening a session succeeds at
// once with the stand-in account's fixed access token.
package com.facebook;

import android.app.Activity;

public class Session {
	public static final String STAND_IN_ACCESS_TOKEN = "stand-in-access-token";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.OPENED;

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Always opens, ignoring allowLoginUI; the Facebook SDK without login UI opens only from a
	 * cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return isOpened() ? STAND_IN_ACCESS_TOKEN : null;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}
}
