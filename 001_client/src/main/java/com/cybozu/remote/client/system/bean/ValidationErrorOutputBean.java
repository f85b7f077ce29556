/*
 * Carries validation errors as a string-keyed map named fields, with values of any type.
 */
package com.cybozu.remote.client.system.bean;

import java.util.Map;

/**
 * 入力検証エラー
 */
public class ValidationErrorOutputBean {

    private Map<String, Object> fields;

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
