/*
 * Gives each validation error code one lowercase text form, used three ways: toString returns it,
 * Jackson serializes it through getValue, and find maps a constraint message back to the constant.
 */
package com.cybozu.remote.client.system.constant;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 入力値検証のエラーコードです.<br>
 * {@link #toString()}の値(小文字)を制約のメッセージに使い, {@link #find(String)}で元の定数に戻します.
 */
public enum ValidationErrorCode {

    REQUIRED("required"),
    INVALID("invalid"),
    LENGTH_OVER_1000("length_over_1000"),
    NOT_AGREE("not_agree"),
    PASSWORD_MISMATCH("password_mismatch"),
    INVALID_ARCHIVE("invalid_archive"),
    INVALID_DURATION("invalid_duration"),
    LOGO_URL_NOT_FOUND("logo_url_not_found"),
    UNSUPPORTED_IMAGE_EXTENSION("unsupported_image_extension");

    private final String value;

    ValidationErrorCode(String value) {
        this.value = value;
    }

    /**
     * With JsonValue on this getter, Jackson writes a constant as its lowercase value, so REQUIRED
     * is written as "required".
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * 制約のメッセージからエラーコードを取得します.
     *
     * @param message 制約のメッセージ
     * @return エラーコード. 該当しない場合(Bean Validation標準のメッセージなど)は{@link #INVALID}
     */
    public static ValidationErrorCode find(String message) {
        for (ValidationErrorCode code : values()) {
            if (code.value.equals(message)) {
                return code;
            }
        }
        // A message that matches no value, including null, falls back to INVALID rather than null,
        // so find never returns null.
        return INVALID;
    }
}
