/*
 * Stand-in for the Facebook SDK's SessionState (see Session): the states the stand-in session
 * passes through.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
