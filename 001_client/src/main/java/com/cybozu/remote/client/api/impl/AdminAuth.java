/*
 * Binds the admin_auth API name to the shared base class and reports pwd as a private parameter
 * name through getPrivateParameter.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;
import com.cybozu.remote.client.util.ListUtil;

import java.util.Collection;

/**
 * admin_authを利用して管理者認証を行います。
 */
public class AdminAuth extends AbstractCybozuAPI {
    /**
     * getPrivateParameter wraps this array with ListUtil.asList on each call.
     */
    public static final String [] PRIVATE_PARAMETERS = {"pwd"};

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public AdminAuth(APIServer server) {
        super(server);
    }

    /**
     * Adds no parameters of its own; only the base class setup runs.
     */
    @Override
    protected void initParams() {
        super.initParams();
    }

    @Override
    public String getApiId() {
        return "admin_auth";
    }

    @Override
    protected Collection<String> getPrivateParameter() {
        return ListUtil.asList(PRIVATE_PARAMETERS);
    }

}
