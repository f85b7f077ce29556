/*
 * Buffers a request's chunks in memory until their body size, or a declared content length, goes
 * past chunkBufferSize, then spills them into a temp file managed by TempFileRepositoryManager.
 * addChunk records every header, keeps chunk 0 aside, and, once the stream is in disk mode, drains
 * the pending chunks through read() into a buffered output stream. Errors from the capacity check,
 * file creation or writes are kept in errorCode, and a nonzero code drops the chunks still in
 * memory. close flushes the file and marks it readable; in memory mode it appends the held header
 * chunk instead.
 */
package com.cybozu.remote.client.relayclient.protocol;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.relayclient.exception.RelayClientException;
import com.cybozu.remote.client.relayclient.exception.TempFileIOException;
import com.cybozu.remote.client.relayclient.exception.TempFileNotFoundException;
import com.cybozu.remote.client.relayclient.exception.TempFileRepositoryCapacityOverException;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkHeader;
import com.cybozu.remote.protocol.ChunkStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一定サイズまでのデータをメモリ、それを超えるデータをファイルで保管するように拡張したChunkStreamです。
 * 
 */
public class ExtendedChunkStream extends ChunkStream {
  /** ロガー */
  private Logger log = LoggerFactory.getLogger(ExtendedChunkStream.class);

  /** エラーコード */
  /** リポジトリ容量超過コード */
  private static final int CAPACITY_OVER = 1;
  /** ファイル作成失敗コード */
  private static final int FILE_NOT_FOUND = 2;
  /** IOエラーコード */
  private static final int IO_ERROR = 3;

  private static final int OUTPUT_BUFFER_SIZE = 1024 * 16;
  /**
   * Read once, when the class loads, from the Spring bean; it is passed with the buffer size when
   * the file output stream is opened.
   */
  private static final int DELAY_TIME =
      SpringUtil.getBean(RelayClientProperties.class).REQUEST_WRITE_DELAY_TIME;

  private boolean isOnMemory = true;

  private TempFile tempFile = null;
  private OutputStream out = null;
  private long chunkBufferSize;
  private long currentTotalBodySize = 0;
  private Set<ChunkHeader> chunkHeaders = Collections.synchronizedSet(new TreeSet<ChunkHeader>());
  private Chunk headerChunk = null;

  private String requestId;

  private long contentLength = -1;

  private Integer errorCode = null;

  /**
   * chunkBufferSize is the in-memory limit in bytes for body chunks; chunk 0 is not counted
   * against it.
   */
  ExtendedChunkStream(String requestId, long chunkBufferSize) {
    this.requestId = requestId;
    this.chunkBufferSize = chunkBufferSize;
  }

  /**
   * チャンクを追加します。
   * 
   * チャンクをメモリに保存している場合は閾値を超えるまでそのまま保存し、閾値に達すると現在まで保存しているチャンクをファイルと出力するストリームに書き込みます。
   * ファイルに書き込む場合、読み込みは未対応です。
   * 
   * @param chunk
   */
  @Override
  public void addChunk(Chunk chunk) {
    // The header is recorded and counted even when the stream is already in error, so
    // isEveryChunkReady can still see completion.
    chunkHeaders.add(chunk.getHeader());
    numberOfChunks++;
    // エラーの場合は追加しない
    if (isError()) {
      return;
    }
    if (chunk.getHeader().getChunkNo() != 0) {
      synchronizedAddChunk(chunk);
    } else {
      // Chunk 0 is held aside rather than queued, so it is never written to the file; in memory
      // mode close appends it last.
      headerChunk = chunk;
    }

    if (isOnMemory) {
      if (chunk.getHeader().getChunkNo() != 0) {
        currentTotalBodySize += chunk.getSize();
      }
      // Example: with a 1000-byte buffer and 600-byte chunks, the total is 600 after the first
      // chunk and 1200 after the second, which switches to disk mode.
      if (currentTotalBodySize > chunkBufferSize) {
        toDiskWritingMode();
      }
    }

    if (!isOnMemory) {
      byte[] body;
      // Each call drains every chunk that read() returns until it returns null, so chunks queued
      // before the switch reach the file first.
      while ((body = read()) != null) {
        writeToFile(body);
      }
    }
  }

  /**
   * このストリームをディスク書き込みモードに切り替えます。
   */
  private synchronized void toDiskWritingMode() {
    // The check is repeated inside the lock so only the first of two racing callers opens the
    // file.
    if (isOnMemory) {
      isOnMemory = false;
      processedChunkNo = 0;

      openStream();
    }
  }

  private void openStream() {
    // A positive declared content length is the better size estimate; otherwise the body bytes
    // buffered so far are used.
    long fileSize = contentLength > 0 ? contentLength : currentTotalBodySize;
    if (!TempFileRepositoryManager.canSaveFile(fileSize)) {
      setErrorCode(CAPACITY_OVER);
      return;
    }
    String fileName = getTmpFileName();
    // This local shadows the field; an unknown length goes to the repository as -1.
    long contentLength = this.contentLength >= 0 ? this.contentLength : -1;
    try {
      tempFile = TempFileRepositoryManager.createTempFile(fileName, contentLength);
      out = tempFile.openOutputStream(OUTPUT_BUFFER_SIZE, DELAY_TIME);
    } catch (FileNotFoundException e) {
      log.warn(requestId + ",ExtendedChunkStream.openStream:", e);
      setErrorCode(FILE_NOT_FOUND);
    } catch (IOException e) {
      log.warn(requestId + ",ExtendedChunkStream.openStream:", e);
      setErrorCode(IO_ERROR);
    }
  }

  public boolean isEveryChunkReady(int offset) {
    synchronized (chunkHeaders) {
      Iterator<ChunkHeader> it = chunkHeaders.iterator();
      // Headers are walked in the set's sorted order, and each must carry the next number counting
      // up from offset. Example: offset 0 with chunks 0, 1, 2 where 2 has the last flag gives
      // true; with chunks 0 and 2 it gives false, because 2 is not 1.
      int number = offset;
      while (it.hasNext()) {
        ChunkHeader chunkHeader = it.next();
        if (chunkHeader.getChunkNo() != number) {
          return false;
        }
        if (chunkHeader.isLastFlag()) {
          return true;
        }
        ++number;
      }
      // No header with the last flag has arrived yet.
      return false;
    }
  }

  private void writeToFile(byte[] body) {
    if (out == null) {
      return;
    }
    try {
      out.write(body);
    } catch (IOException e) {
      log.warn(requestId + ", ExtendedChunkStream.writeToFile", e);
      errorCode = IO_ERROR;
    }
  }

  private String getTmpFileName() {
    // Example: requestId "xa:b" gives "a_b_" followed by this object's hash code, so two streams
    // for one request get different names.
    return requestId.substring(1).replace(":", "_") + "_" + this.hashCode();
  }

  /**
   * contentLengthを指定します。 指定したContentLengthがバッファサイズを超える場合はファイルに書き込みます。
   * 
   * @param contentLength
   */
  @Override
  public void setContentLength(long contentLength) {
    // Negative values mean unknown and leave the current length and mode as they are.
    if (contentLength < 0) {
      return;
    }

    this.contentLength = contentLength;
    if (isOnMemory && this.contentLength > chunkBufferSize) {
      toDiskWritingMode();
      if (tempFile != null) {
        // The file was registered with the length known at opening, so the declared size is
        // updated to the new value.
        TempFileRepositoryManager.fixFileSize(tempFile, this.contentLength);
      }
    }
  }

  private void synchronizedAddChunk(Chunk chunk) {
    synchronized (chunks) {
      chunks.add(chunk);
    }
  }

  @Override
  public void close() {
    closeStream();

    // In disk mode the header chunk is left out; in memory mode it goes to the end of the queue.
    if (isOnMemory && headerChunk != null) {
      synchronizedAddChunk(headerChunk);
    }
    if (chunkHeaders != null) {
      chunkHeaders.clear();
      chunkHeaders = null;
    }
  }

  private void closeStream() {
    if (out != null) {
      try {
        out.flush();
        // The file is marked readable only after a successful flush; if the flush throws, its
        // state stays WRITING.
        TempFileRepositoryManager.readable(tempFile);
      } catch (IOException e) {
        log.warn(requestId + ", ExtendedChunkStream.close", e);
        setErrorCode(IO_ERROR);
      } finally {
        IOUtils.closeQuietly(out);
        out = null;
      }
    }
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  @Override
  public boolean isOnMemory() {
    return isOnMemory;
  }

  public TempFile getTempFile() {
    return tempFile;
  }

  public boolean isError() {
    return errorCode != null;
  }

  private void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
    // Dropping the queued chunks means nothing more is read from or written by this stream after
    // an error.
    chunks.clear();
  }

  /**
   * エラーコード
   * 
   * @return
   */
  public RelayClientException getError() {

    // Any code other than the two named ones, including a write failure, maps to
    // TempFileIOException.
    switch (errorCode) {
      /** リポジトリ容量超過コード */
      case CAPACITY_OVER:
        return new TempFileRepositoryCapacityOverException();
      /** ファイル作成失敗コード */
      case FILE_NOT_FOUND:
        return new TempFileNotFoundException();
      default:
        return new TempFileIOException();
    }
  }
}
