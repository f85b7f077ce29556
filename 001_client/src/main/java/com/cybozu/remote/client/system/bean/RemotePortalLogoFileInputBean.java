/*
 * Holds an uploaded logo as a file name and a body string, which the class-level ValidImageFile
 * constraint checks together, locating them by their field names.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.ValidImageFile;

/**
 * リモートポータルのロゴファイル
 */
@ValidImageFile(name = "name", body = "body")
public class RemotePortalLogoFileInputBean {

	private String name;

	private String body;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
