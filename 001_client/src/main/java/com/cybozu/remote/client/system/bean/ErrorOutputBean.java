/*
 * Error response made of a code and an optional value.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ErrorCode;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * エラー情報
 */
public class ErrorOutputBean {

    private ErrorCode code;

    /**
     * NON_NULL leaves the value key out of the JSON entirely when it is null, instead of writing
     * null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String value;

    public ErrorCode getCode() {
        return code;
    }

    public void setCode(ErrorCode code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
