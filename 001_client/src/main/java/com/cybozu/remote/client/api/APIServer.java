/*
 * Holds the settings for one remote API endpoint: product details, host, path, query parameter,
 * API version, charset and locales. getApiUrl builds the request URL from host, path and
 * parameter. equals and hashCode look only at host and path, so two instances that differ just in
 * version, charset, locale or product data count as the same server. The class is Serializable.
 */
package com.cybozu.remote.client.api;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class APIServer implements Serializable {

    /**
     * Two fixed decimals, so a value of 1 is formatted as "1.00".
     */
    public static final DecimalFormat API_VERSION_FORMAT = new DecimalFormat("0.00");
    private static final long serialVersionUID = 1L;
    private String productName;
    private String productVersion;
    private String apiHost;
    private String apiPath;
    private String apiParameter;
    private String apiVersion;
    private String charset;
    private String currentLocale;
    private String locale;

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getApiHost() {
        return apiHost;
    }

    public String getApiParameter() {
        return apiParameter;
    }

    public String getApiPath() {
        return apiPath;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getCharset() {
        return charset;
    }

    public String getCurrentLocale() {
        return currentLocale;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public void setApiParameter(String apiParameter) {
        this.apiParameter = apiParameter;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }

    public String getApiUrl() {
        StringBuilder buf = new StringBuilder();
        buf.append(getApiHost()).append(getApiPath());
        if (!Strings.isNullOrEmpty(getApiParameter())) {
            buf.append("?").append(getApiParameter());
        }
        return buf.toString();
    }

    /**
     * Uses only host and path, matching hashCode below. Adding a field to one without the other
     * would break hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof APIServer)) {
            return false;
        }
        APIServer target = (APIServer) obj;
        return new EqualsBuilder().append(getApiHost(), target.getApiHost()).append(getApiPath(), target.getApiPath()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getApiHost()).append(getApiPath()).toHashCode();
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }
}
