/*
 * Binds the group_list API name to the shared base class, adding no parameters or behaviour of its
 * own.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

/**
 * group_listを利用してグループ情報の一覧を取得します。
 *
 */
public class GroupList extends AbstractCybozuAPI {
    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public GroupList(APIServer server) {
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
        return "group_list";
    }

}
