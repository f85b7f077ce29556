/*
 * Lists and inserts URL rows through UrlRepository, with each call in a transaction from the
 * class-level @Transactional.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.UrlLogic;
import com.cybozu.remote.client.db.repository.UrlRepository;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UrlLogicImpl implements UrlLogic {

    @Autowired
    private UrlRepository urlRepository;

    @Override
    public List<UrlEntity> getAllOrderByPathLength() {
       // The derived query name gives no direction, so rows come back in ascending pathLength
       // order.
       return this.urlRepository.findByOrderByPathLength();
    }

    @Override
    public void insert(UrlEntity urlEntity) {
        this.urlRepository.save(urlEntity);
    }
}
