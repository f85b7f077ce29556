/*
 * Takes a logo change as an image URL, a nested file object or a flag asking to delete the file;
 * the URL and the file's constraints are checked during validation.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.ValidImageUrl;

import jakarta.validation.Valid;

public class RemotePortalLogoInputBean {

	@ValidImageUrl
	private String url;

	@Valid
	private RemotePortalLogoFileInputBean file;

	/**
	 * A primitive, so it is false when the request leaves it out.
	 */
	private boolean deleteFile;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public RemotePortalLogoFileInputBean getFile() {
		return file;
	}

	public void setFile(RemotePortalLogoFileInputBean file) {
		this.file = file;
	}

	public boolean getDeleteFile() {
		return deleteFile;
	}

	public void setDeleteFile(boolean deleteFile) {
		this.deleteFile = deleteFile;
	}
}
