/*
 * Plain output holder of three strings named html, encoded and supportUrl. None of them is
 * validated, and each stays null until it is set.
 */
package com.cybozu.remote.client.system.bean;

public class EnvOutputBean {

    private String html;

    private String encoded;

    private String supportUrl;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getEncoded() {
        return encoded;
    }

    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

}
