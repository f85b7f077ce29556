/*
 * Holds a span during which SIM checks are skipped, as start and end strings in uuuu-MM-dd
 * HH:mm:ss form. Each field carries the DateTime constraint with that format, and the class-level
 * ValidDuration constraint looks at both fields together by name, reporting
 * ValidationErrorCode.INVALID_DURATION.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.DateTime;
import com.cybozu.remote.client.system.validation.ValidDuration;

/**
 * SIMチェックを行わない期間
 */
@ValidDuration(start = "start", end = "end", code = ValidationErrorCode.INVALID_DURATION)
public class SimCheckDurationInputBean {

    @DateTime(format = "uuuu-MM-dd HH:mm:ss")
    private String start;

    @DateTime(format = "uuuu-MM-dd HH:mm:ss")
    private String end;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
