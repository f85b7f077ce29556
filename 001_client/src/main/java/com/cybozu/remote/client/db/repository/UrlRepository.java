/*
 * Supplies URL records sorted by path length, longest first, through an explicit JPQL query.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.UrlEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UrlRepository extends JpaRepository<UrlEntity, BigDecimal> {

    /**
     * パスの長い順にURL情報のリストを取得します。
     *
     * @return パスの長い順に並べたURL情報のリスト
     */
    @Query("select u from UrlEntity u order by LENGTH(u.path) desc")
    List<UrlEntity> findByOrderByPathLength();

}
