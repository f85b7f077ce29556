/*
 * Callback that performs the closing of a Closeable value for its owner.
 */
package com.cybozu.remote.client.relayclient.protocol;

import java.io.Closeable;

public interface CloseDelegate<E extends Closeable> {
  void close(final E value);
}
