/*
 * Resolves which RelayClientEngine should handle a given RemoteRequest.
 */
package com.cybozu.remote.client.relayclient.engine;

import com.cybozu.remote.client.relayclient.http.RemoteRequest;

public interface EngineResolver {

	RelayClientEngine resolve(RemoteRequest remoteRequest);
}
