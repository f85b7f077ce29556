/*
 * Page metadata for list responses: the total count, the page size, the start and end positions,
 * and whether a further page exists. All fields are primitive, so unset values serialize as 0 and
 * false, and nothing here computes them or checks them against each other.
 */
package com.cybozu.remote.client.system.bean;

/**
 * ページネーション
 */
public class PaginationOutputBean {

    private int total;

    private int pageSize;

    private int start;

    private int end;

    private boolean hasNext;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Because the getter is named isHasNext, Jackson names this property hasNext.
     */
    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
