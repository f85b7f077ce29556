package com.cybozu.remote.client.system.constant;

/**
 * 証明書アーカイブのインポート状況です.
 */
public enum ImportStatus {
    /** 未登録 */
    NOT_REGISTERED,
    /** インポート中(中継サーバへ再接続中) */
    IMPORTING,
    /** 完了 */
    FINISHED
}
