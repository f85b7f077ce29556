/*
 * Keeps a per-session cache of the group hierarchy, fetched from the remote product's GroupList
 * API, and renders it as a nested DTO tree. Nodes are stored by group id in the session's group
 * tree cache. fetchNode loads a group, makes sure its direct parent is cached first, then updates
 * the node and creates or refreshes an entry for each child. open and close toggle a node's
 * expanded flag, select stores the chosen id, and getTree converts the cache from a starting
 * group. A not-found answer evicts the group and its cached descendants before the exception
 * propagates.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.GroupList;
import com.cybozu.remote.client.system.constant.ReservedGroup;
import com.cybozu.remote.client.system.dto.GroupTreeDto;
import com.cybozu.remote.client.system.dto.GroupTreeNodeDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.GroupTreeService;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.client.system.tree.GroupTreeNode;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GroupTreeServiceImpl implements GroupTreeService {

    @Override
    public GroupTreeDto getTree(ProductSession productSession) {
        return getTree(ReservedGroup.ROOT.getValue(), productSession);
    }

    /**
     * On an empty cache the group is opened first; that fetch stores at least this group, so the
     * nested getTree call finds a non-empty cache and does not recurse again. The map is re-read
     * from the session afterwards. The selection defaults to the ALL reserved group when none is
     * set.
     */
    private GroupTreeDto getTree(String groupId, ProductSession productSession) {
        Map<String, GroupTreeNode> cache = productSession.getGroupTreeCache();
        if (cache.isEmpty()) {
            open(groupId, productSession);
            cache = productSession.getGroupTreeCache();
        }
        GroupTreeDto groupTreeDto = new GroupTreeDto();
        groupTreeDto.setSelected(Optional.ofNullable(productSession.getSelectedGroupId()).orElse(ReservedGroup.ALL.getValue()));
        groupTreeDto.setTree(convertToTree(cache, groupId));
        return groupTreeDto;
    }

    @Override
    public GroupTreeDto open(String groupId, ProductSession productSession) {
        // Always refetches from the server, even when the group is cached, so its name, count and
        // children are refreshed. The returned tree is rooted at the opened group, not at the
        // root.
        fetchNode(groupId, productSession.getGroupTreeCache(), productSession.getAPIServer()).setExpanded(true);
        return getTree(groupId, productSession);
    }

    @Override
    public void close(String groupId, ProductSession productSession) {
        // Only the flag changes; the children stay cached. The node is fetched only if it is not
        // yet cached.
        getNode(groupId, productSession).setExpanded(false);
    }

    @Override
    public void select(String groupId, ProductSession productSession) {
        // Reserved ids are stored without any API call. Other ids are resolved through getNode,
        // which can throw NotFoundException and leave the previous selection in place.
        ReservedGroup reservedGroup = ReservedGroup.find(groupId);
        if (reservedGroup != null) {
            productSession.setSelectedGroupId(reservedGroup.getValue());
            return;
        }
        productSession.setSelectedGroupId(getNode(groupId, productSession).getGroupId());
    }

    private GroupTreeNode getNode(String groupId, ProductSession productSession) {
        Map<String, GroupTreeNode> cache = productSession.getGroupTreeCache();
        if (cache.containsKey(groupId)) {
            return cache.get(groupId);
        }
        return fetchNode(groupId, cache, productSession.getAPIServer());
    }

    private GroupTreeNode fetchNode(String groupId, Map<String, GroupTreeNode> cache, APIServer server) {
        Map<String, Object> parsedResponse;
        try {
            parsedResponse = executeGroupList(groupId, server);
        } catch (NotFoundException e) {
            remove(groupId, cache);
            throw e;
        }

        // Ancestors are sorted numerically by h_level and the last one is taken as the direct
        // parent. For levels 1, 2 and 3, the id at level 3 is used. It is fetched first when
        // missing, which recursively pulls in uncached ancestors.
        List<Map<String, String>> parents = (List<Map<String, String>>) parsedResponse.get("hierarchy");
        if (!ListUtil.isNullOrEmpty(parents)) {
            parents.sort(Comparator.comparingInt(parent -> Integer.parseInt(parent.get("h_level"))));
            String parentId = Iterables.getLast(parents).get("h_groupid");
            if (!cache.containsKey(parentId)) {
                fetchNode(parentId, cache, server);
            }
        }

        // An existing node object is reused, so its expanded flag survives a refetch. The count
        // strings are parsed, and a non-numeric value throws NumberFormatException.
        GroupTreeNode node = cache.getOrDefault(groupId, new GroupTreeNode());
        node.setGroupId(groupId);
        node.setName((String) parsedResponse.get("c_groupname"));
        node.setCount(Integer.parseInt((String) parsedResponse.get("count")));
        List<Map<String, String>> childrenList = (List<Map<String, String>>) parsedResponse.get("group_list");
        if (!ListUtil.isNullOrEmpty(childrenList)) {
            // Children are sorted numerically by "order", and the node's child list keeps that
            // order. Each child's count comes from "children" and defaults to 0 when that key is
            // absent.
            childrenList.sort(Comparator.comparingInt(child -> Integer.parseInt(child.get("order"))));
            childrenList.forEach(child -> {
                String childId = child.get("groupid");
                GroupTreeNode childNode = cache.getOrDefault(childId, new GroupTreeNode());
                childNode.setGroupId(childId);
                childNode.setName(child.get("groupname"));
                childNode.setCount(Integer.parseInt(Optional.ofNullable(child.get("children")).orElse("0")));
                cache.put(childId, childNode);
            });
            node.setChildren(childrenList.stream().map(child -> child.get("groupid")).collect(Collectors.toList()));
        } else {
            // A childless group gets null children, which convertToTree treats the same as empty.
            node.setChildren(null);
        }
        cache.put(groupId, node);
        return node;
    }

    private Map<String, Object> executeGroupList(String groupId, APIServer server) {
        // A null or empty id is treated as not found without calling the API. Only a
        // group-not-found APIException becomes NotFoundException; other API errors propagate
        // unchanged.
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
     * Removes the node, then recurses into each of its child ids. Ids that are already absent
     * return at once through the null check.
     */
    private void remove(String groupId, Map<String, GroupTreeNode> cache) {
        GroupTreeNode node = cache.remove(groupId);
        if (node == null || ListUtil.isNullOrEmpty(node.getChildren())) {
            return;
        }
        node.getChildren().forEach(childId -> remove(childId, cache));
    }

    /**
     * Recurses through every cached descendant regardless of the expanded flag, which is only
     * copied onto the DTO. Child ids missing from the cache, such as evicted ones, are dropped,
     * and an uncached starting id yields null.
     */
    private GroupTreeNodeDto convertToTree(Map<String, GroupTreeNode> treeMap, String groupId) {
        if (!treeMap.containsKey(groupId)) {
            return null;
        }
        GroupTreeNode node = treeMap.get(groupId);
        GroupTreeNodeDto dto = new GroupTreeNodeDto();
        dto.setGroupId(node.getGroupId());
        dto.setName(node.getName());
        dto.setCount(node.getCount());
        dto.setExpanded(node.isExpanded());
        if (!ListUtil.isNullOrEmpty(node.getChildren())) {
            dto.setChildren(node.getChildren().stream().map(childId -> convertToTree(treeMap, childId)).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        return dto;
    }
}
