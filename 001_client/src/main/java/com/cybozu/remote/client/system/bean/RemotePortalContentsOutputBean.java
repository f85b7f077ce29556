/*
 * Holds the remote portal's message, logo and product list for JSON output.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class RemotePortalContentsOutputBean {

	private String message;
	private RemotePortalLogoOutputBean logo;
	/**
	 * Left out of the JSON when null, so a response can omit the product list; message and logo
	 * are still written as null when unset.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<RemotePortalProductOutputBean> products;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public RemotePortalLogoOutputBean getLogo() {
		return logo;
	}

	public void setLogo(RemotePortalLogoOutputBean logo) {
		this.logo = logo;
	}

	public List<RemotePortalProductOutputBean> getProducts() {
		return products;
	}

	public void setProducts(List<RemotePortalProductOutputBean> products) {
		this.products = products;
	}
}
