package com.cybozu.remote.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * チャンクとネットワーク上のバイト列を相互に変換します.
 *
 * <p>フレーム (数値はすべてビッグエンディアン):</p>
 * <pre>
 * int    マジックナンバー 1367503234 (0x51827182)
 * int    ペイロードのバイト数 (size)
 * byte[] ペイロード (size バイト)
 * </pre>
 * <p>ペイロード:</p>
 * <pre>
 * int    コマンド種別 ID ({@link ChunkCommandType#getId()})
 * 文字列 リモート ID
 * 文字列 リクエスト ID
 * int    チャンク番号
 * byte   最終フラグ (1 = 最後のチャンク, 0 = 続きあり)
 * int    端末種別 ID ({@link TerminalType#getId()}, 未指定は 0)
 * byte[] ボディ (ペイロードの残り全部, 0 バイトも可)
 * </pre>
 * <p>文字列は int のバイト数 (null は -1) と UTF-8 のバイト列で表します.</p>
 */
public class ChunkSerializer {

    /** フレーム先頭のマジックナンバー */
    public static final int MAGIC_NUMBER = 1367503234;

    /**
     * チャンクをフレーム (マジックナンバー, サイズ, ペイロード) に変換します.
     *
     * @param chunk チャンク
     * @return フレーム全体. flip 済みでそのまま書き込めます
     */
    public static ByteBuffer toByteBuffer(Chunk chunk) {
        ChunkHeader header = chunk.getHeader();
        byte[] remoteId = toBytes(header.getRemoteId());
        byte[] requestId = toBytes(header.getRequestId());
        int size = 4 + stringSize(remoteId) + stringSize(requestId) + 4 + 1 + 4 + chunk.getSize();

        ByteBuffer buffer = ByteBuffer.allocate(8 + size);
        buffer.putInt(MAGIC_NUMBER);
        buffer.putInt(size);
        buffer.putInt(header.getCommandType().getId());
        putString(buffer, remoteId);
        putString(buffer, requestId);
        buffer.putInt(header.getChunkNo());
        buffer.put((byte) (header.isLastFlag() ? 1 : 0));
        buffer.putInt(header.getTerminalType() == null ? 0 : header.getTerminalType().getId());
        if (chunk.getBody() != null) {
            buffer.put(chunk.getBody());
        }
        buffer.flip();
        return buffer;
    }

    /**
     * フレームの先頭 8 バイトに続くペイロードをチャンクに変換します.
     *
     * @param buffer ペイロード. position に関係なく先頭 (index 0) から limit まで読みます
     * @return チャンク. ボディは null になりません
     */
    public static Chunk toChunk(ByteBuffer buffer) {
        ByteBuffer in = buffer.duplicate().rewind();
        Chunk chunk = new Chunk();
        ChunkHeader header = chunk.getHeader();
        header.setCommandType(ChunkCommandType.find(in.getInt()));
        header.setRemoteId(getString(in));
        header.setRequestId(getString(in));
        header.setChunkNo(in.getInt());
        header.setLastFlag(in.get() == 1);
        header.setTerminalType(TerminalType.find(in.getInt()));
        byte[] body = new byte[in.remaining()];
        in.get(body);
        chunk.setBody(body);
        return chunk;
    }

    private static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    private static int stringSize(byte[] value) {
        return 4 + (value == null ? 0 : value.length);
    }

    private static void putString(ByteBuffer buffer, byte[] value) {
        if (value == null) {
            buffer.putInt(-1);
        } else {
            buffer.putInt(value.length);
            buffer.put(value);
        }
    }

    private static String getString(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0) {
            return null;
        }
        byte[] value = new byte[length];
        in.get(value);
        return new String(value, StandardCharsets.UTF_8);
    }
}
