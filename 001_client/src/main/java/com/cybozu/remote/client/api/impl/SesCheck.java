/*
 * Binds the ses_check API name to the shared base class and defines "OK" as the response value for
 * a successful check.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * ses_check APIを実行します。
 *
 */
public class SesCheck extends AbstractCybozuAPI {
    /** 認証成功時のレスポンス値  */
    public static final String SUCCESS_AUTH = "OK";

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public SesCheck(APIServer server) {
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
        return "ses_check";
    }
}
