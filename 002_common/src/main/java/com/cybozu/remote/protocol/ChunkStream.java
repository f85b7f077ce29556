/*
 * Collects one request's chunks in a TreeSet ordered by chunk number and hands bodies back
 * strictly in sequence. read returns only the next expected number, so a missing chunk blocks
 * everything after it. isEveryChunkReady checks that the unread chunks run without gaps up to one
 * with the last flag. setContentLength, close and isOnMemory do nothing special here and can be
 * overridden by subclasses.
 */
package com.cybozu.remote.protocol;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 1 リクエスト分のチャンクをチャンク番号順に保持し, 順にボディを読み出すストリーム (メモリ上).
 */
public class ChunkStream {

    /** 追加されたチャンクの数 (チャンク 0 を含む) */
    protected int numberOfChunks = 0;

    /** 読み出し済みの最後のチャンク番号. 未読なら -1 */
    protected int processedChunkNo = -1;

    /** 未読のチャンク (チャンク番号順). 操作時は chunks で同期すること */
    protected final SortedSet<Chunk> chunks = new TreeSet<>(Comparator.comparing(Chunk::getHeader));

    public void addChunk(Chunk chunk) {
        synchronized (chunks) {
            // Adding a chunk whose number is already present leaves the set unchanged, because
            // ordering is by chunkNo alone.
            chunks.add(chunk);
        }
        numberOfChunks++;
    }

    /**
     * 次の番号 (processedChunkNo + 1) のチャンクのボディを取り出します.
     *
     * @return ボディ. 次のチャンクがまだ届いていない場合は null
     */
    public byte[] read() {
        synchronized (chunks) {
            // For example, with processedChunkNo -1 and chunks 1 and 2 held, this returns null
            // until chunk 0 arrives.
            if (chunks.isEmpty() || chunks.first().getHeader().getChunkNo() != processedChunkNo + 1) {
                return null;
            }
            Chunk chunk = chunks.first();
            chunks.remove(chunk);
            // Advances only after a successful removal, so the next call looks for the following
            // number.
            processedChunkNo++;
            return chunk.getBody();
        }
    }

    /**
     * Content-Length を通知します. メモリ上のストリームでは何もしません.
     */
    public void setContentLength(long contentLength) {
    }

    /**
     * 書き込みを終えます. メモリ上のストリームでは何もしません.
     */
    public void close() {
    }

    public boolean isOnMemory() {
        return true;
    }

    /**
     * @return 未読のチャンクが番号の抜けなく最終チャンクまで揃っていれば true
     */
    public boolean isEveryChunkReady() {
        return isEveryChunkReady(0);
    }

    /**
     * @param offset 最初のチャンク番号 (読み出し済みのチャンクより後から数えます). サブクラスが保持するチャンクの起点に合わせて上書きします
     * @return 未読のチャンクが番号の抜けなく最終チャンクまで揃っていれば true
     */
    public boolean isEveryChunkReady(int offset) {
        synchronized (chunks) {
            // Starts at whichever is later, the offset or the next unread number; for example,
            // with processedChunkNo 2 and offset 0, counting starts at 3.
            int number = Math.max(offset, processedChunkNo + 1);
            for (Chunk chunk : chunks) {
                // With chunks 3 and 5 held and counting starting at 3, chunk 5 fails here because
                // 4 is missing.
                if (chunk.getHeader().getChunkNo() != number++) {
                    return false;
                }
                if (chunk.getHeader().isLastFlag()) {
                    // Stops at the first last-flagged chunk; chunks after it are not checked.
                    return true;
                }
            }
            // Reached when the set is empty or when no held chunk carries the last flag.
            return false;
        }
    }

    public int getNumberOfChunks() {
        return numberOfChunks;
    }

    public int getProcessedChunkNo() {
        return processedChunkNo;
    }
}
