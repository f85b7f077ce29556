/*
 * Gathers what is held about one mobile device: ID, phone number, platform, model, mail address,
 * remarks, version, wipe and SIM check state, several timestamps and a user name. It is a mutable
 * bean whose setters store values as given. The class checks no relation between fields, such as
 * between simCheckType and the start and end times.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.system.constant.SimCheckType;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * モバイル端末の情報
 */
public class MobileDeviceDto {
    private BigDecimal id;
    private String tel;
    /**
     * PlatformCode is the type from the mobile engine package, also used as the platform filter in
     * MobileDeviceSearchConditionDto.
     */
    private PlatformCode platform;
    private String modelName;
    private String mailAddress;
    private String remarks;
    private String version;
    /**
     * Reads as false when unset.
     */
    private boolean waitWipe;
    /**
     * Null until set; SimCheckType.findById returns null for an unknown ID, so a value looked up
     * that way can also be null.
     */
    private SimCheckType simCheckType;
    /**
     * start and end are LocalDateTime and may each be null.
     */
    private LocalDateTime start;
    private LocalDateTime end;
    /**
     * lastSyncAt and createdAt are LocalDateTime, so they carry no zone or offset.
     */
    private LocalDateTime lastSyncAt;
    private LocalDateTime createdAt;
    private String userName;

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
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

    public SimCheckType getSimCheckType() {
        return simCheckType;
    }

    public void setSimCheckType(SimCheckType simCheckType) {
        this.simCheckType = simCheckType;
    }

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
