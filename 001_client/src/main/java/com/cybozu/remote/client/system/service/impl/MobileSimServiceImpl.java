/*
 * Manages SIM records through MobileSimLogic and returns them as SimDto objects. A SIM counts as
 * waiting or unused only while its list of device-user entities is null or empty. Search, single
 * lookup and update all apply that rule, so a SIM assigned to a device user behaves as if it does
 * not exist.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.logic.MobileSimLogic;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.dto.SimDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.MobileSimService;
import com.cybozu.remote.client.util.ListUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileSimServiceImpl implements MobileSimService {
    @Autowired
    private MobileSimLogic mobileSimLogic;

    @Override
    public List<SimDto> searchWaitingSims(String q) {
        // The device-user filter runs after the logic search, so the search term alone never
        // returns an assigned SIM.
        return mobileSimLogic.search(q).stream()
                .filter(mobileSimEntity -> ListUtil.isNullOrEmpty(mobileSimEntity.getMobileDeviceUserEntities()))
                .map(this::convert).collect(Collectors.toList());
    }

    @Override
    public SimDto getUnusedSim(BigDecimal simId) {
        final MobileSimEntity entity = mobileSimLogic.getById(simId);
        // A missing id and an assigned SIM both end in the NotFoundException below, so callers
        // cannot tell them apart.
        if (entity != null && ListUtil.isNullOrEmpty(entity.getMobileDeviceUserEntities())) {
            return convert(entity);
        }
        throw new NotFoundException();
    }

    @Override
    public void deleteSims(List<BigDecimal> simIds) {
        // Ids are deleted in list order; the first id that throws stops the loop, and the ids
        // after it are not attempted.
        simIds.forEach(this::delete);
    }

    @Override
    public void delete(BigDecimal simId) {
        try {
            mobileSimLogic.delete(simId);
        } catch (IllegalStateException e) {
            // The logic layer signals an in-use SIM with IllegalStateException, which is rethrown
            // as a ControllerException carrying CANNOT_DELETE_SIM_IN_USE.
            throw new ControllerException(ErrorCode.CANNOT_DELETE_SIM_IN_USE, e);
        }
    }

    @Override
    public void add(String tel, String mailAddress, String remarks) {
        // No id is set on the new entity, so assigning one is left to the insert.
        MobileSimEntity entity = new MobileSimEntity();
        entity.setTel(tel);
        entity.setMail(mailAddress);
        entity.setRemarks(remarks);
        mobileSimLogic.insert(entity);
    }

    @Override
    public void update(BigDecimal simId, String mailAddress, String remarks) {
        // Only mail and remarks change; the phone number set at insert stays as it was.
        final MobileSimEntity entity = mobileSimLogic.getById(simId);
        if (entity != null && ListUtil.isNullOrEmpty(entity.getMobileDeviceUserEntities())) {
            entity.setMail(mailAddress);
            entity.setRemarks(remarks);
            mobileSimLogic.update(entity);
            return;
        }

        throw new NotFoundException();
    }

    /**
     * Copies id, tel, mail and remarks; the device-user list is not carried into the DTO.
     */
    private SimDto convert(MobileSimEntity entity) {
        final SimDto dto = new SimDto();
        dto.setId(entity.getMobileSimId());
        dto.setTel(entity.getTel());
        dto.setMailAddress(entity.getMail());
        dto.setRemarks(entity.getRemarks());

        return dto;
    }
}
