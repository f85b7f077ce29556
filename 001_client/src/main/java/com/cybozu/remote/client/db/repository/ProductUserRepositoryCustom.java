package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductUserEntity;

import java.math.BigDecimal;
import java.util.List;

public interface ProductUserRepositoryCustom {

    /**
     * 検索条件に一致するユーザ情報一覧を取得します。
     *
     * @param productIds 製品の製品IDリスト
     * @param userIds ユーザIDリスト
     * @param isNewer 新しい順にソートする場合は true。古い順にソートする場合は false。
     * @return 検索条件に一致するユーザ情報一覧
     */
    List<ProductUserEntity> search(List<BigDecimal> productIds, List<String> userIds, boolean isNewer);

}
