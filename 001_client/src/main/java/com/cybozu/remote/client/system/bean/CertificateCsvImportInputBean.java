/*
 * Input for a CSV certificate import: the CSV text, the Charset it is read with, and whether the
 * first row is a header to skip.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.Charset;

import jakarta.validation.constraints.NotNull;

public class CertificateCsvImportInputBean {

    @NotNull(message = "required")
    private Charset charset;

    /**
     * Primitive, so when no value is bound it stays false and the first row is treated as data.
     */
    private boolean skipHeaderRow;

    /**
     * NotNull, unlike NotEmpty, lets an empty string through, so an empty CSV passes validation.
     */
    @NotNull(message = "required")
    private String csv;

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public boolean isSkipHeaderRow() {
        return skipHeaderRow;
    }

    public void setSkipHeaderRow(boolean skipHeaderRow) {
        this.skipHeaderRow = skipHeaderRow;
    }

    public String getCsv() {
        return csv;
    }

    public void setCsv(String csv) {
        this.csv = csv;
    }

}
