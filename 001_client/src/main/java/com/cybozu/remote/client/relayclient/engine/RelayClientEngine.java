/*
 * Defines the contract for an engine that handles one RemoteRequest. An engine receives the
 * request through initialize, and prepare plus the license and certificate checks may throw.
 * Execute yields a CybozuHttpResponse, failures can be reported as an error chunk, and dispose
 * releases the engine.
 */
package com.cybozu.remote.client.relayclient.engine;

import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;

public interface RelayClientEngine {

	/**
	 * Header names shared by implementations; interface fields are implicitly public, static and
	 * final.
	 */
	static final String X_CYBOZU_REMOTE_HOST = "X-CYBOZU-REMOTE-HOST";
	static final String X_CYBOZU_PRODUCT_HOSTS = "X-CYBOZU-PRODUCT-HOSTS";

	void initialize(RemoteRequest request);

	void prepare() throws Exception;

	CybozuHttpResponse execute();

	void sendErrorMessageChunk(Exception e);

	void doLicenseCheck() throws Exception;

	void doCertificateCheck() throws Exception;

	void dispose();
}
