/*
 * Declares listing products as DTOs and looking up a single product by its decimal identifier.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.ProductDto;

import java.math.BigDecimal;
import java.util.List;

public interface ProductListService {

    List<ProductDto> findProducts();

    ProductDto getProduct(BigDecimal productId);
}
