/*
 * Looks up certificates keyed by BigDecimal ID; CertificateRepositoryCustom adds hand-written
 * queries beside these name-derived ones.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.CertificateEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRepository extends CertificateRepositoryCustom, JpaRepository<CertificateEntity, BigDecimal> {

    int countCertificateEntitiesByRemoteId(String remoteId);

    /**
     * The list comes back in ascending certificateId order.
     */
    List<CertificateEntity> findByRemoteIdOrderByCertificateIdAsc(String remoteId);

    /**
     * Returns null when no row matches and throws if the UUID matches several.
     */
    CertificateEntity findByUuid(String uuid);

}
