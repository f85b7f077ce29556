/*
 * Holds a new external product's access point, name and optional list of URL paths. Field
 * constraints require a non-empty access point that also passes ValidUrl, a non-empty name and a
 * non-null usePaths flag, and the class-level RequiredIf constraint ties paths to usePaths,
 * reporting ValidationErrorCode.REQUIRED.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.RequiredIf;
import com.cybozu.remote.client.system.validation.ValidUrl;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * 追加する外部製品
 */
@RequiredIf(target = "paths", required = "usePaths", code = ValidationErrorCode.REQUIRED)
public class ThirdPartyProductAddInputBean {

    @NotEmpty(message = "required")
    @ValidUrl
    private String accessPoint;

    @NotEmpty(message = "required")
    private String name;

    /**
     * A Boolean rather than a boolean, so a missing flag stays null and NotNull can reject it
     * instead of it silently defaulting to false.
     */
    @NotNull(message = "required")
    private Boolean usePaths;

    private List<String> paths;

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getUsePaths() {
        return usePaths;
    }

    public void setUsePaths(Boolean usePaths) {
        this.usePaths = usePaths;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
