/*
 * Finds mobile SIMs by exact phone number, or by a pattern matched against phone, mail and
 * remarks.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileSimEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Like keeps each argument as given, so callers add the wildcards; the arguments bind to tel, mail
 * and remarks in order and are OR-joined.
 */
@Repository
public interface MobileSimRepository extends JpaRepository<MobileSimEntity, BigDecimal> {

    /**
     * 電話番号が一致するモバイルSIMを取得します。
     *
     * @param tel 電話番号
     * @return 一致するモバイルSIM
     */
    MobileSimEntity findByTel(String tel);

    /**
     * 電話番号/Emailアドレス/備考が一致するモバイルSIMを取得します。
     *
     * @param keyword キーワード
     * @return 一致するモバイルSIM
     */
    List<MobileSimEntity> findByTelLikeOrMailLikeOrRemarksLike(String keyword, String keyword2, String keyword3);
}
