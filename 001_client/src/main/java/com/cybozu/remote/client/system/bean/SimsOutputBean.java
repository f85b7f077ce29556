/*
 * Holds one page of Sim entries, with the pagination data in meta, as a single object for the JSON
 * response.
 */
package com.cybozu.remote.client.system.bean;

import java.util.List;

public class SimsOutputBean {
    private PaginationOutputBean meta;
    private List<SimOutputBean> sims;

    public PaginationOutputBean getMeta() {
        return meta;
    }

    public void setMeta(PaginationOutputBean meta) {
        this.meta = meta;
    }

    public List<SimOutputBean> getSims() {
        return sims;
    }

    public void setSims(List<SimOutputBean> sims) {
        this.sims = sims;
    }
}
