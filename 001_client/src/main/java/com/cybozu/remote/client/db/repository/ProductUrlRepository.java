package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductUrlEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductUrlRepository extends JpaRepository<ProductUrlEntity, BigDecimal> {

    /**
     * 製品IDを指定し、URL情報リストを取得します。
     *
     * @param productId 製品ID
     * @return URL情報リスト
     */
    List<ProductUrlEntity> findByProductEntityProductId(BigDecimal productId);

    /**
     * URL IDを指定し、URL情報を取得します。
     *
     * @param urlId URLID
     * @return URL情報
     */
    ProductUrlEntity findByUrlEntityUrlId(BigDecimal urlId);

    /**
     * 製品ID、ブラウザタイプを指定し、URL情報リストを取得します。
     *
     * @param productId 製品ID
     * @param browserType ブラウザタイプ
     * @return URL情報リスト
     */
    List<ProductUrlEntity> findByProductEntityProductIdAndBrowserType(BigDecimal productId, BigDecimal browserType);

    /**
     * 製品ID紐づくURL情報リストを削除します。
     *
     * @param productId 製品ID
     */
    void deleteByProductEntityProductId(BigDecimal productId);
}
