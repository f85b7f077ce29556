/*
 * Raised for the ErrorCode.BROWSER_NOT_ALLOWED case; the code goes to RelayClientException, and no
 * further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class BrowserNotAllowedException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public BrowserNotAllowedException() {
        super(ErrorCode.BROWSER_NOT_ALLOWED);
    }
}
