/*
 * Copies a personal certificate DTO field by field into the output bean that the certificate
 * controller returns. Each product access entry is handed to the product converter, so products
 * come out in the same shape the master certificate endpoint uses. The product converter is
 * injected as a lazy proxy, so that bean is only resolved on the first call that converts
 * products.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.PersonalCertificateOutputBean;
import com.cybozu.remote.client.system.dto.PersonalCertificateDto;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 証明書のBean変換
 */
@Component
public class CertificateBeanConverter {

    /**
     * 商品のBean変換
     */
    @Lazy
    @Autowired
    private ProductBeanConverter productBeanConverter;

    /**
     * 個人証明書をBeanに変換
     *
     * @param personalCertificateDto 個人証明書
     * @return 個人証明書のoutput Bean
     */
    PersonalCertificateOutputBean convertPersonalCertificate(PersonalCertificateDto personalCertificateDto) {
        PersonalCertificateOutputBean certificateOutputBean = new PersonalCertificateOutputBean();
        // The identifier is narrowed to a long with longValue(), so any fractional part is
        // dropped.
        certificateOutputBean.setId(personalCertificateDto.getCertificateId().longValue());
        certificateOutputBean.setName(personalCertificateDto.getName());
        certificateOutputBean.setIsInvalid(personalCertificateDto.isInvalid());
        certificateOutputBean.setExpiredAt(personalCertificateDto.getExpiredAt());
        certificateOutputBean.setCreatedAt(personalCertificateDto.getCreatedAt());
        certificateOutputBean.setUpdatedAt(personalCertificateDto.getUpdatedAt());
        // When the DTO has no last access time the setter is skipped, and the bean keeps whatever
        // default it starts with.
        if (personalCertificateDto.getLastAccess() != null) {
            certificateOutputBean.setLastAccess(personalCertificateDto.getLastAccess());
        }
        certificateOutputBean.setRemarks(personalCertificateDto.getRemarks());
        certificateOutputBean.setFriendlyName(personalCertificateDto.getFriendlyName());
        certificateOutputBean.setUuid(personalCertificateDto.getUuid());
        certificateOutputBean.setPassword(personalCertificateDto.getPassword());

        // A null product list leaves products unset rather than setting an empty list. A non-null
        // list is converted element by element, keeping the original order.
        if (personalCertificateDto.getProducts() != null) {
            certificateOutputBean.setProducts(personalCertificateDto.getProducts().stream()
                    .map(productBeanConverter::convertProductAccess)
                    .collect(Collectors.toList()));
        }

        certificateOutputBean.setIssued(personalCertificateDto.isIssued());

        return certificateOutputBean;
    }
}
