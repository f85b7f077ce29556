/*
 * Output wrapping a list of GroupUserOutputBean entries; the list reference is stored and returned
 * as given, not copied.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

public class GroupUsersOutputBean {

    private List<GroupUserOutputBean> users;

    public List<GroupUserOutputBean> getUsers() {
        return users;
    }

    public void setUsers(List<GroupUserOutputBean> users) {
        this.users = users;
    }

}
