/*
 * Stores named configuration values through RemoteConfigRepository, one row per name keyed by that
 * name. update inserts or overwrites a value, and findValue reads it back as an Optional.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.RemoteConfigEntity;
import com.cybozu.remote.client.db.logic.RemoteConfigLogic;
import com.cybozu.remote.client.db.repository.RemoteConfigRepository;
import com.cybozu.remote.client.util.StringUtil;

import jakarta.transaction.Transactional;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class RemoteConfigLogicImpl implements RemoteConfigLogic {

    @Autowired
    private RemoteConfigRepository remoteConfigRepository;

    @Override
    public void update(String name, String value) {
        Optional<RemoteConfigEntity> result = this.remoteConfigRepository.findById(name);

        RemoteConfigEntity entity;
        // An existing row keeps its name, and only its content is replaced below. A new row gets
        // its name set here before the content.
        if (result.isPresent()) {
            // 既存の設定があれば更新する
            entity = result.get();
        } else {
            entity = new RemoteConfigEntity();
            entity.setName(name);
        }
        // 値の長さを最大1000文字に制限する
        entity.setContent(StringUtil.exceptOverSize(value, 1000));

        remoteConfigRepository.save(entity);
    }

    @Override
    public Optional<String> findValue(String name) {
        // An absent row gives an empty Optional, and so does a row whose content is null, because
        // Optional.map returns empty when the mapper returns null.
        return this.remoteConfigRepository.findById(name).map(RemoteConfigEntity::getContent);
    }

}
