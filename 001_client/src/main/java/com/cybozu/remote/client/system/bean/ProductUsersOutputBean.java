/*
 * Holds one page of product users, with the pagination data in meta, as a single object for the
 * JSON response.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

public class ProductUsersOutputBean {

    private PaginationOutputBean meta;
    private List<ProductUserOutputBean> users;

    public PaginationOutputBean getMeta() {
        return meta;
    }

    public void setMeta(PaginationOutputBean meta) {
        this.meta = meta;
    }

    public List<ProductUserOutputBean> getUsers() {
        return users;
    }

    public void setUsers(List<ProductUserOutputBean> users) {
        this.users = users;
    }
}
