/*
 * Builds the user lists an admin sees for a product or for the mobile product by combining locally
 * stored user rows with the remote API's user-list, user-info and group-list calls. Both search
 * methods follow the same path: a reserved group id chooses deleted users, all users or the
 * members of one remote group, an optional query then narrows those rows, and each row becomes a
 * ProductUserDto. updateByUserInfoList refreshes name, validity, deletion and group path on such
 * DTOs from one user-info call, caching group paths for the length of that call. Each API call
 * fetches an APIClient bean from the Spring context at the time of the call.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.GroupList;
import com.cybozu.remote.client.api.impl.UserInfoList;
import com.cybozu.remote.client.api.impl.UserList;
import com.cybozu.remote.client.db.entity.AbstractUserEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.entity.ProductUserEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.MobileUserLogic;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.system.constant.ReservedGroup;
import com.cybozu.remote.client.system.dto.DeviceDto;
import com.cybozu.remote.client.system.dto.ProductUserDto;
import com.cybozu.remote.client.system.dto.UserSearchConditionDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.ProductUserService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.client.system.tree.GroupTreeNode;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state in fields; the only fields are the injected logic beans, and the group
 * path cache is created anew inside each updateByUserInfoList call.
 */
@Service
public class ProductUserServiceImpl implements ProductUserService {

    @Autowired
    private ProductUserLogic productUserLogic;

    @Autowired
    private MobileProductLogic mobileProductLogic;

    @Autowired
    private MobileUserLogic mobileUserLogic;

    @Autowired
    private MobileDeviceUserLogic mobileDeviceUserLogic;

    /**
     * Every DTO is built with valid true and deleted false; in this class only
     * updateByUserInfoList changes those flags.
     */
    @Override
    public List<ProductUserDto> searchUserIds(BigDecimal productId, UserSearchConditionDto dto,
            AdminSession session) {

        List<ProductUserEntity> userEntities;
        String groupName = null;

        // Any result other than DELETED or ALL falls to the last branch, which treats the id as a
        // remote group id.
        ReservedGroup reservedGroup = ReservedGroup.find(dto.getGroupId());

        // Takes every product user, ordered by last access, and keeps only those the remote
        // user-info call no longer returns.
        if (reservedGroup == ReservedGroup.DELETED) {
            userEntities = findDeletedUsers(
                    productUserLogic.getListByProductIdOrderByLastAccess(productId, dto.isDesc()),
                    session.getAPIServer(productId));
        } else if (reservedGroup == ReservedGroup.ALL) {
            userEntities = productUserLogic.getListByProductIdOrderByLastAccess(productId, dto.isDesc());
        } else {
            // A null user list becomes an empty list, so the following lookup is given no ids.
            List<String> userIds = Optional.ofNullable(executeUserList(session.getAPIServer(productId), dto.getGroupId()))
                    .orElse(Collections.emptyList())
                    .stream()
                    .map(user -> user.get("userid"))
                    .collect(Collectors.toList());

            userEntities = productUserLogic.getListByProductIdAndUserIds(productId, userIds, dto.isDesc());
            // The name comes from the session's cached group tree; if the node is absent, each row
            // falls back to its own stored group name.
            GroupTreeNode groupNode = session.getGroupTreeCache(productId).get(dto.getGroupId());
            if (groupNode != null) {
                groupName = groupNode.getName();
            }
        }

        // The query runs only over the ids of rows already chosen above, so it narrows the group
        // choice instead of replacing it, and the order is taken again from dto.isDesc.
        if (!Strings.isNullOrEmpty(dto.getQuery())) {
            userEntities = productUserLogic.search(userEntities.stream()
                    .map(ProductUserEntity::getProductUserId)
                    .collect(Collectors.toList()), dto.getQuery(), dto.isDesc());
        }

        List<ProductUserDto> users = Lists.newArrayList();
        for (ProductUserEntity entity : userEntities) {
            ProductUserDto productUserDto = new ProductUserDto();
            productUserDto.setId(entity.getUserId());
            productUserDto.setName(entity.getUserName());
            // groupName is set only in the remote group branch, so the deleted and all cases
            // always show the stored group name.
            productUserDto.setGroupName(groupName != null ? groupName : entity.getGroupName());
            productUserDto.setValid(true);
            productUserDto.setDeleted(false);
            // A user with no recorded login keeps lastAccess unset.
            if (entity.getLastLoginTimestamp() != null) {
                productUserDto.setLastAccess(entity.getLastLoginTimestamp().toLocalDateTime());
            }
            users.add(productUserDto);
        }

        return users;
    }

    /**
     * Mirrors searchUserIds for the single mobile product, ordering by devices instead of last
     * access and attaching each user's devices.
     */
    @Override
    public List<ProductUserDto> searchMobileUserIds(UserSearchConditionDto dto, AdminSession session) {

        MobileProductEntity mobileProductEntity = mobileProductLogic.getMobileProduct();
        // Without a mobile product record the method fails before any API call.
        if (mobileProductEntity == null) {
            throw new NotFoundException();
        }

        List<MobileUserEntity> userEntities;
        String groupName = null;

        ReservedGroup reservedGroup = ReservedGroup.find(dto.getGroupId());

        if (reservedGroup == ReservedGroup.DELETED) {
            userEntities = findDeletedUsers(
                    mobileUserLogic.getListByProductIdOrderByDevices(mobileProductEntity.getMobileProductId(), dto.isDesc()),
                    session.getMobileProduct().getAPIServer());
        } else if (reservedGroup == ReservedGroup.ALL) {
            userEntities = mobileUserLogic.getListByProductIdOrderByDevices(mobileProductEntity.getMobileProductId(),
                    dto.isDesc());
        } else {
            List<String> userIds
                    = Optional.ofNullable(executeUserList(session.getMobileProduct().getAPIServer(), dto.getGroupId()))
                            .orElse(Collections.emptyList())
                            .stream()
                            .map(user -> user.get("userid"))
                            .collect(Collectors.toList());

            userEntities = mobileUserLogic.getByProductIdAndUserIds(
                    mobileProductEntity.getMobileProductId(), userIds, dto.isDesc());

            GroupTreeNode groupNode = session.getMobileProduct().getGroupTreeCache().get(dto.getGroupId());
            if (groupNode != null) {
                groupName = groupNode.getName();
            }
        }

        if (!Strings.isNullOrEmpty(dto.getQuery())) {
            userEntities = mobileUserLogic.search(userEntities.stream()
                    .map(MobileUserEntity::getMobileUserId)
                    .collect(Collectors.toList()), dto.getQuery(), dto.isDesc());
        }

        List<ProductUserDto> users = Lists.newArrayList();
        for (MobileUserEntity entity : userEntities) {
            ProductUserDto productUserDto = new ProductUserDto();
            productUserDto.setId(entity.getUserId());
            productUserDto.setName(entity.getUserName());
            productUserDto.setGroupName(groupName != null ? groupName : entity.getGroupName());
            productUserDto.setValid(true);
            productUserDto.setDeleted(false);
            // Runs one device lookup per user; the tel field is filled from the device's GUID.
            productUserDto.setDevices(mobileDeviceUserLogic.getByMobileUserId(entity.getMobileUserId()).stream()
                    .map(mobileDeviceUserEntity -> {
                        DeviceDto deviceDto = new DeviceDto();
                        deviceDto.setDeviceId(mobileDeviceUserEntity.getMobileDeviceEntity().getMobileDeviceId());
                        deviceDto.setTel(mobileDeviceUserEntity.getMobileDeviceEntity().getGuid());
                        deviceDto.setModelName(mobileDeviceUserEntity.getMobileDeviceEntity().getModelName());
                        return deviceDto;
                    }).collect(Collectors.toList()));

            users.add(productUserDto);
        }

        return users;
    }

    /**
     * Changes the given DTOs in place with a single user-info call covering every id, so no new
     * list is returned.
     */
    @Override
    public void updateByUserInfoList(List<ProductUserDto> users, ProductSession session) {
        APIServer server = session.getAPIServer();
        List<Map<String, String>> userInfoListResponse = executeUserInfoList(server,
                users.stream().map(ProductUserDto::getId).collect(Collectors.toList()));

        // A null response, from an API-not-found error, leaves every DTO unchanged; an empty users
        // list gives an empty response and the loop does nothing.
        if (userInfoListResponse != null) {
            Map<String, String> groupHierarchyCache = new HashMap<>();
            for (ProductUserDto user : users) {
                Map<String, String> userInfo = findUserInfo(user.getId(), userInfoListResponse);

                // A user missing from the response is marked deleted and keeps its other fields as
                // they were.
                if (userInfo == null) {
                    user.setDeleted(true);
                    continue;
                }

                // A blank remote name does not overwrite the name already on the DTO.
                if (!Strings.isNullOrEmpty(userInfo.get("username"))) {
                    user.setName(userInfo.get("username"));
                }
                // Only a state of "2" marks the user invalid; any other value, including a missing
                // one, counts as valid.
                user.setValid(!"2".equals(userInfo.get("state")));
                // The cache lives for the whole loop, so users sharing a group cost one group-list
                // call instead of one each.
                String groupHierarchy = getGroupHierarchy(userInfo.get("groupid"), server, groupHierarchyCache);
                user.setGroupName(groupHierarchy);
            }
        }
    }

    /**
     * Keeps the entities whose user id is not in the user-info response, compared
     * case-insensitively: with stored ids "Alice" and "bob" and a response holding only "alice",
     * just "bob" is returned. A null response gives an empty list, so the deleted view is empty
     * when the API is not found.
     */
    private <E extends AbstractUserEntity> List<E> findDeletedUsers(List<E> userEntities, APIServer apiServer) {
        List<Map<String, String>> userInfoListResponse = executeUserInfoList(apiServer,
                userEntities.stream().map(AbstractUserEntity::getUserId).collect(Collectors.toList()));

        if (userInfoListResponse == null) {
            return Collections.emptyList();
        }

        // Blank ids in the response are dropped and the rest lowercased, so the containment test
        // below matches regardless of case.
        List<String> foundUserIds = userInfoListResponse.stream()
                .map(u -> u.get("userid"))
                .filter(userId -> !Strings.isNullOrEmpty(userId))
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        return userEntities.stream()
                .filter(u -> !foundUserIds.contains(u.getUserId().toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * An empty or null id list returns an empty list without calling the API; an API-not-found
     * error returns null, which callers treat differently from empty, and any other API error is
     * rethrown.
     */
    private List<Map<String, String>> executeUserInfoList(APIServer apiServer, List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        CybozuAPI userInfoList = new UserInfoList(apiServer);
        userInfoList.putParameter("userids", UserInfoList.toExecutableParameter(userIds));
        APIClient apiClient = SpringUtil.getBean(APIClient.class);
        try {
            return (List<Map<String, String>>) apiClient.execute(userInfoList).get("user_list");
        } catch (APIException e) {
            if (e.isAPINotFoundError()) {
                return null;
            }
            throw e;
        }
    }

    /**
     * A blank group id or an unknown group both return an empty list, so the group branch of a
     * search then yields no rows rather than an error.
     */
    private List<Map<String, String>> executeUserList(APIServer apiServer, String groupId) {
        if (Strings.isNullOrEmpty(groupId)) {
            return Collections.emptyList();
        }

        CybozuAPI userList = new UserList(apiServer);
        userList.putParameter("gid", groupId);

        try {
            return (List<Map<String, String>>) SpringUtil.getBean(APIClient.class).execute(userList).get("user_list");
        } catch (APIException e) {
            if (e.isGroupNotFoundError()) {
                return Collections.emptyList();
            }
            throw e;
        }
    }

    /**
     * Unlike executeUserList, a blank or unknown group id throws NotFoundException, which
     * propagates out of updateByUserInfoList.
     */
    private Map<String, Object> executeGroupList(String groupId, APIServer server) {
        if (Strings.isNullOrEmpty(groupId)) {
            throw new NotFoundException();
        }

        CybozuAPI groupList = new GroupList(server);
        groupList.putParameter("gid", groupId);

        try {
            return SpringUtil.getBean(APIClient.class).execute(groupList);
        } catch (APIException e) {
            if (e.isGroupNotFoundError()) {
                throw new NotFoundException();
            }
            throw e;
        }
    }

    /**
     * Returns the first entry whose id matches case-insensitively, or null; the scan is linear, so
     * the update loop grows with users times response size.
     */
    private Map<String, String> findUserInfo(String userId, List<Map<String, String>> userInfoResponse) {
        for (Map<String, String> userInfo : userInfoResponse) {
            if (userId.equalsIgnoreCase(userInfo.get("userid"))) {
                return userInfo;
            }
        }
        return null;
    }

    /**
     * Builds the path as the response's ancestor names in order followed by the group's own name,
     * joined by " > ": ancestors "Sales" and "East" with own name "Tokyo" give "Sales > East >
     * Tokyo". A blank group id returns "" without calling the API or touching the cache.
     */
    private String getGroupHierarchy(String groupId, APIServer server, Map<String, String> groupHierarchyCache) {
        if (Strings.isNullOrEmpty(groupId)) {
            return "";
        }
        if (!groupHierarchyCache.containsKey(groupId)) {
            List<String> hierarchyNameList = new ArrayList<>();
            Map<String, Object> result = executeGroupList(groupId, server);
            List<Map<String, String>> hierarchyList = (List<Map<String, String>>) result.get("hierarchy");
            // A missing or empty hierarchy list leaves only the group's own name, so a top-level
            // group's path is just its name.
            if (!ListUtil.isNullOrEmpty(hierarchyList)) {
                for (Map<String, String> hierarchy : hierarchyList) {
                    hierarchyNameList.add(hierarchy.get("h_groupname"));
                }
            }
            hierarchyNameList.add((String) result.get("c_groupname"));
            groupHierarchyCache.put(groupId, Joiner.on(" > ").join(hierarchyNameList));
        }
        return Strings.nullToEmpty(groupHierarchyCache.get(groupId));
    }
}
