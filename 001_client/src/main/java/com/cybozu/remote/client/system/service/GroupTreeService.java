/*
 * Group tree operations that each take a ProductSession; getTree and open return a GroupTreeDto,
 * while close and select, keyed by group id, return nothing.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.GroupTreeDto;
import com.cybozu.remote.client.system.session.ProductSession;

public interface GroupTreeService {

    GroupTreeDto getTree(ProductSession productSession);

    GroupTreeDto open(String groupId, ProductSession productSession);

    void close(String groupId, ProductSession productSession);

    void select(String groupId, ProductSession productSession);

}
