/*
 * Thread-shared Spring bean that records, per product id, whether that product has the common API.
 * Every method is synchronized on the instance, so all reads and writes of the one HashMap are
 * serialized. containsCommonApiInfo tells a product never recorded apart from one stored as false.
 */
package com.cybozu.remote.client.system.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CommonApiInfoCache implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * BigDecimal keys compare by scale as well as value, so ids 1 and 1.0 are separate entries.
     */
    private Map<BigDecimal, Boolean> hasApiInfoMap = new HashMap<>();

    public synchronized void setCommonApiInfo(BigDecimal productId, boolean hasCommonApi) {
        hasApiInfoMap.put(productId, hasCommonApi);
    }

    public synchronized void removeCommonApiInfo(BigDecimal productId) {
        hasApiInfoMap.remove(productId);
    }

    public synchronized boolean containsCommonApiInfo(BigDecimal productId) {
        return hasApiInfoMap.containsKey(productId);
    }

    /**
     * Returns null, not false, for a product never set or since removed; unboxing that result
     * directly throws NullPointerException.
     */
    public synchronized Boolean hasCommonApi(BigDecimal productId) {
        return hasApiInfoMap.get(productId);
    }

}
