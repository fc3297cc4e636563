package com.freerdp.freerdpcore.presentation;

/**
 * Stand-in of the RDP client library's session (the library cannot be had here): its instance number.
 */
public class SessionState {

	private final int instance;

	public SessionState(int instance) {
		this.instance = instance;
	}

	public int getInstance() {
		return instance;
	}
}
