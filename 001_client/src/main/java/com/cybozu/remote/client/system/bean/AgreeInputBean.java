/*
 * Input holding an agreement flag; validation fails with message key not_agree unless agree is
 * true, and the field defaults to false.
 */
package com.cybozu.remote.client.system.bean;

import jakarta.validation.constraints.AssertTrue;

public class AgreeInputBean {
    @AssertTrue(message = "not_agree")
    private boolean agree;

    public boolean isAgree() {
        return agree;
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

}
