/*
 * Classifies products as CYBOZU_PRODUCT or THIRD_PARTY_PRODUCT, either by the numeric id stored
 * for them or by probing a URL. findById compares BigDecimal values numerically, and findByUrl
 * gets the APIServerCreator bean from the Spring context and calls create on the URL, treating any
 * runtime failure as a third-party product.
 */
package com.cybozu.remote.client.system.constant;

import com.cybozu.remote.client.system.api.APIServerCreator;
import com.cybozu.remote.common.util.SpringUtil;

import java.math.BigDecimal;

/**
 * 製品の種類です. IDはproduct.product_typeの値です.
 */
public enum ProductType {
    /** サイボウズ製品 */
    CYBOZU_PRODUCT(new BigDecimal(1)),
    /** 外部製品(サイボウズ製品以外のWebサイト) */
    THIRD_PARTY_PRODUCT(new BigDecimal(2));

    private final BigDecimal id;

    ProductType(BigDecimal id) {
        this.id = id;
    }

    public BigDecimal getId() {
        return id;
    }

    public boolean isCybozuProduct() {
        return this == CYBOZU_PRODUCT;
    }

    public boolean isThirdParty() {
        return this == THIRD_PARTY_PRODUCT;
    }

    /**
     * IDから製品の種類を取得します.
     *
     * @param id ID(スケールは問わない)
     * @return 製品の種類. 該当しない場合はnull
     */
    public static ProductType findById(BigDecimal id) {
        for (ProductType type : values()) {
            // compareTo ignores scale, so both 2.0 and 2 match THIRD_PARTY_PRODUCT, which equals
            // would not do; a null id throws NullPointerException.
            if (type.id.compareTo(id) == 0) {
                return type;
            }
        }
        return null;
    }

    /**
     * URLの接続先の製品の種類を判定します.<br>
     * 判定規則: そのURLでサイボウズ連携API(time/auth)の接続が成立する
     * ({@link APIServerCreator#create(String)}が成功する)ならサイボウズ製品,
     * 接続できない・APIとして応答しない・URLが不正ならすべて外部製品とします.
     *
     * @param url アクセスポイント
     * @return 製品の種類(nullは返さない)
     */
    public static ProductType findByUrl(String url) {
        try {
            // The value returned by create is discarded; only whether the call completes without
            // an exception decides the result.
            SpringUtil.getBean(APIServerCreator.class).create(url);
            return CYBOZU_PRODUCT;
        } catch (RuntimeException e) {
            return THIRD_PARTY_PRODUCT;
        }
    }
}
