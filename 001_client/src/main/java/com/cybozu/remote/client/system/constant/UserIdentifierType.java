package com.cybozu.remote.client.system.constant;

/**
 * ユーザCSVでユーザを識別する値の種類です.
 */
public enum UserIdentifierType {
    /** ユーザID */
    USER_ID,
    /** ログイン名 */
    LOGIN_ID
}
