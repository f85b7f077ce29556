/*
 * Drives the group tree for the mobile product: fetch the tree, open or close a group, and select
 * one. Each call looks up the AdminSession bean through SpringUtil at request time and passes its
 * mobile ProductSession to GroupTreeService, which does the work against that session. getTree
 * returns the selected group plus the whole converted tree. open returns only the direct children
 * of the opened node.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.GroupTreeNodeOutputBean;
import com.cybozu.remote.client.system.bean.GroupTreeOutputBean;
import com.cybozu.remote.client.system.controller.annotation.MobileProductLoginRequired;
import com.cybozu.remote.client.system.dto.GroupTreeDto;
import com.cybozu.remote.client.system.dto.GroupTreeNodeDto;
import com.cybozu.remote.client.system.service.GroupTreeService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.common.util.SpringUtil;

import jakarta.transaction.Transactional;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mobile/product/groups")
@MobileProductLoginRequired
@Transactional
public class MobileGroupTreeController {

    @Autowired
    private GroupTreeService groupTreeService;

    @GetMapping("/tree")
    public GroupTreeOutputBean getTree() {
        // The session is looked up on each request, not injected, and the same lookup is repeated
        // in every endpoint.
        final GroupTreeDto dto = groupTreeService.getTree(
                SpringUtil.getBean(AdminSession.class).getMobileProduct());
        final GroupTreeOutputBean bean = new GroupTreeOutputBean();
        bean.setSelected(dto.getSelected());
        bean.setTree(convert(dto.getTree()));
        return bean;
    }

    @PutMapping("/{groupId}/open")
    public List<GroupTreeNodeOutputBean> open(@PathVariable("groupId") String groupId) {
        final ProductSession productSession =
                SpringUtil.getBean(AdminSession.class).getMobileProduct();
        final GroupTreeDto dto = groupTreeService.open(groupId, productSession);
        final GroupTreeNodeDto treeNodeDto = dto.getTree();
        // A node with a count of 0 gives an empty list without reading its children at all.
        if (treeNodeDto.getCount() == 0) {
            return Collections.emptyList();
        }
        // Only the opened node's direct children are returned. Each one is converted recursively,
        // so any grandchildren already present are included.
        return treeNodeDto.getChildren().stream()
                .map(this::convert)
                .collect(Collectors.toList());
    }

    @PutMapping("/{groupId}/close")
    public void close(@PathVariable("groupId") String groupId) {
        groupTreeService.close(groupId, SpringUtil.getBean(AdminSession.class).getMobileProduct());
    }

    @PutMapping("/{groupId}/select")
    public void select(@PathVariable("groupId") String groupId) {
        groupTreeService.select(groupId, SpringUtil.getBean(AdminSession.class).getMobileProduct());
    }

    /**
     * Recursively converts a node and its subtree, so the depth of the recursion equals the depth
     * of the tree. Children are set only when the list is non-null and non-empty, so leaf nodes
     * leave the bean's children unset.
     */
    private GroupTreeNodeOutputBean convert(GroupTreeNodeDto dto) {
        final GroupTreeNodeOutputBean bean = new GroupTreeNodeOutputBean();
        bean.setGroupId(dto.getGroupId());
        bean.setName(dto.getName());
        bean.setCount(dto.getCount());
        bean.setExpanded(dto.isExpanded());
        if (!ListUtil.isNullOrEmpty(dto.getChildren())) {
            bean.setChildren(dto.getChildren().stream()
                    .map(this::convert)
                    .collect(Collectors.toList()));
        }
        return bean;
    }

}
