/*
 * Raised for ErrorCode.CONCURRENT_ACCESS_COUNT_OVER_LIMIT, it keeps a restTime value and fills it
 * into the inherited countermeasure text when that text is requested.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;
import com.cybozu.remote.client.util.MessageUtil;

public class ConcurrentAccessCountOverLimitException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructor and read only by getCountermeasure.
     */
    private long restTime;

    public ConcurrentAccessCountOverLimitException(long restTime) {
        super(ErrorCode.CONCURRENT_ACCESS_COUNT_OVER_LIMIT);
        this.restTime = restTime;
    }

    @Override
    public String getCountermeasure() {
        // restTime is passed as a decimal string, so 30 becomes "30".
        return MessageUtil.getMessage(super.getCountermeasure(), String.valueOf(restTime));
    }

}
