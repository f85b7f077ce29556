/*
 * Carries a validation error code, plus a field name that the catching side fills in before the
 * error is reported.
 */
package com.cybozu.remote.client.system.exception;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;

/**
 * 入力値の検証に失敗した場合の例外です. ステータスコード400と項目ごとのエラーコードを返します.<br>
 * 項目名はキャッチした側で{@link #setField(String)}により設定します.
 */
public class ValidateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ValidationErrorCode code;

    /**
     * Mutable and unset at construction, so getField() returns null until the catching code calls
     * setField.
     */
    private String field;

    public ValidateException(ValidationErrorCode code) {
        super(code.toString());
        this.code = code;
    }

    public ValidationErrorCode getCode() {
        return code;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
