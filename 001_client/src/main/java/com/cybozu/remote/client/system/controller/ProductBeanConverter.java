/*
 * Converts product DTOs into the output beans used by the controllers in this package. The Cybozu
 * conversion shows the name with its version and may carry the Kunai access path. The third-party
 * conversion shows the bare name with its path list. Both convert each certificate through
 * CertificateBeanConverter. convertProductAccess builds the access entry, appending the version to
 * the name only when a version is present.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.ProductAccessBean;
import com.cybozu.remote.client.system.bean.ProductOutputBean;
import com.cybozu.remote.client.system.dto.ProductAccessDto;
import com.cybozu.remote.client.system.dto.ProductDto;
import com.google.common.base.Strings;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ProductBeanConverter {

    @Lazy
    @Autowired
    private CertificateBeanConverter certificateBeanConverter;

    ProductOutputBean convertAsCybozuProduct(ProductDto productDto) {
        ProductOutputBean productOutputBean = new ProductOutputBean();
        // The BigDecimal id is narrowed to int for the output bean.
        productOutputBean.setId(productDto.getId().intValue());
        productOutputBean.setName(productDto.getProductName() + " " + productDto.getProductVersion());
        productOutputBean.setAccessPoint(productDto.getAccessPoint());
        productOutputBean.setUserCount(productDto.getUserCount());
        productOutputBean.setCybozuProduct(true);
        productOutputBean.setConvertible(productDto.isConvertible());
        // The certificate list is streamed directly, so it must be non-null; each entry goes
        // through convertPersonalCertificate.
        productOutputBean.setCertificates(productDto.getCertificates().stream()
                .map(certificateBeanConverter::convertPersonalCertificate).collect(Collectors.toList()));
        // The Kunai access path is copied only when it is non-empty, so the bean's field keeps its
        // default otherwise.
        if (!Strings.isNullOrEmpty(productDto.getKunaiAccessPath())) {
            productOutputBean.setKunaiAccessPath(productDto.getKunaiAccessPath());
        }
        return productOutputBean;
    }

    ProductOutputBean convertAsThirdPartyProduct(ProductDto productDto) {
        ProductOutputBean productOutputBean = new ProductOutputBean();
        productOutputBean.setId(productDto.getId().intValue());
        // Third-party products show the product name alone, with no version appended, and carry
        // their path list instead of a Kunai path.
        productOutputBean.setName(productDto.getProductName());
        productOutputBean.setAccessPoint(productDto.getAccessPoint());
        productOutputBean.setCybozuProduct(false);
        productOutputBean.setConvertible(productDto.isConvertible());
        productOutputBean.setPaths(productDto.getPaths());
        productOutputBean.setUserCount(productDto.getUserCount());
        productOutputBean.setCertificates(productDto.getCertificates().stream()
                .map(certificateBeanConverter::convertPersonalCertificate).collect(Collectors.toList()));
        return productOutputBean;
    }

    ProductAccessBean convertProductAccess(ProductAccessDto dto) {
        ProductAccessBean accessBean = new ProductAccessBean();
        accessBean.setId(dto.getId().longValue());
        // An empty or null version leaves the name bare; otherwise, name "N" with version "2"
        // becomes "N 2".
        if (Strings.isNullOrEmpty(dto.getVersion())) {
            accessBean.setName(dto.getName());
        } else {
            accessBean.setName(dto.getName() + " " + dto.getVersion());
        }
        accessBean.setAccessUrl(dto.getAccessUrl());
        // Unlike convertAsCybozuProduct, the Kunai path is copied here even when it is null or
        // empty.
        accessBean.setKunaiAccessPath(dto.getKunaiAccessPath());
        return accessBean;
    }
}
