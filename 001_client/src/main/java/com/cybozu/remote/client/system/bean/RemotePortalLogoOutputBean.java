/*
 * Output bean for the remote portal logo, holding three strings: the file name, the URL and the
 * preview URL. It has the same fields as RemotePortalLogoDto.
 */
package com.cybozu.remote.client.system.bean;

/**
 * リモートポータルのロゴ
 */
public class RemotePortalLogoOutputBean {

	private String fileName;

	private String url;

	private String previewUrl;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
}
