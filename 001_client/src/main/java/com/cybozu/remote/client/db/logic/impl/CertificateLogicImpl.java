/*
 * Reads and writes certificate rows through the certificate repository, scoping counts, listings
 * and searches to the remote ID held in the relay client configuration. The count and the ordered
 * listing return zero or an empty list when no remote ID is configured, so neither queries without
 * one. Search hands the remote ID to the repository together with the search condition. The other
 * methods look up, save or delete by ID or UUID, each running in a transaction from the
 * class-level annotation.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.db.repository.CertificateRepository;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 証明書情報ロジック実装。
 */
@Component
@Transactional
public class CertificateLogicImpl implements CertificateLogic {

    @Autowired
    private CertificateRepository certificateRepository;
    @Autowired
    private RelayClientConfig relayClientConfig;

    @Override
    public int getCount() {
        // The remote ID is read from the configuration on every call rather than kept in a field,
        // so a later change to it is picked up at once.
        String remoteId = relayClientConfig.getRemoteId();
        if (Strings.isNullOrEmpty(remoteId)) {
            return 0;
        }

        return certificateRepository.countCertificateEntitiesByRemoteId(remoteId);
    }

    @Override
    public List<CertificateEntity> getByCurrentRemoteIdOrderById() {
        String remoteId = relayClientConfig.getRemoteId();
        if (Strings.isNullOrEmpty(remoteId)) {
            return Collections.emptyList();
        }

        return certificateRepository.findByRemoteIdOrderByCertificateIdAsc(remoteId);
    }

    @Override
    public CertificateEntity getByCertificateId(BigDecimal certificateId) {
        // An unknown ID gives null rather than an empty Optional, so callers must null-check the
        // result.
        return certificateRepository.findById(certificateId).orElse(null);
    }

    @Override
    public void delete(CertificateEntity entity) {
        certificateRepository.delete(entity);
    }

    @Override
    public List<CertificateEntity> getByIds(List<BigDecimal> certificateIds) {
        // Following Spring Data's findAllById, IDs with no row are skipped, so the list can be
        // shorter than the input.
        return certificateRepository.findAllById(certificateIds);
    }

    @Override
    public List<CertificateEntity> search(CertificateSearchConditionDto condition) {
        // The remote ID is passed exactly as read, null or empty included, so how such a value
        // scopes the search is left to the repository query.
        return certificateRepository.search(relayClientConfig.getRemoteId(), condition);
    }

    @Override
    public void updateLastAccessTimestamp(String uuid, Timestamp timestamp) {
        // The lookup result may be null, and wrapping it makes an unknown UUID a silent no-op; a
        // found entity gets the new timestamp and is saved back.
        Optional.ofNullable(certificateRepository.findByUuid(uuid)).ifPresent(certificateEntity -> {
            certificateEntity.setLastAccessTimestamp(timestamp);
            certificateRepository.save(certificateEntity);
        });
    }

    @Override
    public void save(CertificateEntity entity) {
        certificateRepository.save(entity);
    }

    @Override
    public CertificateEntity getByUuid(String uuid) {
        // The repository result is returned as is, which updateLastAccessTimestamp treats as
        // possibly null.
        return certificateRepository.findByUuid(uuid);
    }
}
