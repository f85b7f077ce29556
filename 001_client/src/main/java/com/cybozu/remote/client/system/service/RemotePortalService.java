/*
 * Declares reading and updating the remote portal's product selection, product aliases and logo;
 * only the two logo file operations declare IOException.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.RemotePortalAliasDto;
import com.cybozu.remote.client.system.dto.RemotePortalLogoDto;
import com.cybozu.remote.client.system.dto.RemotePortalProductDto;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public interface RemotePortalService {

    List<RemotePortalProductDto> getProducts();

    RemotePortalLogoDto getLogo();

    /**
     * Takes the selected identifiers as a list, unlike the set used for the convertible product
     * update, so order and duplicates are kept as passed.
     */
    void updateProducts(List<BigDecimal> selectedProductIds);

    void updateProductAliases(List<RemotePortalAliasDto> productAliases);

    void deleteLogoFile() throws IOException;

    /**
     * Receives the logo image as a String together with its original file name, not as bytes or a
     * file.
     */
    void updateLogoFile(String originalFilename, String logoImage) throws IOException;
}
