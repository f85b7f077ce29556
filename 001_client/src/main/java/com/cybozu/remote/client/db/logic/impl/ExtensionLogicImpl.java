/*
 * Lists the extension rows tied to one URL entity and stores new ones through the extension
 * repository, each call in a class-level transaction.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.ExtensionEntity;
import com.cybozu.remote.client.db.logic.ExtensionLogic;
import com.cybozu.remote.client.db.repository.ExtensionRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 追加処理情報ロジック実装。
 */
@Component
@Transactional
public class ExtensionLogicImpl implements ExtensionLogic {

    @Autowired
    private ExtensionRepository extensionRepository;

    @Override
    public List<ExtensionEntity> getListByUrlId(BigDecimal urlId) {
        // The derived query follows the extension's urlEntity association to its urlId, so only
        // extensions linked to that URL come back.
        return extensionRepository.findByUrlEntityUrlId(urlId);
    }

    @Override
    public void insert(ExtensionEntity extensionEntity) {
        // Spring Data's save merges an entity that already carries an ID, so this does not itself
        // reject an existing row.
        extensionRepository.save(extensionEntity);
    }
}
