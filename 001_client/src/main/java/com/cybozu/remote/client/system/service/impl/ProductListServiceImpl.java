/*
 * Builds ProductDto views of registered products for listing. findProducts reads all product
 * entities and converts each ID through getProduct, which loads the entity by ID and fills in
 * name, version, URL, convertibility and accessible certificates. Cybozu products report the
 * number of their registered users. Other products also carry their URL paths and report the
 * active count from ConcurrentAccessManager.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.relayclient.session.ConcurrentAccessManager;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.ProductDto;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.CertificateService;
import com.cybozu.remote.client.system.service.ProductListService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductListServiceImpl implements ProductListService {
    @Autowired
    private ProductLogic productLogic;
    @Autowired
    private ProductUrlLogic productUrlLogic;
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private ConcurrentAccessManager concurrentAccessManager;

    /**
     * An empty product table yields an empty list. An ID whose entity cannot be found by
     * getProduct raises NotFoundException for the whole listing.
     */
    @Override
    public List<ProductDto> findProducts() {
        return productLogic.getAll().stream()
                .map(ProductEntity::getProductId)
                .map(this::getProduct)
                .collect(Collectors.toList());
    }

    @Override
    public ProductDto getProduct(BigDecimal productId) {
        ProductEntity productEntity = productLogic.getByProductId(productId);
        if (productEntity == null) {
            throw new NotFoundException();
        }

        ProductDto dto = new ProductDto();
        dto.setId(productEntity.getProductId());
        dto.setProductName(productEntity.getProductName());
        dto.setProductVersion(productEntity.getProductVersion());
        dto.setAccessPoint(productEntity.getApiUrl());
        dto.setConvertible(productEntity.isConvertible());
        dto.setCertificates(certificateService.getAccessibleCertificates(productId));
        // compareTo is used rather than equals, so type IDs that differ only in scale, such as 1
        // and 1.00, still match.
        boolean isCybozuProduct = ProductType.CYBOZU_PRODUCT.getId().compareTo(productEntity.getProductType()) == 0;
        dto.setIsCybozuProduct(isCybozuProduct);

        if (!isCybozuProduct) {
            dto.setPaths(findPaths(productId));
            // For non-Cybozu products the user count is the manager's active count, which is read
            // without any product ID.
            dto.setUserCount(concurrentAccessManager.getActiveCount());
            return dto;
        }

        // A null user list counts as 0 users.
        if (productEntity.getProductUserEntities() == null) {
            dto.setUserCount(0);
        } else {
            dto.setUserCount(productEntity.getProductUserEntities().size());
        }

        return dto;
    }

    /**
     * Product-URL links with no URL entity are skipped, so the result holds only paths that
     * resolve.
     */
    private List<String> findPaths(BigDecimal productId) {
        return productUrlLogic.getListByProductId(productId).stream()
                .filter(productUrlEntity -> productUrlEntity.getUrlEntity() != null)
                .map(productUrlEntity -> productUrlEntity.getUrlEntity().getPath())
                .collect(Collectors.toList());
    }
}
