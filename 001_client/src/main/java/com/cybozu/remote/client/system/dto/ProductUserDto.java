/*
 * Describes a user registered in a product: ID, name, group name, valid and deleted flags, last
 * access time and the user's devices.
 */
package com.cybozu.remote.client.system.dto;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 製品に登録されたユーザー
 */
public class ProductUserDto {
    private String id;
    private String name;
    private String groupName;
    /**
     * valid and deleted are Boolean objects, so besides true and false they can be null, unlike
     * the primitive valid in GroupUserDto.
     */
    private Boolean valid;
    private Boolean deleted;
    private LocalDateTime lastAccess;
    /**
     * Each device is a DeviceDto; the list is stored as passed and is null until set.
     */
    private List<DeviceDto> devices;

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

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public LocalDateTime getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(LocalDateTime lastAccess) {
        this.lastAccess = lastAccess;
    }

    public List<DeviceDto> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceDto> devices) {
        this.devices = devices;
    }
}
