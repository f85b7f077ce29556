package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.GroupTreeDto;
import com.cybozu.remote.client.system.session.ProductSession;

public interface GroupTreeService {

    GroupTreeDto getTree(ProductSession productSession);

    GroupTreeDto open(String targetEntryId, ProductSession productSession);

    void close(String targetEntryId, ProductSession productSession);

    void select(String targetEntryId, ProductSession productSession);

}
