/*
 * Response describing one registered mobile device: identity fields, platform and SIM check type
 * as enums, a wipe flag, an optional period of validity, two timestamps and a user name. The class
 * holds plain properties with no logic, and the Jackson annotations shape how its JSON is written.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.system.constant.SimCheckType;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;

/**
 * モバイル端末
 */
public class MobileDeviceOutputBean {

    /**
     * The primitive id and waitWipe fields serialize as 0 and false when they were never set,
     * while the object fields serialize as null.
     */
    private long id;

    private String tel;

    private PlatformCode platform;

    private String modelName;

    private String mailAddress;

    private String remarks;

    private String version;

    /**
     * Reads false unless it is set, so by default a device is reported as not waiting.
     */
    private boolean waitWipe;

    private SimCheckType checkSim;

    /**
     * When no period is set, the duration key is left out of the JSON instead of being written as
     * null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DurationBean duration;

    /**
     * Uses the same year-month-day hour:minute:second pattern as DurationBean, so every date-time
     * in this response shares one format. A null value here is still written as null, because this
     * field has no NON_NULL setting.
     */
    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    private LocalDateTime lastSyncAt;

    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    private String userName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public PlatformCode getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformCode platform) {
        this.platform = platform;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isWaitWipe() {
        return waitWipe;
    }

    public void setWaitWipe(boolean waitWipe) {
        this.waitWipe = waitWipe;
    }

    public SimCheckType getCheckSim() {
        return checkSim;
    }

    public void setCheckSim(SimCheckType checkSim) {
        this.checkSim = checkSim;
    }

    public DurationBean getDuration() {
        return duration;
    }

    public void setDuration(DurationBean duration) {
        this.duration = duration;
    }

    public LocalDateTime getLastSyncAt() {
        return lastSyncAt;
    }

    public void setLastSyncAt(LocalDateTime lastSyncAt) {
        this.lastSyncAt = lastSyncAt;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
