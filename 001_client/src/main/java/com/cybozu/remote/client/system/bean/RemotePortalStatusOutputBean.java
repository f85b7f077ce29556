/*
 * Carries the remote portal state out to JSON: the enabled flag is always written, while url and
 * contents appear only when non-null.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * リモートポータルの状態
 */
public class RemotePortalStatusOutputBean {

	private boolean enabled;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String url;

	/**
	 * Serialized as a nested object; setting it to null drops the contents key altogether.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private RemotePortalContentsOutputBean contents;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public RemotePortalContentsOutputBean getContents() {
		return contents;
	}

	public void setContents(RemotePortalContentsOutputBean contents) {
		this.contents = contents;
	}
}
