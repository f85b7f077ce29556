/*
 * Input carrying a certificate archive as a string, which must be non-empty and must pass the
 * Base64EncodedCertificateArchive constraint.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.Base64EncodedCertificateArchive;

import jakarta.validation.constraints.NotEmpty;

public class CertificateArchiveInputBean {

    /**
     * Holds the name of the archive field as text, so renaming the field without changing this
     * constant makes the two disagree.
     */
    public static final String ARCHIVE_FIELD_NAME = "archive";

    @NotEmpty(message = "required")
    @Base64EncodedCertificateArchive
    private String archive;

    public String getArchive() {
        return archive;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

}
