/*
 * Chooses which engine bean serves a relayed request, based on the mobile request headers. It
 * returns null when the mobile header is absent, meaning this resolver does not handle the
 * request. Otherwise the action header is looked up through CybozuMobileActionEnum.find. Log goes
 * to DeviceLogEngine and Security to SecurityEngine. Connect, Auth, any other enum value, and a
 * missing or unrecognised action all go to SyncEngine.
 */
package com.cybozu.remote.client.mobile.engine.impl;

import com.cybozu.remote.client.mobile.engine.CybozuMobileActionEnum;
import com.cybozu.remote.client.mobile.engine.DeviceLogEngine;
import com.cybozu.remote.client.mobile.engine.SecurityEngine;
import com.cybozu.remote.client.mobile.engine.SyncEngine;
import com.cybozu.remote.client.relayclient.engine.EngineResolver;
import com.cybozu.remote.client.relayclient.engine.RelayClientEngine;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.common.util.SpringUtil;

import org.springframework.stereotype.Component;

@Component
public class KUNAIEngineResolver implements EngineResolver {

    @Override
    public RelayClientEngine resolve(RemoteRequest remoteRequest) {
        if (remoteRequest.getCybozuMobileHeaderValue() == null) {
            // Not KUNAI request 
            return null;
        }
        
        // find yields null for an absent or unrecognised action header; that case is handled by
        // the check just below.
        CybozuMobileActionEnum mobileAction = CybozuMobileActionEnum.find(remoteRequest.getCybozuMobileActionHeaderValue());
        if (null == mobileAction) {
            return SpringUtil.getBean(SyncEngine.class);
        }
        // Beans are requested by their abstract engine type, so whichever implementation is
        // registered for that type is the one returned.
        switch (mobileAction) {
            case Connect:
                return SpringUtil.getBean(SyncEngine.class);
            case Auth:
                return SpringUtil.getBean(SyncEngine.class);
            case Log:
                return SpringUtil.getBean(DeviceLogEngine.class);
            case Security:
                return SpringUtil.getBean(SecurityEngine.class);
            default:
                return SpringUtil.getBean(SyncEngine.class);
        }
    }
}
