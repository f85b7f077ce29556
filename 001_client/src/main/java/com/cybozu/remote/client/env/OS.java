/*
 * Holds operating system facts as plain mutable properties: a name, an architecture and a
 * distribution string. Each getter returns exactly what its setter last stored, or null if that
 * setter was never called.
 */
package com.cybozu.remote.client.env;

/**
 * OS 情報を保持するデータクラス.
 */
public class OS {

    /** OS 名. */
    private String name;
    /** アーキテクチャ. */
    private String arch;
    /** ディストリビューション (Linux のリリースファイルの内容). */
    private String distribution;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }
}
