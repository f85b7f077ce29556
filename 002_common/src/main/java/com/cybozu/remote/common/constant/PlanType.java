package com.cybozu.remote.common.constant;

/**
 * プラン種別. ID はライセンス情報の plan_id に一致します.
 */
public enum PlanType {
    TRIAL(1, "trial"),
    STANDARD(2, "standard"),
    PREMIUM(3, "premium");

    private final int id;

    private final String name;

    PlanType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return API で返すプラン名
     */
    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * ID からプラン種別を取得します.
     *
     * @param id plan_id
     * @return プラン種別. 該当しない場合は null
     */
    public static PlanType find(int id) {
        for (PlanType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
