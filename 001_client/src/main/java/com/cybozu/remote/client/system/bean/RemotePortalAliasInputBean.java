/*
 * Holds an alias for one remote portal product, identified by an id that must be present; the
 * alias may be null or empty but is limited to 1000 characters.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * リモートポータルに表示する製品の別名
 */
public class RemotePortalAliasInputBean {

	@NotNull(message = "required")
	private Long id;

	@Size(max = 1000, message = "length_over_1000")
	private String alias;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
