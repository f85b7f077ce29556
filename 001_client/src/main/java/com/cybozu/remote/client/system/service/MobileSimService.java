/*
 * Handles SIM entries: search waiting SIMs by word, fetch an unused one, add one by phone number,
 * edit mail address and remarks, and delete one or many.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.SimDto;

import java.math.BigDecimal;
import java.util.List;

public interface MobileSimService {

    List<SimDto> searchWaitingSims(String word);

    SimDto getUnusedSim(BigDecimal simId);

    void deleteSims(List<BigDecimal> simIds);

    void delete(BigDecimal simId);

    void add(String tel, String mailAddress, String remarks);

    void update(BigDecimal simId, String mailAddress, String remarks);
}
