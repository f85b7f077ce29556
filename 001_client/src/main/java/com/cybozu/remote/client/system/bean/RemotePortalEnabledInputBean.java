/*
 * Holds the requested on or off state of the remote portal; if never set, it stays false.
 */
package com.cybozu.remote.client.system.bean;

/**
 * リモートポータルの利用可否
 */
public class RemotePortalEnabledInputBean {

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
