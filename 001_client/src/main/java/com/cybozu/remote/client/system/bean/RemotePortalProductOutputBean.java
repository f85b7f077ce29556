/*
 * Carries one remote portal product out as its id, its name and its alias, with either string
 * written as null when unset.
 */
package com.cybozu.remote.client.system.bean;

/**
 * リモートポータルに表示する製品
 */
public class RemotePortalProductOutputBean {

	private long id;

	private String name;

	private String alias;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
