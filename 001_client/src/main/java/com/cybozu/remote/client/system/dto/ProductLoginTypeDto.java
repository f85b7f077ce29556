/*
 * Holds a product's name and version with the login types it offers and the users and groups
 * available to choose from.
 */
package com.cybozu.remote.client.system.dto;

import com.cybozu.remote.client.system.constant.ProductLoginType;

import java.util.List;

/**
 * 製品のログインタイプと選択肢
 */
public class ProductLoginTypeDto {
    private String productName;
    private String productVersion;
    /**
     * ProductLoginType comes from the system constant package; the list keeps its entries in the
     * order supplied.
     */
    private List<ProductLoginType> productLoginTypes;
    /**
     * users and groups are separate lists, each stored by reference and null until set.
     */
    private List<UserDto> users;
    private List<GroupDto> groups;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public List<ProductLoginType> getProductLoginTypes() {
        return productLoginTypes;
    }

    public void setProductLoginTypes(List<ProductLoginType> productLoginTypes) {
        this.productLoginTypes = productLoginTypes;
    }

    public List<UserDto> getUsers() {
        return users;
    }

    public void setUsers(List<UserDto> users) {
        this.users = users;
    }

    public List<GroupDto> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupDto> groups) {
        this.groups = groups;
    }
}
