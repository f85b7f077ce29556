/*
 * REST endpoints for a product's group tree: fetch the tree, open or close a group, and select a
 * group. Each handler resolves the product's ProductSession from the AdminSession bean and passes
 * it to GroupTreeService, together with the group id where one is given. The expanded and selected
 * state reported to the client comes from the service's DTOs, and convert turns DTO nodes into
 * output beans recursively.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.GroupTreeNodeOutputBean;
import com.cybozu.remote.client.system.bean.GroupTreeOutputBean;
import com.cybozu.remote.client.system.controller.annotation.ProductLoginRequired;
import com.cybozu.remote.client.system.dto.GroupTreeDto;
import com.cybozu.remote.client.system.dto.GroupTreeNodeDto;
import com.cybozu.remote.client.system.service.GroupTreeService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.common.util.SpringUtil;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ProductLoginRequired on the class applies to every handler here through the interceptor's
 * class-level lookup. Any request with a productId therefore reaches these methods only after the
 * product has been found and no login is pending.
 */
@RestController
@RequestMapping("/api/products/{productId}/groups")
@ProductLoginRequired
@Transactional
public class GroupTreeController {

    @Autowired
    private GroupTreeService groupTreeService;

    /**
     * API名:{@code GET /api/products/{productId}/groups/tree}
     * <br>
     * API概要: プロダクトにおけるグループツリー情報を返却します.<br>
     * ステータスコード：<br>
     * 200（OK）<br>
     */
    @GetMapping("/tree")
    public GroupTreeOutputBean getTree(@PathVariable("productId") long productId) {

        // ログインセッション Beanの取得
        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);

        // The path value arrives as a long and is wrapped in a BigDecimal because
        // AdminSession.getProduct takes a BigDecimal.
        GroupTreeDto groupTreeDto =
                groupTreeService.getTree(adminSession.getProduct(new BigDecimal(productId)));
        GroupTreeOutputBean outputBean = new GroupTreeOutputBean();
        // The selected group is reported alongside the tree, which is converted starting from its
        // root node.
        outputBean.setSelected(groupTreeDto.getSelected());
        outputBean.setTree(convert(groupTreeDto.getTree()));
        return outputBean;
    }

    /**
     * API名:{@code PUT /api/products/{productId}/groups/{groupId}/open}
     * <br>
     * API概要: プロダクトにおけるグループを開き、子グループの一覧を返却します.<br>
     * ステータスコード：<br>
     * 200（OK）<br>
     *
     * @param productId プロダクトID
     * @param groupId   グループID
     */
    @PutMapping("/{groupId}/open")
    public List<GroupTreeNodeOutputBean> open(@PathVariable("productId") long productId,
            @PathVariable("groupId") String groupId) {

        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);
        ProductSession productSession = adminSession.getProduct(new BigDecimal(productId));

        GroupTreeDto groupTreeDto = groupTreeService.open(groupId, productSession);
        GroupTreeNodeDto groupTreeNodeDto = groupTreeDto.getTree();
        // When the returned node's count is 0, an empty list is returned without reading its
        // children.
        if (groupTreeNodeDto.getCount() == 0) {
            return Collections.emptyList();
        }
        // Only the node's direct children form the result list; convert recurses into each child's
        // own subtree.
        return groupTreeNodeDto.getChildren().stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * API名:{@code PUT /api/products/{productId}/groups/{groupId}/close}
     * <br>
     * API概要: プロダクトにおけるグループを閉じます.<br>
     * ステータスコード：<br>
     * 200（OK）<br>
     *
     * @param productId プロダクトID
     * @param groupId   グループID
     */
    @PutMapping("/{groupId}/close")
    public void close(@PathVariable("productId") long productId, @PathVariable("groupId") String groupId) {

        // ログインセッション Beanの取得
        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);
        ProductSession productSession = adminSession.getProduct(new BigDecimal(productId));

        // The method returns nothing, so the client receives 200 with an empty body.
        groupTreeService.close(groupId, productSession);
    }

    /**
     * API名:{@code PUT /api/products/{productId}/groups/{groupId}/select}
     * <br>
     * API概要: プロダクトにおけるグループを選択します.<br>
     * ステータスコード：<br>
     * 200（OK）<br>
     *
     * @param productId プロダクトID
     * @param groupId   グループID
     */
    @PutMapping("/{groupId}/select")
    public void select(@PathVariable("productId") long productId, @PathVariable("groupId") String groupId) {
        // ログインセッション Beanの取得
        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);

        groupTreeService.select(groupId, adminSession.getProduct(new BigDecimal(productId)));
    }

    /**
     * Copies the id, name, count and expanded flag, then recurses into the children. A node whose
     * children are null or empty gets no children set. For example, a root with two leaf children
     * becomes a root bean holding two beans that have no children set.
     */
    private GroupTreeNodeOutputBean convert(GroupTreeNodeDto groupTreeNodeDto) {
        GroupTreeNodeOutputBean groupTreeNodeOutputBean = new GroupTreeNodeOutputBean();
        groupTreeNodeOutputBean.setGroupId(groupTreeNodeDto.getGroupId());
        groupTreeNodeOutputBean.setName(groupTreeNodeDto.getName());
        groupTreeNodeOutputBean.setCount(groupTreeNodeDto.getCount());
        groupTreeNodeOutputBean.setExpanded(groupTreeNodeDto.isExpanded());
        if (!ListUtil.isNullOrEmpty(groupTreeNodeDto.getChildren())) {
            groupTreeNodeOutputBean
                    .setChildren(groupTreeNodeDto.getChildren().stream().map(this::convert)
                            .collect(Collectors.toList()));
        }
        return groupTreeNodeOutputBean;
    }
}
