/*
 * Holds an edited external product's access point, name and paths. Unlike the add bean there is no
 * usePaths flag: the paths list must always be present, and the NotEmptyPaths constraint is
 * applied to it as well.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.NotEmptyPaths;
import com.cybozu.remote.client.system.validation.ValidUrl;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * 更新する外部製品
 */
public class ThirdPartyProductUpdateInputBean {

    @NotEmpty(message = "required")
    @ValidUrl
    private String accessPoint;

    @NotEmpty(message = "required")
    private String name;

    /**
     * A null list fails NotNull here, whatever NotEmptyPaths does with null.
     */
    @NotNull(message = "required")
    @NotEmptyPaths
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

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
