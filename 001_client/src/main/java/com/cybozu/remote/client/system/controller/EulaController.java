/*
 * Serves GET /api/eula by copying the trial EULA texts from EulaService into an output bean, with
 * one field each for Japanese, English and Chinese.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.EulaOutputBean;
import com.cybozu.remote.client.system.dto.EulaDto;
import com.cybozu.remote.client.system.service.EulaService;

import jakarta.transaction.Transactional;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api")
@Transactional
public class EulaController {

    @Autowired
    private EulaService eulaService;

    /**
     * API名:{@code GET /api/eula}<br>
     * API概要: 評価版のEULA文書(契約書)を取得し返却します.<br>
     * ステータスコード {@code 200 OK}<br>
     */
    @GetMapping("/eula")
    public EulaOutputBean getEula() throws IOException {
        // An IOException from the service is not caught here; it propagates out of the endpoint.
        EulaDto dto = eulaService.getTrialEula();
        EulaOutputBean eulaOutputBean = new EulaOutputBean();
        eulaOutputBean.setJa(dto.getJa());
        eulaOutputBean.setEn(dto.getEn());
        eulaOutputBean.setZh(dto.getZh());
        return eulaOutputBean;
    }
}
