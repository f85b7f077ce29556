/*
 * Request that sets the first admin password. @Equals compares password with passwordConfirm by
 * field name and reports PASSWORD_MISMATCH when they differ. Only password is marked NotEmpty, so
 * the confirm field is checked only through that comparison.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.validation.Equals;

import jakarta.validation.constraints.NotEmpty;

/**
 * 管理者パスワードの初期設定
 */
@Equals(input = "password", confirm = "passwordConfirm", code = ValidationErrorCode.PASSWORD_MISMATCH)
public class PasswordInputBean {

    @NotEmpty(message = "required")
    private String password;

    private String passwordConfirm;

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
