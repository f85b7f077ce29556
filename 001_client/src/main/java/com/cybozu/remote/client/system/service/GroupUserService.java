/*
 * Looks up group users for a product session, either by search word or by group id, and tells
 * whether search is possible for a product and admin session.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;

import java.math.BigDecimal;
import java.util.List;

public interface GroupUserService {

    List<GroupUserDto> search(String word, ProductSession productSession);

    boolean isSearchable(BigDecimal productId, AdminSession adminSession);

    List<GroupUserDto> getUsersByGroupId(String groupId, ProductSession productSession);
}
