/*
 * Wraps a stream so that it closes itself either at end of input or on an explicit close. After
 * closing, it swaps in ClosedInputStream so later reads see a closed stream, and it notifies the
 * delegate exactly once.
 */
package com.cybozu.remote.client.relayclient.protocol;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.io.input.ProxyInputStream;

/**
 * 終端まで読み込むか close すると自動で閉じ、閉じた後に {@link CloseDelegate} を呼び出す InputStream
 */
public class AutoCloseInputStream extends ProxyInputStream {
  private final CloseDelegate<InputStream> closeDelegate;
  private boolean closed = false;

  public AutoCloseInputStream(InputStream in, CloseDelegate<InputStream> closeDelegate) {
    super(in);
    this.closeDelegate = closeDelegate;
  }

  @Override
  protected void afterRead(int n) throws IOException {
    // ProxyInputStream calls afterRead after each read. A result of EOF (-1) triggers close, so a
    // reader that simply reads to the end of the data never has to call close itself.
    if (n == IOUtils.EOF) {
      close();
    }
  }

  @Override
  public void close() throws IOException {
    // The flag makes close run only once, so reaching EOF and then calling close explicitly still
    // calls the delegate a single time.
    if (closed) {
      return;
    }
    closed = true;
    try {
      super.close();
    } finally {
      in = ClosedInputStream.INSTANCE;
      // This runs in finally, so the delegate is called and later reads hit the closed stream even
      // when closing the wrapped stream throws.
      closeDelegate.close(this);
    }
  }
}
