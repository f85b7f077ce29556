/*
 * Output grouping up to four licenses, named remote, mobile, certificate and thirdParty, each a
 * LicenseOutputBean. Under Jackson, NON_NULL on every field drops a license from the JSON when it
 * is null instead of writing null, so a client sees only the licenses that were set.
 */
package com.cybozu.remote.client.system.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

public class LicensesOutputBean {

    /**
     * Example: setting only remote and mobile yields a JSON object with just those two keys.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private LicenseOutputBean remote;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private LicenseOutputBean mobile;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private LicenseOutputBean certificate;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private LicenseOutputBean thirdParty;

    public LicenseOutputBean getRemote() {
        return remote;
    }

    public void setRemote(LicenseOutputBean remote) {
        this.remote = remote;
    }

    public LicenseOutputBean getMobile() {
        return mobile;
    }

    public void setMobile(LicenseOutputBean mobile) {
        this.mobile = mobile;
    }

    public LicenseOutputBean getCertificate() {
        return certificate;
    }

    public void setCertificate(LicenseOutputBean certificate) {
        this.certificate = certificate;
    }

    public LicenseOutputBean getThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(LicenseOutputBean thirdParty) {
        this.thirdParty = thirdParty;
    }

}
