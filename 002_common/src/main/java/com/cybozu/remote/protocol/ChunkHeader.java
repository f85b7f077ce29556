/*
 * Holds a chunk's routing and sequencing fields. Ordering compares only chunkNo, which ChunkStream
 * uses to sort the chunks of one request.
 */
package com.cybozu.remote.protocol;

/**
 * チャンクヘッダ. チャンク番号順に並ぶよう比較できます.
 */
public class ChunkHeader implements Comparable<ChunkHeader> {

    private ChunkCommandType commandType;

    /**
     * Written as a length-prefixed UTF-8 string; null is encoded as length -1.
     */
    private String remoteId;

    /** リクエスト ID. 制御チャンクでは null */
    private String requestId;

    /** リクエスト内のチャンク番号 (0 始まり). 制御チャンクでは 0 */
    private int chunkNo;

    /** リクエスト/レスポンスの最後のチャンクなら true */
    private boolean lastFlag;

    /** 端末種別. 制御チャンクでは null */
    private TerminalType terminalType;

    public ChunkCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(ChunkCommandType commandType) {
        this.commandType = commandType;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getChunkNo() {
        return chunkNo;
    }

    public void setChunkNo(int chunkNo) {
        this.chunkNo = chunkNo;
    }

    public boolean isLastFlag() {
        return lastFlag;
    }

    public void setLastFlag(boolean lastFlag) {
        this.lastFlag = lastFlag;
    }

    public TerminalType getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    @Override
    public int compareTo(ChunkHeader other) {
        // Only chunkNo is compared, so in ChunkStream's TreeSet two chunks with the same number
        // count as equal, and the second add is dropped.
        return Integer.compare(chunkNo, other.chunkNo);
    }
}
