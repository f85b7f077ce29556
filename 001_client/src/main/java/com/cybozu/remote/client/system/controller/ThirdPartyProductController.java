/*
 * Handles products registered by access point, name and optional paths, sharing the /api/products
 * base path through its own thirdParty path segments. Registration and update build a DTO from the
 * request and let ThirdPartyProductService store it. They then read the product back with
 * ProductListService and convert it with ProductBeanConverter, so the reply shows the saved state.
 * A separate parse endpoint passes an access point, paths and, optionally, pasted HTML to
 * HTMLSourceParseService and returns its list of strings.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.ProductOutputBean;
import com.cybozu.remote.client.system.bean.ThirdPartyProductAddInputBean;
import com.cybozu.remote.client.system.bean.ThirdPartyProductSourceInputBean;
import com.cybozu.remote.client.system.bean.ThirdPartyProductUpdateInputBean;
import com.cybozu.remote.client.system.dto.ProductDto;
import com.cybozu.remote.client.system.dto.ThirdPartyProductAddDto;
import com.cybozu.remote.client.system.dto.ThirdPartyProductUpdateDto;
import com.cybozu.remote.client.system.service.HTMLSourceParseService;
import com.cybozu.remote.client.system.service.ProductListService;
import com.cybozu.remote.client.system.service.ThirdPartyProductService;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/products")
@Transactional
public class ThirdPartyProductController {

    @Autowired
    private ThirdPartyProductService thirdPartyProductService;

    @Autowired
    private ProductListService productListService;

    @Autowired
    private HTMLSourceParseService htmlSourceParseService;

    @Autowired
    private ProductBeanConverter productBeanConverter;

    @PostMapping("/thirdParty")
    public ProductOutputBean registerProduct(@RequestBody @Valid ThirdPartyProductAddInputBean thirdPartyProductAddInputBean) {
        ThirdPartyProductAddDto dto = new ThirdPartyProductAddDto();
        dto.setAccessPoint(thirdPartyProductAddInputBean.getAccessPoint());
        dto.setName(thirdPartyProductAddInputBean.getName());
        dto.setUsePaths(thirdPartyProductAddInputBean.getUsePaths());
        dto.setPaths(thirdPartyProductAddInputBean.getPaths());
        // The service returns the new product's id, which is then used to read the stored product
        // back.
        BigDecimal productId = thirdPartyProductService.add(dto);
        ProductDto productDto = productListService.getProduct(productId);
        return productBeanConverter.convertAsThirdPartyProduct(productDto);
    }

    @PutMapping("/{productId}/thirdParty")
    public ProductOutputBean update(@PathVariable("productId") long productId,
                                    @RequestBody @Valid ThirdPartyProductUpdateInputBean thirdPartyProductUpdateInputBean) {
        // Only the access point, name and paths are carried on update; this handler sets no
        // usePaths value.
        ThirdPartyProductUpdateDto dto = new ThirdPartyProductUpdateDto();
        dto.setProductId(new BigDecimal(productId));
        dto.setAccessPoint(thirdPartyProductUpdateInputBean.getAccessPoint());
        dto.setName(thirdPartyProductUpdateInputBean.getName());
        dto.setPaths(thirdPartyProductUpdateInputBean.getPaths());
        thirdPartyProductService.update(dto);
        // Reads the product back by the id from the path, not by any value returned from the
        // service.
        ProductDto productDto = productListService.getProduct(new BigDecimal(productId));
        return productBeanConverter.convertAsThirdPartyProduct(productDto);
    }

    @PostMapping("/thirdParty/parse")
    public List<String> parseSource(@RequestBody @Valid ThirdPartyProductSourceInputBean bean) {
        // Without pasted source, the two-argument parse is used with only the access point and
        // paths. With pasted source, the three-argument form also receives that text.
        if (Strings.isNullOrEmpty(bean.getSource())) {
            // Null paths become an empty list. ImmutableList.copyOf gives the caller a list that
            // cannot be changed, and it rejects null elements.
            return ImmutableList.copyOf(htmlSourceParseService.parse(bean.getAccessPoint(), Optional.ofNullable(bean.getPaths()).orElse(Collections.emptyList())));
        } else {
            return ImmutableList.copyOf(htmlSourceParseService.parse(bean.getAccessPoint(), Optional.ofNullable(bean.getPaths()).orElse(Collections.emptyList()), bean.getSource()));
        }
    }
}
