/*
 * Fetches users of a product through its API server, either by a free-text search or by group id,
 * and turns each returned row map into a GroupUserDto. Every user returned by the public lookups
 * is also registered on the product session via addUser. The APIClient bean is fetched from the
 * Spring context on each call. isSearchable probes the search API once per product and caches the
 * answer in the AdminSession.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.GroupList;
import com.cybozu.remote.client.api.impl.UserList;
import com.cybozu.remote.client.api.impl.UserSearch;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.service.GroupUserService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GroupUserServiceImpl implements GroupUserService {

    @Override
    public List<GroupUserDto> search(String condition, ProductSession productSession) {
        List<GroupUserDto> dtos = searchImpl(productSession.getAPIServer(), condition);
        // Each returned DTO is registered on the session before returning; an empty result
        // registers nothing.
        dtos.forEach(productSession::addUser);
        return dtos;
    }

    private List<GroupUserDto> searchImpl(APIServer apiServer, String condition) {
        CybozuAPI searchUser = new UserSearch(apiServer);
        searchUser.putParameter("condition", condition);
        // The response's "user_list" entry is cast without checking; a missing key or empty list
        // yields an immutable empty list.
        List<Map<String, String>> users = (List<Map<String, String>>) SpringUtil.getBean(APIClient.class).execute(searchUser).get("user_list");
        if (ListUtil.isNullOrEmpty(users)) {
            return Collections.emptyList();
        }
        return users.stream().map(this::convert).collect(Collectors.toList());
    }

    @Override
    public boolean isSearchable(BigDecimal productId, AdminSession session) {
        // A null cache entry means the product has not been probed yet; true or false are earlier
        // probe results.
        Boolean cache = session.isSearchable(productId);
        if (cache != null) {
            return cache;
        }
        // Probe the search API; an API-not-found error means the product does not support it
        try {
            // The probe's result list is discarded, but any users it finds are still added to that
            // product session through search.
            search("search", session.getProduct(productId));
            session.setSearchableCache(productId, true);
            return true;
        } catch (APIException e) {
            if (e.isAPINotFoundError()) {
                session.setSearchableCache(productId, false);
                return false;
            }
            // Other API errors propagate without caching anything, so the next call probes again.
            throw e;
        }
    }

    @Override
    public List<GroupUserDto> getUsersByGroupId(String groupId, ProductSession productSession) {
        // A null or empty group id returns an immutable empty list without calling the API.
        if (Strings.isNullOrEmpty(groupId)) {
            return Collections.emptyList();
        }
        List<GroupUserDto> dtos = getUsersImpl(productSession.getAPIServer(), groupId);
        dtos.forEach(productSession::addUser);
        return dtos;
    }

    private List<GroupUserDto> getUsersImpl(APIServer apiServer, String groupId) {
        CybozuAPI userList = new UserList(apiServer);
        userList.putParameter("gid", groupId);
        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        List<Map<String, String>> users = (List<Map<String, String>>) apiClient.execute(userList).get("user_list");
        if (ListUtil.isNullOrEmpty(users)) {
            return Collections.emptyList();
        }
        // The group lookup only runs when the group has users, so an empty group costs a single
        // API call.
        CybozuAPI groupList = new GroupList(apiServer);
        groupList.putParameter("gid", groupId);
        // A missing "c_groupname" becomes an empty string, and every DTO in the result gets this
        // same group name.
        String groupName = Strings.nullToEmpty((String) apiClient.execute(groupList).get("c_groupname"));
        return users.stream().map(user -> convert(user, groupName)).collect(Collectors.toList());
    }

    private GroupUserDto convert(Map<String, String> user) {
        GroupUserDto dto = new GroupUserDto();
        dto.setId(user.get("userid"));
        dto.setName(user.get("username"));
        dto.setGroupName(user.get("groupname"));
        // A user is valid only when "state" is exactly "1"; null or any other value gives false.
        dto.setValid("1".equals(user.get("state")));
        return dto;
    }

    /**
     * Differs from the single-argument convert only in taking the group name from the caller
     * instead of the row's "groupname" entry.
     */
    private GroupUserDto convert(Map<String, String> user, String groupName) {
        GroupUserDto dto = new GroupUserDto();
        dto.setId(user.get("userid"));
        dto.setName(user.get("username"));
        dto.setGroupName(groupName);
        dto.setValid("1".equals(user.get("state")));
        return dto;
    }

}
