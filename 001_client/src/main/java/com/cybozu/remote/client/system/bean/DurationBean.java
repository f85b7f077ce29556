/*
 * Start and end date-times for a period.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

/**
 * 期間
 */
public class DurationBean {

    /**
     * Jackson reads and writes this as year-month-day hour:minute:second, with no time zone and no
     * fractions of a second; nothing here checks that start comes before end.
     */
    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    private LocalDateTime start;

    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    private LocalDateTime end;

    public LocalDateTime getStart() {
        return start;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }
}
