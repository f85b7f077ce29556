/*
 * Declares two user searches, one for a given product and one for mobile, each taking search
 * conditions and the admin session and returning user DTOs, plus a batch update from a list of
 * such DTOs.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.ProductUserDto;
import com.cybozu.remote.client.system.dto.UserSearchConditionDto;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;

import java.math.BigDecimal;
import java.util.List;

public interface ProductUserService {

    List<ProductUserDto> searchUserIds(BigDecimal productId, UserSearchConditionDto search, AdminSession adminSession);

    List<ProductUserDto> searchMobileUserIds(UserSearchConditionDto search, AdminSession adminSession);

    /**
     * Takes a product session, unlike the two searches, which both take the admin session.
     */
    void updateByUserInfoList(List<ProductUserDto> userList, ProductSession productSession);

}
