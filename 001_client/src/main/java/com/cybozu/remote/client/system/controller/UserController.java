/*
 * REST endpoints under a product path that list a product's users page by page, add and delete
 * users, and search or list group members. The list endpoint builds a search condition from query
 * parameters and fetches every matching user from ProductUserService. It asks PaginationCreator
 * for the page bounds and cuts the list to that window before mapping it to output beans. The
 * other endpoints get the AdminSession from the Spring context and use it to resolve the product
 * or pass it to a service. Both group endpoints map GroupUserDto results through the shared
 * convert method.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.GroupUserOutputBean;
import com.cybozu.remote.client.system.bean.GroupUsersOutputBean;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;
import com.cybozu.remote.client.system.bean.ProductUserOutputBean;
import com.cybozu.remote.client.system.bean.ProductUsersOutputBean;
import com.cybozu.remote.client.system.bean.UserAddInputBean;
import com.cybozu.remote.client.system.bean.UserAddOutputBean;
import com.cybozu.remote.client.system.bean.UserDeleteInputBean;
import com.cybozu.remote.client.system.constant.ReservedGroup;
import com.cybozu.remote.client.system.controller.annotation.ProductLoginRequired;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.dto.ProductUserDto;
import com.cybozu.remote.client.system.dto.UserSearchConditionDto;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.GroupUserService;
import com.cybozu.remote.client.system.service.ProductUserService;
import com.cybozu.remote.client.system.service.UserAddService;
import com.cybozu.remote.client.system.service.UserDeleteService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.math.BigDecimal;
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

/**
 * ユーザ一覧APIを提供するコントローラ.
 *
 */
@RestController
@RequestMapping("/api/products/{productId}")
@ProductLoginRequired
@Transactional
public class UserController {

  @Autowired
  private ProductUserService productUserService;
  @Autowired
  private GroupUserService groupUserService;
  @Autowired
  private UserDeleteService userDeleteService;
  @Autowired
  private UserAddService userAddService;
  /**
   * Works out the 1-based start and end positions of a page from a total count and a page number;
   * used only by searchUsers.
   */
  @Autowired
  private PaginationCreator paginationCreator;

  /**
   * ユーザ一覧を返却するAPI.
   *
   * @param productId 取得対象のプロダクト
   * @param desc      昇順/降順指定
   * @param page      ページ指定
   * @param groupId   グループ指定
   * @param q         クエリ指定
   * @return 条件に準じたユーザ一覧
   */

  @GetMapping("/users")
  public ProductUsersOutputBean searchUsers(@PathVariable("productId") long productId,
      @RequestParam("desc") @Nullable String desc,
      @RequestParam("page") @Nullable Integer page,
      @RequestParam("groupId") @Nullable String groupId,
      @RequestParam("q") @Nullable String q) {
    UserSearchConditionDto conditionDto = new UserSearchConditionDto();
    // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
    // misspelled value gives false.
    conditionDto.setDesc(Boolean.parseBoolean(desc));
    // A missing groupId falls back to the ROOT reserved group, so the search always has a group to
    // filter on.
    conditionDto.setGroupId((groupId != null) ? groupId : ReservedGroup.ROOT.getValue());
    conditionDto.setQuery(StringUtil.trim(q));

    // The same session is passed to the search and later used to resolve the product for the
    // refresh of the ALL group.
    AdminSession session = SpringUtil.getBean(AdminSession.class);
    List<ProductUserDto> users = productUserService.searchUserIds(
        new BigDecimal(productId), conditionDto, session);
    // Bounds come from the size of the full result list, and a missing page means page 1.
    PaginationOutputBean paginationOutputBean = paginationCreator.createPaginationOutputBean(
        users.size(), (page != null) ? page : 1);
    ProductUsersOutputBean productUsersOutputBean = new ProductUsersOutputBean();
    productUsersOutputBean.setMeta(paginationOutputBean);

    // A start of zero or less, or a start past the end (for example start 21 and end 20 when the
    // page is beyond the data), returns an empty list but still sends the pagination meta.
    if (paginationOutputBean.getStart() <= 0
        || paginationOutputBean.getStart() > paginationOutputBean.getEnd()) {
      productUsersOutputBean.setUsers(Collections.emptyList());
      return productUsersOutputBean;
    }

    // Start and end are treated as 1-based and inclusive: start 11 and end 20 give subList(10,
    // 20), which is the ten users at indexes 10 to 19.
    List<ProductUserDto> viewUsers = users.subList(paginationOutputBean.getStart() - 1,
        paginationOutputBean.getEnd());

    // This tests the raw groupId parameter, not the ROOT fallback placed in the condition, and
    // only the users on the current page are passed on.
    if (ReservedGroup.find(groupId) == ReservedGroup.ALL) {
      productUserService.updateByUserInfoList(viewUsers,
          session.getProduct(new BigDecimal(productId)));
    }

    productUsersOutputBean.setUsers(viewUsers
        .stream()
        .map(dto -> {
          ProductUserOutputBean bean = new ProductUserOutputBean();
          bean.setId(dto.getId());
          bean.setName(dto.getName());
          bean.setGroupName(dto.getGroupName());
          // lastAccess is copied only when present, so otherwise the bean keeps its own default.
          if (dto.getLastAccess() != null) {
            bean.setLastAccess(dto.getLastAccess());
          }
          bean.setValid(dto.getValid());
          bean.setDeleted(dto.getDeleted());
          return bean;
        })
        .collect(Collectors.toList()));

    return productUsersOutputBean;
  }

  /**
   * ユーザの詳細情報を削除するAPI.
   *
   * @param productId 対象のプロダクト
   */
  @DeleteMapping("/users")
  public void deleteUsers(@PathVariable("productId") long productId,
      @RequestBody @Valid UserDeleteInputBean userDeleteInputBean) {
    // @Valid validates the body before the call, and the ids from the body are deleted within the
    // given product.
    userDeleteService.delete(new BigDecimal(productId), userDeleteInputBean.getIds());
  }

  /**
   * ユーザの詳細情報を追加するAPI.
   *
   * @param productId 追加先のプロダクトID
   * @param inputBean 追加対象のユーザID情報
   * @return 追加したユーザ数
   */
  @PostMapping("/users")
  public UserAddOutputBean addUsers(@PathVariable("productId") long productId,
      @RequestBody @Valid UserAddInputBean inputBean) {
    UserAddOutputBean outputBean = new UserAddOutputBean();
    // The count in the response is whatever the add service returns for the given ids.
    outputBean.setCount(
        userAddService.add(new BigDecimal(productId), inputBean.getIds(),
            SpringUtil.getBean(AdminSession.class)));
    return outputBean;
  }

  /**
   * グループ管理でユーザー検索用のAPI.
   *
   * @param productId 検索対象のプロダクト
   * @param query     検索文字列
   * @return 検索にヒットしたユーザ一覧
   */
  @GetMapping("/groups/users")
  public GroupUsersOutputBean searchGroupUsers(@PathVariable("productId") long productId,
      @RequestParam("q") @Nullable String query) {

    AdminSession session = SpringUtil.getBean(AdminSession.class);
    // Products that this session may not search are answered with NotFoundException before any
    // lookup is done.
    if (!groupUserService.isSearchable(new BigDecimal(productId), session)) {
      throw new NotFoundException();
    }

    GroupUsersOutputBean bean = new GroupUsersOutputBean();
    // A null or empty query gives an empty list without calling the service; a query of only
    // spaces is still searched.
    if (Strings.isNullOrEmpty(query)) {
      bean.setUsers(Collections.emptyList());
    } else {
      bean.setUsers(
          groupUserService.search(query, session.getProduct(new BigDecimal(productId))).stream()
              .map(this::convert)
              .collect(Collectors.toList()));
    }
    return bean;
  }

  /**
   * 指定したグループのユーザーを返すAPI.
   *
   * @param productId 検索対象のプロダクト
   * @param groupId   検索対象のグループ
   * @return ユーザー検索結果
   */
  @GetMapping("/groups/{groupId}/users")
  public GroupUsersOutputBean getGroupUsers(@PathVariable("productId") long productId,
      @PathVariable("groupId") String groupId) {

    GroupUsersOutputBean bean = new GroupUsersOutputBean();
    // The product is resolved through the session, and the service's users for that group are
    // mapped with convert.
    bean.setUsers(groupUserService.getUsersByGroupId(groupId,
        SpringUtil.getBean(AdminSession.class).getProduct(new BigDecimal(productId)))
        .stream()
        .map(this::convert)
        .collect(Collectors.toList()));
    return bean;
  }

  private GroupUserOutputBean convert(GroupUserDto groupUserDto) {
    GroupUserOutputBean groupUserOutputBean = new GroupUserOutputBean();
    groupUserOutputBean.setId(groupUserDto.getId());
    groupUserOutputBean.setName(groupUserDto.getName());
    groupUserOutputBean.setGroupName(groupUserDto.getGroupName());
    groupUserOutputBean.setValid(groupUserDto.isValid());
    return groupUserOutputBean;
  }

}
