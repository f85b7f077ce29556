/*
 * Picks the relay engine for a remote request by asking the registered resolvers in turn and
 * falling back to the RemoteServiceEngine bean from Spring. It then initializes the chosen engine
 * with that same request before returning it.
 */
package com.cybozu.remote.client.relayclient.engine.factory;

import com.cybozu.remote.client.relayclient.engine.EngineResolver;
import com.cybozu.remote.client.relayclient.engine.RelayClientEngine;
import com.cybozu.remote.client.relayclient.engine.RemoteServiceEngine;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.common.util.SpringUtil;

import java.util.ArrayList;
import java.util.List;

public class RelayClientEngineFactory {
    /**
     * Registration order sets priority: the first resolver that returns a non-null engine wins,
     * and later resolvers are not consulted for that request.
     */
    private List<EngineResolver> resolvers = new ArrayList<EngineResolver>();

    public void addEngineResolver(EngineResolver resolver) {
        resolvers.add(resolver);
    }

    public RelayClientEngine create(RemoteRequest remoteRequest) {
        RelayClientEngine engine = resolveEngine(remoteRequest);
        // The engine comes back already initialized with this request, whether it came from a
        // resolver or from the fallback bean.
        engine.initialize(remoteRequest);
        return engine;
    }

    private RelayClientEngine resolveEngine(RemoteRequest remoteRequest) {
        for (EngineResolver engineResolver : resolvers) {
            RelayClientEngine engine = engineResolver.resolve(remoteRequest);
            if (engine != null) {
                return engine;
            }
        }
        return SpringUtil.getBean(RemoteServiceEngine.class);
    }
}
