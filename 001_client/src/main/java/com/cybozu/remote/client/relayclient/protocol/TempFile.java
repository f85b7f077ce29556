/*
 * A File that can open a buffered output stream on itself, optionally slowed by a pause each time
 * a batch of bytes is passed on to the file.
 */
package com.cybozu.remote.client.relayclient.protocol;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * テンポラリーファイルリポジトリ内のファイル
 */
public class TempFile extends File {
  private static final long serialVersionUID = 1L;

  public TempFile(String path) {
    super(path);
  }

  /**
   * このファイルに書き込むストリームを開きます。
   * 
   * @param bufferSize バッファサイズ
   * @param delayMillis バッファをファイルに書き出すたびにスレッドを待機させる時間（ミリ秒）。0以下なら待機しない
   * @return 出力ストリーム
   * @throws IOException
   */
  public OutputStream openOutputStream(int bufferSize, int delayMillis) throws IOException {
    OutputStream file = new FileOutputStream(this);
    // With a delay of zero or less, the result is a plain BufferedOutputStream with no pauses.
    if (delayMillis <= 0) {
      return new BufferedOutputStream(file, bufferSize);
    }
    // BufferedOutputStream passes whole batches to this array write, so the pause happens once per
    // batch rather than once per byte. For example, a buffer of 8192 bytes with a 10 ms delay
    // pauses 10 ms for every 8192 bytes written.
    return new BufferedOutputStream(new FilterOutputStream(file) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // sleepUninterruptibly keeps waiting through interrupts and restores the interrupt flag
        // once the wait is over.
        Uninterruptibles.sleepUninterruptibly(delayMillis, TimeUnit.MILLISECONDS);
      }
    }, bufferSize);
  }
}
