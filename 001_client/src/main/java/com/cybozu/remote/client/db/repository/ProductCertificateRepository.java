/*
 * Reads product-certificate links by certificate ID, by the certificate's remote ID, or by product
 * and remote ID together.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductCertificateEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductCertificateRepository extends JpaRepository<ProductCertificateEntity, BigDecimal> {

    /**
     * Returns the same rows as findByCertificateEntityCertificateId, but sorted ascending by
     * productCertificateId; the unsorted variant guarantees no order.
     */
    List<ProductCertificateEntity> findByCertificateEntityCertificateIdOrderByProductCertificateId(BigDecimal certificateId);

    /**
     * Both conditions must hold, and remoteId is read from the joined certificate.
     */
    List<ProductCertificateEntity> findByProductEntityProductIdAndCertificateEntityRemoteId(BigDecimal productId, String remoteId);

    /**
     * 製品証明書をすべて取得します。
     *
     * @param certificateId 証明書ID
     * @return 製品証明書一覧
     */
    List<ProductCertificateEntity> findByCertificateEntityCertificateId(BigDecimal certificateId);

    /**
     * 製品証明書を取得します。
     *
     * @param remoteId リモートID
     * @return 製品証明書一覧
     */
    List<ProductCertificateEntity> findByCertificateEntityRemoteId(String remoteId);

}
