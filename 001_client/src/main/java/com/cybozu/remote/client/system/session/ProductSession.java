/*
 * Holds one admin's state for one product: the API server, the product's name and version, the
 * admin login type the product reported, which login steps are done, response cookies, and caches
 * of users, group tree nodes and the selected group. getRequiredLoginTypes combines the steps
 * required by the login type with the recorded statuses to tell callers which logins are still
 * outstanding, and setLoginSession marks a step as done.
 */
package com.cybozu.remote.client.system.session;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductLoginType;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.tree.GroupTreeNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProductSession implements Serializable {
    private static final long serialVersionUID = -2416739342411022609L;

    /**
     * Fixed at construction from the product's logintype string; it decides which login steps
     * getRequiredLoginTypes can return.
     */
    private AdminLoginType adminLoginType;
    private APIServer server;
    private String productName;
    private String productVersion;
    private String accessPoint;
    /**
     * Stays null until setIsSearchable is called.
     */
    private Boolean isSearchable;

    /**
     * adminログイン状態の保存
     */
    private Map<ProductLoginType, Boolean> loginStatuses = Maps.newHashMap(ImmutableMap.of(
        ProductLoginType.ADMIN_PASSWORD, false,
        ProductLoginType.USER_LOGIN, false
    ));

    /**
     * レスポンスのCookieを保存
     */
    private Set<Cookie> responseCookies = new HashSet<>();

    /**
     * ユーザ情報を id ごとにメモリ上に保存する
     */
    private Map<String, GroupUserDto> userCache = new HashMap<>();

    /**
     * グループ一覧を保持する
     */
    private Map<String, GroupTreeNode> groupTreeCache = Maps.newHashMap();

    /**
     * 現在選択しているグループの groupId を保持する
     */
    private String selectedGroupId = null;


    public ProductSession(APIServer server, String productName, String productVersion, String adminLoginType, String accessPoint) {
        this.server = server;
        // Fails at once with ControllerException when the string matches no known type, including
        // when it is null.
        this.adminLoginType = AdminLoginType.find(adminLoginType);
        this.productName = productName;
        this.productVersion = productVersion;
        this.accessPoint = accessPoint;
    }

    /**
     * A later user with the same id replaces the earlier entry.
     */
    public void addUser(GroupUserDto groupUserDto) {
        userCache.put(groupUserDto.getId(), groupUserDto);
    }

    public GroupUserDto getUser(String id) {
        return userCache.get(id);
    }

    public Boolean isSearchable() {
        return isSearchable;
    }

    public void setIsSearchable(boolean isSearchable) {
        this.isSearchable = isSearchable;
    }

    /**
     * Returns the live set, so callers add or read cookies on it directly.
     */
    public Set<Cookie> getResponseCookie() {
        return responseCookies;
    }

    /**
     * Statuses only go from false to true here; nothing in this class resets them.
     */
    public void setLoginSession(ProductLoginType productLoginType) {
        loginStatuses.put(productLoginType, true);
    }

    /**
     * 現在未ログインのログインタイプを返す
     *
     * @return 未ログインのログインタイプのリスト
     */
    public List<ProductLoginType> getRequiredLoginTypes() {
        // Example: for ADMIN_USER_AND_PASSWORD after setLoginSession(USER_LOGIN), USER_LOGIN is
        // true and is filtered out, leaving [ADMIN_PASSWORD]; NONE always yields an empty list.
        return adminLoginType.getProductLoginTypes()
                .stream()
                .filter(productLoginType -> {
                    // A type with no entry in loginStatuses gets null and is dropped rather than
                    // reported as required.
                    Boolean loginStatus = loginStatuses.get(productLoginType);
                    return loginStatus != null && !loginStatus;
                })
                .collect(Collectors.toList());
    }

    public APIServer getAPIServer() {
        return server;
    }

    /**
     * Returns the live map, so changes made by callers stay in the session.
     */
    public Map<String, GroupTreeNode> getGroupTreeCache() {
        return groupTreeCache;
    }

    /**
     * Nodes are keyed by group id; adding a node with an existing id replaces the old one.
     */
    public void addGroupTreeCache(GroupTreeNode node) {
        groupTreeCache.put(node.getGroupId(), node);
    }

    public String getSelectedGroupId() {
        return selectedGroupId;
    }

    public void setSelectedGroupId(String groupId) {
        selectedGroupId = groupId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    /**
     * Maps the product-reported login type ids 1 to 4 to the login steps each one requires, in the
     * listed order.
     */
    enum AdminLoginType {

        NONE("1", Collections.emptyList()),

        ADMIN_USER("2", ImmutableList.of(ProductLoginType.USER_LOGIN)),

        ADMIN_PASSWORD("3", ImmutableList.of(ProductLoginType.ADMIN_PASSWORD)),

        ADMIN_USER_AND_PASSWORD("4", ImmutableList.of(ProductLoginType.USER_LOGIN, ProductLoginType.ADMIN_PASSWORD));

        private String id;
        private List<ProductLoginType> productLoginTypes;

        AdminLoginType(String id, List<ProductLoginType> productLoginTypes) {
            this.id = id;
            this.productLoginTypes = productLoginTypes;
        }

        /**
         * Matching ignores case; an unmatched or null id throws ControllerException with
         * SYSTEM_ERROR instead of returning null.
         */
        public static AdminLoginType find(String id) {
            for (AdminLoginType adminLoginType : AdminLoginType.values()) {
                if (adminLoginType.id.equalsIgnoreCase(id)) {
                    return adminLoginType;
                }
            }
            throw new ControllerException(ErrorCode.SYSTEM_ERROR);
        }

        public List<ProductLoginType> getProductLoginTypes() {
            return productLoginTypes;
        }
    }

}
