/*
 * Holds an external product's access point together with an HTML source string and a list of
 * paths. Only the access point is constrained, as non-empty and passing ValidUrl; paths and source
 * may both be null.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.ValidUrl;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/**
 * URLパスを抽出する外部製品のHTML
 */
public class ThirdPartyProductSourceInputBean {

    @NotEmpty(message = "required")
    @ValidUrl
    private String accessPoint;

    private List<String> paths;

    private String source;

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
