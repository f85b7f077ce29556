/*
 * Base class for relay client errors whose code is taken from an ErrorCode. Its diagnosis, reason
 * and countermeasure texts are looked up in a resource bundle under keys built from that code and
 * the exception's locale.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.ResourceBundleContainer;
import com.cybozu.remote.client.relayclient.constant.ErrorCode;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.exception.RemoteException;

public abstract class RelayClientException extends RemoteException {

    public RelayClientException(ErrorCode errorCode) {
        super(errorCode.getCode());
    }

    @Override
    public String getDiagnosis() {
        return getMessage("diagnosis");
    }

    @Override
    public String getReason() {
        return getMessage("reason");
    }

    @Override
    public String getCountermeasure() {
        return getMessage("countermeasure");
    }

    private String getMessage(String type) {
        ResourceBundleContainer resourceBundle = SpringUtil
                        .getBean(ResourceBundleContainer.class);
        // If getCode() returns 42 and type is reason, the key is error.42.reason; the bundle bean
        // is fetched from Spring on each call.
        return resourceBundle.getMessage("error." + getCode() + "." + type, getLocale());
    }

}
