/*
 * Request that changes the admin password. It carries the current password, which @ValidPassword
 * checks, plus a new password and its confirmation, which @Equals compares by field name.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.Equals;
import com.cybozu.remote.client.system.validation.ValidPassword;

import jakarta.validation.constraints.NotEmpty;

/**
 * 管理者パスワードの変更
 */
@Equals(input = "password", confirm = "passwordConfirm", code = ValidationErrorCode.PASSWORD_MISMATCH)
public class PasswordUpdateInputBean {

    /**
     * There is no NotEmpty here, so every check on the current password comes from ValidPassword.
     */
    @ValidPassword
    private String currentPassword;

    @NotEmpty(message = "required")
    private String password;

    private String passwordConfirm;

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }
}
