/*
 * Output describing login for a product: its name, the allowed ProductLoginType values, and
 * optional user and group lists. Under Jackson, NON_NULL omits users or groups when null.
 * loginTypes and productName carry no such annotation, so under default inclusion they are written
 * even when null.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ProductLoginType;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class ProductLoginTypeOutputBean {

    private List<ProductLoginType> loginTypes;

    private String productName;

    /**
     * An empty list is not null, so it is still written, as an empty array.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<UserOutputBean> users;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<GroupOutputBean> groups;

    public List<ProductLoginType> getLoginTypes() {
        return loginTypes;
    }

    public void setLoginTypes(List<ProductLoginType> loginTypes) {
        this.loginTypes = loginTypes;
    }

    public List<UserOutputBean> getUsers() {
        return users;
    }

    public void setUsers(List<UserOutputBean> users) {
        this.users = users;
    }

    public List<GroupOutputBean> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupOutputBean> groups) {
        this.groups = groups;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

}
