/*
 * Picks the engine for a relay request by fetching the RemoteServiceEngine bean through
 * SpringUtil, so every request gets that same engine type regardless of its contents.
 */
package com.cybozu.remote.client.relayclient.engine.impl;

import com.cybozu.remote.client.relayclient.engine.EngineResolver;
import com.cybozu.remote.client.relayclient.engine.RelayClientEngine;
import com.cybozu.remote.client.relayclient.engine.RemoteServiceEngine;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.common.util.SpringUtil;

import org.springframework.stereotype.Component;

@Component
public class RemoteServiceEngineResolver implements EngineResolver {

    @Override
    public RelayClientEngine resolve(RemoteRequest remoteRequest) {
        return SpringUtil.getBean(RemoteServiceEngine.class);
    }

}
