/*
 * Listing output pairing PaginationOutputBean metadata with a list of
 * PersonalCertificateOutputBean entries, each stored as given.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

public class PersonalCertificatesOutputBean {

    private PaginationOutputBean meta;

    /**
     * Kept by reference, so later changes to the list passed to setCertificates show up through
     * getCertificates.
     */
    private List<PersonalCertificateOutputBean> certificates;

    public PaginationOutputBean getMeta() {
        return meta;
    }

    public void setMeta(PaginationOutputBean meta) {
        this.meta = meta;
    }

    public List<PersonalCertificateOutputBean> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<PersonalCertificateOutputBean> certificates) {
        this.certificates = certificates;
    }

}
