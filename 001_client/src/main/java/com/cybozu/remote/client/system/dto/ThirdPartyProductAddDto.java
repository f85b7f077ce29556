/*
 * Carries the fields submitted to register a third-party product: an access point, a name, and a
 * list of paths whose use is switched by a separate flag. The bean does no validation, and
 * usePaths() turns the nullable flag into a plain boolean.
 */
package com.cybozu.remote.client.system.dto;

import java.util.List;

/**
 * サードパーティー製品の登録内容
 */
public class ThirdPartyProductAddDto {
    private String accessPoint;
    private String name;
    /**
     * Boxed so that an absent value stays null; usePaths() returns false for both null and false,
     * and true only for Boolean.TRUE.
     */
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

    /**
     * パスを指定するかどうか（未指定の場合は指定しない）
     */
    public boolean usePaths() {
        return Boolean.TRUE.equals(usePaths);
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
