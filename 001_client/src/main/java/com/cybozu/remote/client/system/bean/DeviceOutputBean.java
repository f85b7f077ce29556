/*
 * Response describing one mobile device by numeric ID, telephone and model name. The ID is a
 * primitive long, so it reads 0 when it was never set.
 */
package com.cybozu.remote.client.system.bean;

/**
 * ユーザーのモバイル端末
 */
public class DeviceOutputBean {

    private long id;

    private String tel;

    private String modelName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
