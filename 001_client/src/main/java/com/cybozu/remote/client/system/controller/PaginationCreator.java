/*
 * Computes a paging window for a list of totalCount items, using the configured page size. Start
 * and end are 1-based and inclusive, and hasNext tells whether items remain after end. An invalid
 * page yields start 0 and end 0; a page past the data yields start greater than end. Callers check
 * for both cases before slicing.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaginationCreator {

    @Autowired
    private RelayClientProperties relayClientProperties;

    public PaginationOutputBean createPaginationOutputBean(int totalCount, int page) {
        // The page size comes from RelayClientProperties.
        int displayCount = relayClientProperties.MAX_DISPLAY_NUMBER_OF_ITEMS_IN_LIST;
        PaginationOutputBean paginationOutputBean = new PaginationOutputBean();
        paginationOutputBean.setTotal(totalCount);
        paginationOutputBean.setPageSize(displayCount);

        // The offset is 0-based; page 1 gives 0, and page 0 or below gives a negative offset when
        // the page size is positive.
        int start = (page - 1) * displayCount; // このstartから表示を開始する。
        if (start < 0) {
            paginationOutputBean.setStart(0);
            paginationOutputBean.setEnd(0);
            paginationOutputBean.setHasNext(false);
            return paginationOutputBean;
        }
        // The offset is shifted to a 1-based position; for example, offset 40 becomes start 41.
        paginationOutputBean.setStart(start + 1);

        // Taking page size 20 and 45 items, page 3 gives offset 40, and 60 >= 45 so end is 45 with
        // no next page. Page 2 gives offset 20, and 40 < 45 so end is 40 with a next page. With 0
        // items, page 1 gives start 1 and end 0, which callers treat as empty.
        if (start + displayCount >= totalCount) {
            paginationOutputBean.setEnd(totalCount);
            paginationOutputBean.setHasNext(false);
            return paginationOutputBean;
        }
        paginationOutputBean.setEnd(start + displayCount);
        paginationOutputBean.setHasNext(true);
        return paginationOutputBean;
    }
}
