/*
 * Holds the inputs for looking up a login type: a locale, a group ID and an access point, all
 * Strings.
 */
package com.cybozu.remote.client.system.dto;

/**
 * ログインタイプ取得の条件
 */
public class LoginTypeDto {
    /**
     * The locale is a plain String here, not the Locale constant type that CsvExportDto uses.
     */
    private String locale;
    private String groupId;
    private String accessPoint;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }
}
