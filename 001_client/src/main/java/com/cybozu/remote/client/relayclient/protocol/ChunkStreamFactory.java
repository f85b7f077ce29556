/*
 * Builds a ChunkStream per request from one static buffer size: once setChunkBufferSize stores a
 * positive value, each stream is an ExtendedChunkStream bound to the request id; otherwise a plain
 * ChunkStream is made and the id is ignored.
 */
package com.cybozu.remote.client.relayclient.protocol;

import com.cybozu.remote.protocol.ChunkStream;

public class ChunkStreamFactory {
  private static long chunkBufferSize = 0l;

  public static ChunkStream create(String requestId) {
    if (chunkBufferSize > 0) {
      return createExtendedChunkStream(requestId);
    } else {
      return createDefaultChunkStream();
    }
  }

  private static ChunkStream createDefaultChunkStream() {
    return new ChunkStream();
  }

  private static ChunkStream createExtendedChunkStream(String requestId) {
    return new ExtendedChunkStream(requestId, chunkBufferSize);
  }

  public static void setChunkBufferSize(long bufferSize) {
    chunkBufferSize = bufferSize;
  }
}
