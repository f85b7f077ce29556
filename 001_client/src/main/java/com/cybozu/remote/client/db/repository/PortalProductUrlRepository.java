/*
 * Reads the links between portals and product URLs, moving through the productUrlEntity
 * association and from there to its product.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The browser-type list is sorted ascending by createTimestamp, the Spring Data default when no
 * direction is named. The single-result lookups filter on productUrlEntity.productUrlId or
 * productUrlEntity.productEntity.productId; each returns null if nothing matches and throws when
 * several links do.
 */
@Repository
public interface PortalProductUrlRepository extends JpaRepository<PortalProductUrlEntity, BigDecimal> {

    /**
     * ブラウザタイプを指定し、対象ブラウザタイプに紐づくポータル製品URL連携情報リストを作成日時順に取得します。
     *
     * @param browserType ブラウザタイプ
     * @return ポータル製品URL連携リスト
     */
    List<PortalProductUrlEntity> findByProductUrlEntityBrowserTypeOrderByCreateTimestamp(BigDecimal browserType);

    /**
     * 製品URLIDに一致するポータル製品URLを取得します。
     *
     * @param productUrlId 製品URLID
     * @return ポータル製品URL
     */
    PortalProductUrlEntity findByProductUrlEntityProductUrlId(BigDecimal productUrlId);

    /**
     * 配置先となるポータルの製品IDを指定し、連携されるポータル製品URLを取得します。
     *
     * @param deployDestProductId 配置先の製品ID
     * @return ポータル製品URL
     */
    PortalProductUrlEntity findByProductUrlEntityProductEntityProductId(BigDecimal deployDestProductId);

}
