/*
 * Serves the mobile product's user endpoints under /api/mobile/product, and every handler requires
 * a mobile product login through the class annotation. searchUsers loads the full matching user
 * list, pages it with PaginationCreator and slices it in memory. When the ALL group was requested,
 * it also refreshes the users on the visible page before mapping them. The add and delete handlers
 * delegate to their services. The group-user lookups pass the session's mobile product to
 * GroupUserService and map results through the private convert method.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.DeviceOutputBean;
import com.cybozu.remote.client.system.bean.GroupUserOutputBean;
import com.cybozu.remote.client.system.bean.GroupUsersOutputBean;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;
import com.cybozu.remote.client.system.bean.ProductUserOutputBean;
import com.cybozu.remote.client.system.bean.ProductUsersOutputBean;
import com.cybozu.remote.client.system.bean.UserAddInputBean;
import com.cybozu.remote.client.system.bean.UserAddOutputBean;
import com.cybozu.remote.client.system.bean.UserDeleteInputBean;
import com.cybozu.remote.client.system.constant.ReservedGroup;
import com.cybozu.remote.client.system.controller.annotation.MobileProductLoginRequired;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.dto.ProductUserDto;
import com.cybozu.remote.client.system.dto.UserSearchConditionDto;
import com.cybozu.remote.client.system.service.GroupUserService;
import com.cybozu.remote.client.system.service.MobileUserAddService;
import com.cybozu.remote.client.system.service.MobileUserDeleteService;
import com.cybozu.remote.client.system.service.ProductUserService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mobile/product")
@MobileProductLoginRequired
@Transactional
public class MobileUserController {

    @Autowired
    private MobileUserAddService mobileUserAddService;

    @Autowired
    private MobileUserDeleteService mobileUserDeleteService;

    @Autowired
    private ProductUserService productUserService;

    @Autowired
    private GroupUserService groupUserService;

    @Autowired
    private PaginationCreator paginationCreator;

    @GetMapping(path = "/users")
    public ProductUsersOutputBean searchUsers(@RequestParam("desc") @Nullable String desc,
                                              @RequestParam("page") @Nullable Integer page,
                                              @RequestParam("groupId") @Nullable String groupId,
                                              @RequestParam("q") @Nullable String q) {
        UserSearchConditionDto conditionDto = new UserSearchConditionDto();
        // Boolean.parseBoolean is true only for "true", ignoring case; a null or any other value
        // sorts ascending.
        conditionDto.setDesc(Boolean.parseBoolean(desc));
        // A missing groupId falls back to the ROOT reserved group for the search itself.
        conditionDto.setGroupId(groupId != null ? groupId : ReservedGroup.ROOT.getValue());
        // The query is trimmed before searching, so surrounding spaces do not change the result.
        conditionDto.setQuery(StringUtil.trim(q));
        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);

        // The service returns every match, and paging is applied to this list below.
        List<ProductUserDto> users = productUserService.searchMobileUserIds(
                conditionDto, adminSession);
        PaginationOutputBean paginationOutputBean = paginationCreator.createPaginationOutputBean(
                users.size(), page != null ? page : 1);

        ProductUsersOutputBean productUsersOutputBean = new ProductUsersOutputBean();
        productUsersOutputBean.setMeta(paginationOutputBean);

        // 表示するデータが無い場合（一件も該当しないなど）は null を返さず、空のCollectionsを返す
        if (paginationOutputBean.getStart() <= 0 || paginationOutputBean.getStart() > paginationOutputBean.getEnd()) {
            productUsersOutputBean.setUsers(Collections.emptyList());
            return productUsersOutputBean;
        }

        // Indexは０から始まるが、Pageは1始まりになっているので-1している。
        List<ProductUserDto> viewUsers = users.subList(
                paginationOutputBean.getStart() - 1, paginationOutputBean.getEnd());

        // The check uses the raw groupId parameter, not the ROOT default applied above. The update
        // runs only for the users in the current page slice, before they are mapped to output
        // beans.
        if (ReservedGroup.find(groupId) == ReservedGroup.ALL) {
            productUserService.updateByUserInfoList(viewUsers, adminSession.getMobileProduct());
        }

        productUsersOutputBean.setUsers(viewUsers.stream()
                .map(dto -> {
                    ProductUserOutputBean bean = new ProductUserOutputBean();
                    bean.setId(dto.getId());
                    bean.setName(dto.getName());
                    bean.setGroupName(dto.getGroupName());
                    // A null last access time is not copied, so the bean keeps its own default for
                    // that field.
                    if (dto.getLastAccess() != null) {
                        bean.setLastAccess(dto.getLastAccess());
                    }
                    bean.setValid(dto.getValid());
                    bean.setDeleted(dto.getDeleted());
                    // Each user's device list is streamed directly, so the service must return a
                    // non-null list. Device ids are narrowed from BigDecimal to long.
                    bean.setDevices(dto.getDevices().stream().map(deviceDto -> {
                        DeviceOutputBean deviceOutputBean = new DeviceOutputBean();
                        deviceOutputBean.setId(deviceDto.getDeviceId().longValue());
                        deviceOutputBean.setTel(deviceDto.getTel());
                        deviceOutputBean.setModelName(deviceDto.getModelName());
                        return deviceOutputBean;
                    }).collect(Collectors.toList()));
                    return bean;
                }).collect(Collectors.toList()));

        return productUsersOutputBean;
    }

    @PostMapping(path = "/users")
    public UserAddOutputBean addUsers(@RequestBody @Valid UserAddInputBean userAddInputBean) {
        UserAddOutputBean userAddOutputBean = new UserAddOutputBean();
        // The response carries only the count that the add service returns for the given ids.
        userAddOutputBean.setCount(mobileUserAddService.add(
                userAddInputBean.getIds(), SpringUtil.getBean(AdminSession.class)));
        return userAddOutputBean;
    }

    @DeleteMapping(path = "/users")
    public void deleteUsers(@RequestBody @Valid UserDeleteInputBean userDeleteInputBean) {
        mobileUserDeleteService.delete(userDeleteInputBean.getIds());
    }

    @GetMapping(path = "/groups/users")
    public GroupUsersOutputBean searchGroupUsers(@RequestParam("q") @Nullable String q) {
        GroupUsersOutputBean bean = new GroupUsersOutputBean();
        // A null or empty query returns an empty list without calling the group service.
        if (Strings.isNullOrEmpty(q)) {
            bean.setUsers(Collections.emptyList());
        } else {
            bean.setUsers(groupUserService.search(
                                    q, SpringUtil.getBean(AdminSession.class).getMobileProduct()).stream()
                            .map(this::convert)
                            .collect(Collectors.toList()));
        }
        return bean;
    }


    @GetMapping(path = "/groups/{groupId}/users")
    public GroupUsersOutputBean getGroupUsers(@PathVariable(value = "groupId") String groupId) {
        GroupUsersOutputBean bean = new GroupUsersOutputBean();
        // The path groupId is passed unchanged, together with the mobile product held in the
        // session.
        bean.setUsers(groupUserService.getUsersByGroupId(
                        groupId, SpringUtil.getBean(AdminSession.class).getMobileProduct()).stream()
                .map(this::convert)
                .collect(Collectors.toList()));
        return bean;
    }

    /**
     * Copies id, name, group name and validity from the group user DTO.
     */
    private GroupUserOutputBean convert(GroupUserDto groupUserDto) {
        GroupUserOutputBean groupUserOutputBean = new GroupUserOutputBean();
        groupUserOutputBean.setId(groupUserDto.getId());
        groupUserOutputBean.setName(groupUserDto.getName());
        groupUserOutputBean.setGroupName(groupUserDto.getGroupName());
        groupUserOutputBean.setValid(groupUserDto.isValid());
        return groupUserOutputBean;
    }
}
