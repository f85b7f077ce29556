/*
 * Maps each accepted value of the certificate list's order parameter to the entity attribute used
 * for sorting. find scans the constants in declaration order and compares values exactly, so
 * "Name" or a null value returns null, and the caller must handle that case.
 */
package com.cybozu.remote.client.system.constant;

/**
 * 個人証明書一覧の並び順です.
 */
public enum CertificatesSortOrder {

    /**
     * The request value and the attribute name differ for four entries; for example,
     * order=createdAt sorts by createTimestamp.
     */
    CREATED_AT("createdAt", "createTimestamp"),
    NAME("name", "certificateName"),
    FRIENDLY_NAME("friendlyName", "friendlyName"),
    STATUS("isInvalid", "isInvalid"),
    EXPIRED_AT("expiredAt", "expireTimestamp"),
    LAST_ACCESS("lastAccess", "lastAccessTimestamp");

    /** リクエストパラメータ order の値 */
    private final String value;

    /** 並べ替えに使うCertificateEntityの属性名 */
    private final String field;

    CertificatesSortOrder(String value, String field) {
        this.value = value;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    /**
     * パラメータの値から並び順を取得します.
     *
     * @param value パラメータの値
     * @return 並び順. 該当しない場合はnull
     */
    public static CertificatesSortOrder find(String value) {
        for (CertificatesSortOrder order : values()) {
            if (order.value.equals(value)) {
                return order;
            }
        }
        return null;
    }
}
