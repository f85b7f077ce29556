/*
 * Maps each chunk command to the integer written into the chunk header. The ids are not
 * contiguous: 0 to 3, then 11 to 15.
 */
package com.cybozu.remote.protocol;

/**
 * チャンクのコマンド種別. ID はチャンクヘッダに書き込む値です.
 */
public enum ChunkCommandType {
    /** ユーザーの HTTP リクエスト/レスポンス */
    NORMAL_CHUNK(0),
    CLIENT_REQUEST_CONNECT(1),
    CLIENT_REQUEST_HEARTBEAT(2),
    CLIENT_REQUEST_LICENSE(3),
    SERVER_RESPONSE_HEARTBEAT(11),
    SERVER_REQUEST_RECONNECT(12),
    SERVER_REQUEST_LICENSE(13),
    SERVER_REQUEST_LICENSEOVER(14),
    SERVER_REQUEST_STOPCLIENT(15);

    private final int id;

    ChunkCommandType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @param id コマンド種別 ID
     * @return コマンド種別. 該当しない場合は null
     */
    public static ChunkCommandType find(int id) {
        // Linear search over all constants; an unknown id such as 4 returns null, and the
        // deserializer stores that null as the command type.
        for (ChunkCommandType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
