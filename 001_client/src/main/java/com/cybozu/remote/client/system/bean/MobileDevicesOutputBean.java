/*
 * Listing output pairing PaginationOutputBean metadata with a list of MobileDeviceOutputBean
 * entries; both are stored by reference exactly as given.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

public class MobileDevicesOutputBean {

    private PaginationOutputBean meta;

    private List<MobileDeviceOutputBean> devices;


    public PaginationOutputBean getMeta() {
        return meta;
    }

    public void setMeta(PaginationOutputBean meta) {
        this.meta = meta;
    }

    public List<MobileDeviceOutputBean> getDevices() {
        return devices;
    }

    public void setDevices(List<MobileDeviceOutputBean> devices) {
        this.devices = devices;
    }

}
