package com.cybozu.remote.client.system.constant;

/**
 * 製品の管理に必要なログインの種類です.
 */
public enum ProductLoginType {
    /** 管理者パスワードでのログイン */
    ADMIN_PASSWORD,
    /** 管理者ユーザでのログイン */
    USER_LOGIN
}
