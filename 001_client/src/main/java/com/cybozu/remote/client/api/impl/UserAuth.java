/*
 * Binds the user_auth API name to the shared base class. It defines "OK" as the success response
 * value and reports pwd as a private parameter name through getPrivateParameter.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;
import com.cybozu.remote.client.util.ListUtil;

import java.util.Collection;

/**
 * user_authを利用してユーザ認証を行います。
 *
 */
public class UserAuth extends AbstractCybozuAPI {
    /** 認証成功時のレスポンス値  */
    public static final String SUCCESS_AUTH = "OK";

    /**
     * getPrivateParameter wraps this array with ListUtil.asList on each call.
     */
    public static final String [] PRIVATE_PARAMETERS = {"pwd"};

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public UserAuth(APIServer server) {
        super(server);
    }

    /**
     * Only the base class setup runs; no parameters are added here.
     */
    @Override
    protected void initParams() {
        super.initParams();
    }

    @Override
    public String getApiId() {
        return "user_auth";
    }

    @Override
    protected Collection<String> getPrivateParameter() {
        return ListUtil.asList(PRIVATE_PARAMETERS);
    }
}
