/*
 * Declares adding a third-party product from an add DTO, which returns a decimal identifier, and
 * updating one from a separate update DTO.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.ThirdPartyProductAddDto;
import com.cybozu.remote.client.system.dto.ThirdPartyProductUpdateDto;

import java.math.BigDecimal;

public interface ThirdPartyProductService {

    BigDecimal add(ThirdPartyProductAddDto inputDto);

    void update(ThirdPartyProductUpdateDto inputDto);
}
