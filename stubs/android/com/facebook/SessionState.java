// Stand-in for the Facebook SDK (a sign-in service, not rebuilt).
package com.facebook;

public enum SessionState {
	/**
	 * Two states only; the SDK also has CREATED, OPENING and others.
	 */
	OPENED, CLOSED
}
