/*
 * Deletes mobile users by id, but only when a mobile product exists; otherwise it throws
 * NotFoundException before deleting anything. After the deletion, the product data in DBCache is
 * reloaded so cached state reflects the removed users.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.MobileUserLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.MobileUserDeleteService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileUserDeleteServiceImpl implements MobileUserDeleteService {
    @Autowired
    private MobileProductLogic mobileProductLogic;
    @Autowired
    private MobileUserLogic mobileUserLogic;
    @Autowired
    private DBCache dbCache;


    @Override
    public void delete(List<String> userIds) {
        if (mobileProductLogic.getMobileProduct() == null) {
            throw new NotFoundException();
        }

        mobileUserLogic.delete(userIds);
        dbCache.reloadProduct();
    }
}
