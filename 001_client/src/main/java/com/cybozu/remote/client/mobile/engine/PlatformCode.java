package com.cybozu.remote.client.mobile.engine;

import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.commons.lang3.StringUtils;

/**
 * プラットフォームコードの列挙
 */
public enum PlatformCode
{
    /** android */
    ANDROID("4", "Android", "android"),
    /** iPhone */
    IOS("5", "iPhone", "ios"),
    ;

    /** ID */
    String id;

    /** プロダクト名「Android」「iPhone」 */
    String name;

    /** パラメーター値「android」「ios」 */
    String value;

    /**
     * コンストラクタ
     * @param id ID
     * @param name プロダクト名「Android」「iPhone」
     * @param value パラメーター値「android」「ios」
     */
    private PlatformCode(String id, String name, String value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * IDを返す。
     * @return ID
     */
    public String getId()
    {
        return id;
    }

    /**
     * プロダクト名「Android」「iPhone」を返す。
     * @return プロダクト名「Android」「iPhone」
     */
    public String getName()
    {
        return name;
    }

    /**
     * パラメーター値「android」「ios」を返す。
     * @return パラメーター値「android」「ios」
     */
    @JsonValue
    public String getValue()
    {
        return value;
    }

    /**
     * プロダクト名から半角スペースを取り除いた値を返す。
     * @return プロダクト名から半角スペースを取り除いた値
     */
    public String getNameWithoutSpace()
    {
        return StringUtils.replace(name, " ", "");
    }

    /**
     * IDからプラットフォームを1件取得する
     * @param platformId ID
     * @return プラットフォーム
     */
    public static PlatformCode find(String platformId)
    {
        for (PlatformCode platform: values())
        {
            if (platform.getId().equals(platformId))
            {
                return platform;
            }
        }
        return null;
    }

    /**
     * プロダクト名からプラットフォームを1件取得する
     * @param platformName プロダクト名
     * @return プラットフォーム
     */
    public static PlatformCode findByName(String platformName)
    {
        for (PlatformCode platform : values())
        {
            if (platform.getName().equalsIgnoreCase(platformName))
            {
                return platform;
            }
        }
        return null;
    }

    /**
     * 値からプラットフォームを1件取得する
     * @param platformValue 値
     * @return プラットフォーム
     */
    public static PlatformCode findByValue(String platformValue)
    {
        for (PlatformCode platform : values())
        {
            if (platform.getValue().equalsIgnoreCase(platformValue))
            {
                return platform;
            }
        }
        return null;
    }

    /**
     * デフォルトのPlatformCode
     * @return デフォルトのPlatformCode
     */
    public static PlatformCode getDefaultPlatform()
    {
        return IOS;
    }
}
