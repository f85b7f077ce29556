package com.cybozu.remote.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 受信データを溜めておく可変長の FIFO バッファ.
 */
public class ByteArrayBuffer {

    private byte[] buffer = new byte[8192];

    /** 未読データの先頭 */
    private int start = 0;

    /** 未読データの末尾 (この位置は含まない) */
    private int end = 0;

    /**
     * src の先頭から position までのデータ (flip 前の書き込み済み部分) を末尾に追加します. src は変更しません.
     */
    public void write(ByteBuffer src) {
        int length = src.position();
        ensureCapacity(length);
        src.duplicate().flip().get(buffer, end, length);
        end += length;
    }

    /**
     * dst の容量分のデータを消費せずにコピーします. dst の position は末尾になります.
     *
     * @return 容量分のデータが無い場合は false (dst は変更しません)
     */
    public boolean readLookAhead(ByteBuffer dst) {
        if (!isReadable(dst.capacity())) {
            return false;
        }
        dst.clear();
        dst.put(buffer, start, dst.capacity());
        return true;
    }

    /**
     * @return length バイト以上の未読データがあれば true
     */
    public boolean isReadable(int length) {
        return end - start >= length;
    }

    /**
     * dst の容量分のデータを読み込み, 消費します. dst の元の position は無視します.
     *
     * @throws BufferUnderflowException 未読データが足りない場合
     */
    public void read(ByteBuffer dst) {
        if (!readLookAhead(dst)) {
            throw new BufferUnderflowException();
        }
        start += dst.capacity();
        if (start == end) {
            start = 0;
            end = 0;
        }
    }

    // 未読データを先頭に詰め, 足りなければ拡張する
    private void ensureCapacity(int length) {
        if (end + length <= buffer.length) {
            return;
        }
        int size = end - start;
        byte[] newBuffer = size + length <= buffer.length ? buffer
                : new byte[Math.max(buffer.length * 2, size + length)];
        System.arraycopy(buffer, start, newBuffer, 0, size);
        buffer = newBuffer;
        start = 0;
        end = size;
    }
}
