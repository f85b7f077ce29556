/*
 * Receives a list of per-product alias entries; @Valid makes validation check each entry's own
 * constraints, not only the list.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.Valid;

import java.util.List;

public class RemotePortalAliasesInputBean {

	@Valid
	private List<RemotePortalAliasInputBean> products;

	public List<RemotePortalAliasInputBean> getProducts() {
		return products;
	}

	public void setProducts(List<RemotePortalAliasInputBean> products) {
		this.products = products;
	}
}
