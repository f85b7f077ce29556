/*
 * Binds the user_search API name to the shared base class, adding no parameters or behaviour of
 * its own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * user_searchを利用してユーザを検索し、その結果を取得します。
 *
 */
public class UserSearch extends AbstractCybozuAPI {
    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public UserSearch(APIServer server) {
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
        return "user_search";
    }

}
