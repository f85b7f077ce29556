/*
 * Backs the remote portal settings: it lists the PC portal products with their aliases, changes
 * which products and aliases the portal shows, and manages the portal logo, which is either an
 * uploaded file in the logo directory or a configured URL. Product and alias changes go through
 * the portal product URL logic and are followed by a product reload of the DB cache. Logo changes
 * write or delete the file and record its name in the relay client config. Uploading a logo
 * removes any previous logo file first.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.logic.PortalProductUrlLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.dto.RemotePortalAliasDto;
import com.cybozu.remote.client.system.dto.RemotePortalLogoDto;
import com.cybozu.remote.client.system.dto.RemotePortalProductDto;
import com.cybozu.remote.client.system.service.RemotePortalService;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemotePortalServiceImpl implements RemotePortalService {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private PortalProductUrlLogic portalProductUrlLogic;

    @Autowired
    private ProductUrlLogic productUrlLogic;

    @Autowired
    private DBCache dbCache;

    @Override
    public List<RemotePortalProductDto> getProducts() {
        return portalProductUrlLogic.getListByBrowserType(ProductUrlEntity.PC).stream()
                .map(portalProductUrlEntity -> {
                    // Each portal entry finds its product through the product id of its linked
                    // product URL.
                    ProductEntity productEntity = productLogic.getByProductId(portalProductUrlEntity.getProductUrlEntity().getProductId());
                    RemotePortalProductDto dto = new RemotePortalProductDto();
                    dto.setProductId(productEntity.getProductId());
                    dto.setName(productEntity.getProductName());
                    dto.setVersion(productEntity.getProductVersion());
                    dto.setAlias(portalProductUrlEntity.getAlias());
                    return dto;
                }).collect(Collectors.toList());
    }

    @Override
    public RemotePortalLogoDto getLogo() {
        RemotePortalLogoDto dto = new RemotePortalLogoDto();
        dto.setFileName(relayClientConfig.getLogoFileName());
        dto.setUrl(relayClientConfig.getLogoUrl());
        // An uploaded file wins over a URL. With file name "a.png" and a URL both set, the preview
        // is "/logo/a.png". With neither set, previewUrl stays unset.
        if (!Strings.isNullOrEmpty(dto.getFileName())) {
            dto.setPreviewUrl("/logo/" + dto.getFileName());
        } else if (!Strings.isNullOrEmpty(dto.getUrl())) {
            dto.setPreviewUrl(dto.getUrl());
        }
        return dto;
    }

    @Override
    public void updateProducts(List<BigDecimal> productIds) {
        // Ids that have no PC application map to null and are filtered out, so only found entries
        // reach update.
        portalProductUrlLogic.update(productIds.stream()
            .map(productUrlLogic::getPCApplicationByProductId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList()));

        // Reloads the cached product data so it matches the stored portal products.
        dbCache.reloadProduct();
    }

    @Override
    public void updateProductAliases(List<RemotePortalAliasDto> aliasDtos) {
        for (RemotePortalAliasDto dto : aliasDtos) {
            // Products not currently in the portal have no entity and are skipped without error.
            PortalProductUrlEntity entity = portalProductUrlLogic.getByProductId(dto.getProductId());
            if (entity == null) {
                continue;
            }
            // An empty alias is stored as null, so both "" and null clear the alias.
            entity.setAlias(Strings.isNullOrEmpty(dto.getAlias()) ? null : dto.getAlias());
            portalProductUrlLogic.save(entity);
        }
        dbCache.reloadProduct();
    }

    @Override
    public void deleteLogoFile() throws IOException {
        if (Strings.isNullOrEmpty(relayClientConfig.getLogoFileName())) {
            return;
        }

        // deleteIfExists does not fail when the file is already gone, and the stored name is
        // cleared in either case.
        Files.deleteIfExists(Paths.get(RemoteEnv.getLogoDir(), relayClientConfig.getLogoFileName()));
        relayClientConfig.updateLogoFileName(null);
    }

    @Override
    public void updateLogoFile(String name, String body) throws IOException {
        Path logoDir = Paths.get(RemoteEnv.getLogoDir());
        // The name is resolved against the absolute, normalized directory. "../x" normalizes
        // outside baseDir, and "." resolves to baseDir itself. Both are rejected before any file
        // is touched.
        Path baseDir = logoDir.toAbsolutePath().normalize();
        Path logoFile = baseDir.resolve(name).normalize();
        if (!logoFile.startsWith(baseDir) || logoFile.equals(baseDir)) {
            throw new IOException("Invalid logo file name: " + name);
        }

        if (Files.notExists(logoDir)) {
            // createDirectory makes only the last level, so the parent of the logo directory must
            // already exist.
            Files.createDirectory(logoDir);
        }

        // This clears the old file and the stored name. Reusing the same name removes the old
        // file, then the next line writes it again.
        deleteLogoFile();

        // The body is Base64. Invalid input makes decode throw IllegalArgumentException, and then
        // the name below is not stored.
        Files.write(logoFile, BaseEncoding.base64().decode(body));
        relayClientConfig.updateLogoFileName(name);
    }
}
