/*
 * Binds the login_type API name to the shared base class. It also defines string codes "1" to "3"
 * for three ways of choosing users, which this class itself never reads.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * login_type APIを実行します。
 *
 */
public class LoginType extends AbstractCybozuAPI {

    /** 利用可能なユーザーを選択から、すべてのユーザーを選択 */
    public static final String SELECT_BY_ALL_USER = "1";
    /** 利用可能なユーザーを選択からグループとユーザーを選択 */
    public static final String SELECT_BY_GROUPED_USER = "2";
    /** 利用可能なユーザーをログインIDから選択 */
    public static final String INPUT_LOGIN_ID = "3";

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public LoginType(APIServer server) {
        super(server);
    }


    /**
     * Only the base class setup runs; no parameters are added here.
     */
    @Override
    protected void initParams() {
        super.initParams();
    }

    /**
     * This is the only API-specific value the class supplies.
     */
    @Override
    public String getApiId() {
        return "login_type";
    }
}
