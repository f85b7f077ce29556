/*
 * Serves the REST endpoints under /api/mobile/sims for SIM records: a paged search of waiting
 * SIMs, fetching one SIM, and adding, updating and deleting SIMs singly or in a batch. Numeric ids
 * from the path or body are turned into BigDecimal before reaching MobileSimService. The private
 * convert method maps each returned SimDto back to an output bean with a long id. Paging relies on
 * PaginationCreator, whose 1-based inclusive start and end are sliced out of the full result list
 * here.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.MobileSimAddInputBean;
import com.cybozu.remote.client.system.bean.MobileSimUpdateInputBean;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;
import com.cybozu.remote.client.system.bean.SimDeleteInputBean;
import com.cybozu.remote.client.system.bean.SimOutputBean;
import com.cybozu.remote.client.system.bean.SimsOutputBean;
import com.cybozu.remote.client.system.controller.annotation.MobileAPI;
import com.cybozu.remote.client.system.dto.SimDto;
import com.cybozu.remote.client.system.service.MobileSimService;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/mobile/sims")
@MobileAPI
@Transactional
public class MobileSimController {
    @Autowired
    private MobileSimService mobileSimService;

    @Autowired
    private PaginationCreator paginationCreator;

    @GetMapping
    public SimsOutputBean getSims(@RequestParam("page") @Nullable Integer page, @RequestParam("q") @Nullable String q) {
        // The whole filtered list is loaded, and only the requested page is cut out of it in
        // memory below.
        List<SimDto> sims = mobileSimService.searchWaitingSims(q);
        PaginationOutputBean paginationOutputBean = paginationCreator.createPaginationOutputBean(
                sims.size(), page != null ? page : 1);
        SimsOutputBean simsOutputBean = new SimsOutputBean();
        simsOutputBean.setMeta(paginationOutputBean);
        // Start is 0 when the page is below 1. Start exceeds end when the page lies past the data;
        // for example, page size 20, 30 items and page 3 give start 41 and end 30. In both cases
        // an empty list is returned instead of calling subList with invalid bounds.
        if (paginationOutputBean.getStart() <= 0 ||
                paginationOutputBean.getStart() > paginationOutputBean.getEnd()) {
            simsOutputBean.setSims(Collections.emptyList());
            return simsOutputBean;
        }
        // Indexは０から始まるが、Pageは1始まりになっているので-1している。
        List<SimDto> viewSims = sims.subList(
                paginationOutputBean.getStart() - 1, paginationOutputBean.getEnd());
        // subList's end index is exclusive, so passing the inclusive 1-based end keeps exactly the
        // items from start to end.
        simsOutputBean.setSims(viewSims.stream().map(this::convert).collect(Collectors.toList()));
        return simsOutputBean;
    }

    @DeleteMapping
    public void deleteSims(@RequestBody @Valid SimDeleteInputBean bean) {
        // Each id in the body goes through a BigDecimal constructor before the batch delete; an id
        // the constructor rejects makes it throw.
        mobileSimService.deleteSims(bean.getIds().stream().map(BigDecimal::new).collect(Collectors.toList()));
    }

    @GetMapping("/{simId}")
    public SimOutputBean getSim(@PathVariable("simId") long simId) {
        // Only an unused SIM is fetched here; what happens when none matches depends on the
        // service.
        return convert(mobileSimService.getUnusedSim(BigDecimal.valueOf(simId)));
    }

    @DeleteMapping("/{simId}")
    public void deleteSim(@PathVariable("simId") long simId) {
        mobileSimService.delete(BigDecimal.valueOf(simId));
    }

    @PutMapping("/{simId}")
    public void updateSim(@PathVariable("simId") long simId, @RequestBody @Valid MobileSimUpdateInputBean bean) {
        // Only the mail address and remarks are updatable; the telephone number is set only by
        // addSim.
        mobileSimService.update(BigDecimal.valueOf(simId), bean.getMailAddress(), bean.getRemarks());
    }

    private SimOutputBean convert(SimDto dto) {
        SimOutputBean bean = new SimOutputBean();
        // The BigDecimal id is narrowed to long for the response.
        bean.setId(dto.getId().longValue());
        bean.setTel(dto.getTel());
        bean.setMailAddress(dto.getMailAddress());
        bean.setRemarks(dto.getRemarks());
        return bean;
    }

    @PostMapping
    public void addSim(@RequestBody @Valid MobileSimAddInputBean bean) {
        mobileSimService.add(bean.getTel(), bean.getMailAddress(), bean.getRemarks());
    }

}
