/*
 * When the stream it is attached to is closed, removes its file through TempFileRepositoryManager;
 * the stream argument itself is ignored.
 */
package com.cybozu.remote.client.relayclient.protocol;

import java.io.File;
import java.io.InputStream;

/**
 * ストリームを閉じた後、ファイルをリポジトリから削除する
 */
public class DeleteOnCloseDelegate implements CloseDelegate<InputStream> {
  private final File file;

  public DeleteOnCloseDelegate(File file) {
    this.file = file;
  }

  @Override
  public void close(InputStream value) {
    TempFileRepositoryManager.removeTempFile(file);
  }
}
