/*
 * Describes one product that a certificate can reach as an id, a display name, an access URL and a
 * kunaiAccessPath value, and is the element type of the certificate output bean's products list.
 * It has no logic beyond getters and setters.
 */
package com.cybozu.remote.client.system.bean;

/**
 * 証明書でアクセスできる製品
 */
public class ProductAccessBean {

    private long id;

    private String name;

    private String accessUrl;

    private String kunaiAccessPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getKunaiAccessPath() {
        return kunaiAccessPath;
    }

    public void setKunaiAccessPath(String kunaiAccessPath) {
        this.kunaiAccessPath = kunaiAccessPath;
    }
}
