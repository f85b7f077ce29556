/*
 * Holds the remote portal message; null and empty pass validation, and only text over 1000
 * characters is rejected.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.Size;

/**
 * リモートポータルのメッセージ
 */
public class RemotePortalMessageInputBean {

	@Size(max = 1000, message = "length_over_1000")
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
