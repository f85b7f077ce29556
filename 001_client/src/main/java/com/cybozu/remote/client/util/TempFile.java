/*
 * A random UUID-named path in the temp directory that is deleted recursively on close, for
 * try-with-resources; constructing it creates nothing on disk.
 */
package com.cybozu.remote.client.util;

import com.cybozu.remote.client.RemoteEnv;

import java.io.File;
import java.util.UUID;

public class TempFile extends File implements AutoCloseable {
    public TempFile() {
        super(RemoteEnv.getTempDir() + UUID.randomUUID().toString());
    }

    @Override
    public void close() {
        FileUtil.recursiveDeleteFile(this);
    }
}
