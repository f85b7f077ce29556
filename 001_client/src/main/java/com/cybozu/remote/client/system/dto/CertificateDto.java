/*
 * Carries a master certificate's invalid flag, friendly name, password and the products it gives
 * access to, as a mutable bean whose setters do no checks.
 */
package com.cybozu.remote.client.system.dto;

import java.util.List;

/**
 * マスター証明書の情報
 */
public class CertificateDto {
    /**
     * A new instance has invalid set to false until setInvalid is called.
     */
    private boolean invalid;
    private String friendlyName;
    private String password;
    private List<ProductAccessDto> productAccessDtos;

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<ProductAccessDto> getProductAccessDtos() {
        return productAccessDtos;
    }

    /**
     * The list is kept by reference, so later changes to the caller's list show through this
     * object.
     */
    public void setProductAccessDtos(List<ProductAccessDto> productAccessDtos) {
        this.productAccessDtos = productAccessDtos;
    }
}
