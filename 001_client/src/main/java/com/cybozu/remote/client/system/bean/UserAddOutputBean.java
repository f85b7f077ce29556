/*
 * Carries the number of users added as a single int count.
 */
package com.cybozu.remote.client.system.bean;

/**
 * ユーザー追加の結果
 */
public class UserAddOutputBean {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
