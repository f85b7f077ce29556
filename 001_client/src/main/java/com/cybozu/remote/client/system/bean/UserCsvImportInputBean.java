/*
 * Adds an identity type to the shared CSV import input; if it is absent, validation fails with the
 * message "required".
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.UserIdentifierType;

import jakarta.validation.constraints.NotNull;

public class UserCsvImportInputBean extends CsvImportInputBean {

    @NotNull(message = "required")
    private UserIdentifierType identityType;

    public UserIdentifierType getIdentityType() {
        return identityType;
    }

    public void setIdentityType(UserIdentifierType identityType) {
        this.identityType = identityType;
    }
}
