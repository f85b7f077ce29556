/*
 * One protocol unit: a header with routing and ordering fields plus a raw byte body, which may be
 * null.
 */
package com.cybozu.remote.protocol;

/**
 * リレーサーバーとやり取りするチャンク (ヘッダとボディ).
 */
public class Chunk {

    /**
     * Final and created with the chunk, so it is filled in through its setters; ChunkStream orders
     * chunks by it.
     */
    private final ChunkHeader header = new ChunkHeader();

    private byte[] body;

    public ChunkHeader getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * @return ボディのバイト数. ボディが無い場合は 0
     */
    public int getSize() {
        // A null body counts as 0 bytes, matching an empty body on the wire.
        return body == null ? 0 : body.length;
    }

    @Override
    public String toString() {
        // Prints header fields and the body size only, never the body bytes.
        return "Chunk[commandType=" + header.getCommandType() + ", remoteId=" + header.getRemoteId()
                + ", requestId=" + header.getRequestId() + ", chunkNo=" + header.getChunkNo()
                + ", lastFlag=" + header.isLastFlag() + ", terminalType=" + header.getTerminalType()
                + ", size=" + getSize() + "]";
    }
}
