package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductUserEntity;

import java.math.BigDecimal;
import java.util.List;

/**
 * Same shape as MobileUserRepositoryCustom; only the entity type and the kind of ID in the list
 * differ.
 */
public interface ProductUserRepositoryCustom {

    /**
     * 検索条件に一致するユーザ情報一覧を取得します。
     *
     * @param productUserIds 製品ユーザIDリスト
     * @param conditions ユーザ名の検索語リスト
     * @param isNewer 新しい順にソートする場合は true。古い順にソートする場合は false。
     * @return 検索条件に一致するユーザ情報一覧
     */
    List<ProductUserEntity> search(List<BigDecimal> productUserIds, List<String> conditions, boolean isNewer);

}
