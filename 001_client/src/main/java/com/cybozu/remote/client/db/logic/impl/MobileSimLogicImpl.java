/*
 * Manages SIM rows through the SIM repository and keeps two rules. insert refuses a telephone
 * number already stored, throwing a ControllerException with the DUPLEX_TEL code. delete refuses a
 * SIM still linked to any device-user row. search matches a substring across telephone, mail and
 * remarks, or returns every SIM when the query is empty.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.logic.MobileSimLogic;
import com.cybozu.remote.client.db.repository.MobileSimRepository;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイルSIMロジック。
 */
@Component
@Transactional
public class MobileSimLogicImpl implements MobileSimLogic {

    @Autowired
    private MobileSimRepository mobileSimRepository;

    @Override
    public void insert(MobileSimEntity mobileSimEntity) {
        // The duplicate check runs before saving, so a telephone number already on file stops the
        // insert with an exception and nothing is written.
        if (getByTel(mobileSimEntity.getTel()) != null) {
            throw new ControllerException(ErrorCode.DUPLEX_TEL);
        }
        mobileSimRepository.save(mobileSimEntity);
    }

    @Override
    public void update(MobileSimEntity mobileSimEntity) {
        // Saves as given, without the telephone uniqueness check that insert applies.
        mobileSimRepository.save(mobileSimEntity);
    }

    @Override
    public MobileSimEntity getByTel(String tel) {
        return mobileSimRepository.findByTel(tel);
    }

    @Override
    public List<MobileSimEntity> search(String q) {
        // A null or empty query returns every SIM rather than matching nothing.
        if (Strings.isNullOrEmpty(q)) {
            return mobileSimRepository.findAll();
        }
        // Wrapping in percent signs makes a substring match: for q of 090 the pattern %090%
        // matches any value containing 090. Under SQL LIKE, a percent sign or underscore inside q
        // also acts as a wildcard.
        String likeQuery = "%" + q + "%";
        // The same pattern is applied to telephone, mail and remarks, and a SIM matching any one
        // of them is returned.
        return mobileSimRepository.findByTelLikeOrMailLikeOrRemarksLike(likeQuery, likeQuery, likeQuery);
    }

    @Override
    public MobileSimEntity getById(BigDecimal simId) {
        return mobileSimRepository.findById(simId).orElse(null);
    }

    @Override
    public void delete(BigDecimal simId) {
        MobileSimEntity entity = this.getById(simId);

        // An unknown ID returns quietly, so deleting a SIM that is already gone is not an error.
        if (entity == null) {
            return;
        }

        // A null link collection counts as unassigned; any linked device-user row makes the delete
        // throw IllegalStateException instead.
        if (entity.getMobileDeviceUserEntities() != null && !entity.getMobileDeviceUserEntities().isEmpty()) {
            // SIM割り当て済みの場合は削除しない
            throw new IllegalStateException("Can not delete sim in use");
        }

        // The row is deleted by ID only after both checks pass.
        mobileSimRepository.deleteById(simId);
    }

    @Override
    public List<MobileSimEntity> getAll() {
        return mobileSimRepository.findAll();
    }
}
