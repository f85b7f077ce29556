/*
 * Reads extension-area rows that belong to one URL, keyed by BigDecimal ID.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ExtensionEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByUrlEntityUrlId walks the urlEntity association to its urlId, so the filter joins through
 * the URL instead of reading a plain column.
 */
@Repository
public interface ExtensionRepository extends JpaRepository<ExtensionEntity, BigDecimal> {

    /**
     * 対象URLIDに紐付く拡張領域を取得する
     *
     * @param urlId URLID
     * @return 検索の結果の拡張領域の一覧
     */
    List<ExtensionEntity> findByUrlEntityUrlId(BigDecimal urlId);

}
