/*
 * Carries one product out to JSON: its id, name, access point, user count, two kind flags and the
 * certificates that can access it. Jackson writes kunaiAccessPath and paths only when they are
 * non-null, while every other field, including a null certificates list, is always written.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * 製品
 */
public class ProductOutputBean {

    /**
     * An int here, whereas the certificate-side product bean and the portal product bean use long
     * ids.
     */
    private int id;

    private String name;

    private String accessPoint;

    private int userCount;

    private boolean cybozuProduct;

    private boolean convertible;

    /**
     * Reuses the full certificate bean, so each entry follows that bean's own JSON rules for
     * lastAccess and products.
     */
    private List<PersonalCertificateOutputBean> certificates;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String kunaiAccessPath;

    /**
     * Null leaves the key out of the JSON, while an empty list is written as [].
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> paths;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public boolean isCybozuProduct() {
        return cybozuProduct;
    }

    public void setCybozuProduct(boolean cybozuProduct) {
        this.cybozuProduct = cybozuProduct;
    }

    public boolean isConvertible() {
        return convertible;
    }

    public void setConvertible(boolean convertible) {
        this.convertible = convertible;
    }

    public List<PersonalCertificateOutputBean> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<PersonalCertificateOutputBean> certificates) {
        this.certificates = certificates;
    }

    public String getKunaiAccessPath() {
        return kunaiAccessPath;
    }

    public void setKunaiAccessPath(String kunaiAccessPath) {
        this.kunaiAccessPath = kunaiAccessPath;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
