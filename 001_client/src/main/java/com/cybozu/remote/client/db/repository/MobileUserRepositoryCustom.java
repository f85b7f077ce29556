package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileUserEntity;

import java.math.BigDecimal;
import java.util.List;

/**
 * Same search shape as ProductUserRepositoryCustom: an ID list, then name terms, then the sort
 * direction flag.
 */
public interface MobileUserRepositoryCustom {

    /**
     * 検索条件に一致するユーザ情報一覧を取得します。
     *
     * @param mobileUserIds モバイルユーザIDリスト
     * @param conditions ユーザ名の検索語リスト
     * @param isNewer 新しい順にソートする場合は true。古い順にソートする場合は false。
     * @return 検索条件に一致するユーザ情報一覧
     */
    List<MobileUserEntity> search(List<BigDecimal> mobileUserIds, List<String> conditions, boolean isNewer);
}
