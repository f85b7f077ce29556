package com.cybozu.remote.common.constant;

/**
 * 支払い種別. ID はライセンス情報の payment_type_id に一致します.<br>
 * 年間契約 (YEARLY) のみ失効日で失効します.
 */
public enum PaymentType {
    YEARLY(1),
    PERPETUAL(2);

    private final int id;

    PaymentType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * ID から支払い種別を取得します.
     *
     * @param id payment_type_id
     * @return 支払い種別. 該当しない場合は null
     */
    public static PaymentType find(int id) {
        for (PaymentType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
