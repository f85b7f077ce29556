/*
 * Holds one EULA text per language (ja, en and zh) in separate fields, so each becomes its own
 * JSON property; any text that is not set stays null.
 */
package com.cybozu.remote.client.system.bean;

/**
 * 評価版のEULA文書
 */
public class EulaOutputBean {

    private String ja;

    private String en;

    private String zh;

    public String getJa() {
        return ja;
    }

    public void setJa(String ja) {
        this.ja = ja;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }
}
