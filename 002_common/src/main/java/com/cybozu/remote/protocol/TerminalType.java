package com.cybozu.remote.protocol;

/**
 * リクエスト元の端末種別.<br>
 * ID はチャンクヘッダに書き込む値で, サイボウズ API の typ パラメータ (ブラウザ種別) にも使います.
 * エンコーディングはエラーページなどクライアントが生成するページの文字コードです.
 */
public enum TerminalType {
    PC(1, "UTF-8"),
    CELLULAR(2, "MS932"),
    MVNO(3, "UTF-8");

    private final int id;

    private final String encoding;

    TerminalType(int id, String encoding) {
        this.id = id;
        this.encoding = encoding;
    }

    public int getId() {
        return id;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * @param id 端末種別 ID
     * @return 端末種別. 該当しない場合は null
     */
    public static TerminalType find(int id) {
        for (TerminalType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
