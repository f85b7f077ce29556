/*
 * Lists the four mobile actions by their lowercase wire names and maps an incoming action string
 * back to its constant.
 */
package com.cybozu.remote.client.mobile.engine;

/**
 * CybozuMobileアクション
 */
public enum CybozuMobileActionEnum
{
    /** デバイスの登録、及びライセンスチェックを行う。*/
    Connect("connect"),
    /** デバイス情報、ユーザ情報の認証を行う。*/
    Auth("auth"),
    /** セキュリティポリシーを返す。*/
    Security("security"),
    /** デバイスログをサーバに送信する。*/
    Log("log"),
    ;

    /** 固有の名前 */
    private String name;

    private CybozuMobileActionEnum(String name)
    {
        this.name = name;
    }

    /**
     * 固有の名前を取得する
     * @return 固有の名前
     */
    public String getName()
    {
        return name;
    }

    /**
     * 名前からアクションを取得する
     * @param action CybozuMobileアクション名
     * @return アクションの列挙型。見つからない場合はnull
     */
    public static CybozuMobileActionEnum find(String action)
    {
        // A linear scan ignores case, so "AUTH" gives Auth; an unknown or null action matches
        // nothing and returns null.
        for (CybozuMobileActionEnum value: values())
        {
            //大文字小文字は区別しない
            if (value.getName().equalsIgnoreCase(action))
            {
                return value;
            }
        }
        return null;
    }
}
