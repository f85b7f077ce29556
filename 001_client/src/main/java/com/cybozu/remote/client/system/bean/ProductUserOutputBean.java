/*
 * Carries one product user out as JSON. Id, name and group name are always written, even when
 * null, while last access, the validity and deletion flags and the device list are left out when
 * null.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;
import java.util.List;

public class ProductUserOutputBean {

    private String id;
    private String name;
    private String groupName;
    /**
     * Written as year-month-day, a space, then hours:minutes:seconds, with no zone or fraction of
     * a second.
     */
    @JsonFormat(pattern = "uuuu-MM-dd HH:mm:ss")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime lastAccess;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean isValid;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean isDeleted;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DeviceOutputBean> devices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public LocalDateTime getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(LocalDateTime lastAccess) {
        this.lastAccess = lastAccess;
    }

    /**
     * Because the getter is getIsDeleted, Jackson names this property isDeleted, the same as the
     * field, so the field's NON_NULL rule applies; getIsValid below works the same way.
     */
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public List<DeviceOutputBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceOutputBean> devices) {
        this.devices = devices;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }
}
