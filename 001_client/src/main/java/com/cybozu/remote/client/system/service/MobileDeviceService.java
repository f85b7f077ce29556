/*
 * Manages mobile devices by BigDecimal id: search by condition, fetch one, delete or wipe one or
 * many, edit mail address and remarks, and update the SIM check setting.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.MobileDeviceDto;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;
import com.cybozu.remote.client.system.dto.SimCheckSettingDto;

import java.math.BigDecimal;
import java.util.List;

public interface MobileDeviceService {

    List<MobileDeviceDto> search(MobileDeviceSearchConditionDto deviceCondition);

    MobileDeviceDto getDevice(BigDecimal deviceId);

    void delete(BigDecimal deviceId);

    /**
     * Delete and wipe each come in a single-id and a list form.
     */
    void delete(List<BigDecimal> deviceIds);

    void wipe(BigDecimal deviceId);

    void wipe(List<BigDecimal> deviceIds);

    void update(BigDecimal deviceId, String mailAddress, String remarks);

    void updateSimCheckSetting(SimCheckSettingDto simCheckSetting);
}
