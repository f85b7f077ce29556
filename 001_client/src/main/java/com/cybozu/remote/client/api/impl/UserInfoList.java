/*
 * Wraps the user_info_list API call for fetching several users at once. It relies on the base API
 * class for server handling and parameters, and adds only its API id and a helper that joins user
 * IDs into the userids value.
 */
package com.cybozu.remote.client.api.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.AbstractCybozuAPI;

import java.util.List;

/**
 * user_info_listを利用して複数ユーザーのユーザー情報を取得します。
 *
 */
public class UserInfoList extends AbstractCybozuAPI {

    /**
     * コンストラクタ
     *
     * @param server APIサーバ
     */
    public UserInfoList(APIServer server) {
        super(server);
    }

    @Override
    protected void initParams() {
        // Adds no parameters of its own and keeps the base class setup unchanged.
        super.initParams();
    }

    @Override
    public String getApiId() {
        return "user_info_list";
    }

    /**
     * ユーザIDのリストをAPIパラメータ(userids)の形式(カンマ区切り)に変換します。
     *
     * @param userIds ユーザIDのリスト
     * @return パラメータ値
     */
    public static String toExecutableParameter(List<String> userIds) {
        // Joins the IDs in list order, so ["u1", "u2"] becomes "u1,u2" and an empty list gives "".
        return String.join(",", userIds);
    }
}
