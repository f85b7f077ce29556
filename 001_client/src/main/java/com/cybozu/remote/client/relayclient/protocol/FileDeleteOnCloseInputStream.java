/*
 * Opens the given file as a FileInputStream and passes that stream, together with a
 * DeleteOnCloseDelegate built from the same file, to AutoCloseInputStream.
 */
package com.cybozu.remote.client.relayclient.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Read用テンポラリーファイルのストリーム
 * 
 * コンストラクターにファイルを与えることでauto close, delete on closeのInputStreamを生成できます。
 *
 */
public class FileDeleteOnCloseInputStream extends AutoCloseInputStream {
  public FileDeleteOnCloseInputStream(File targetFile) throws FileNotFoundException {
    // A missing or unreadable file throws FileNotFoundException from the FileInputStream before
    // the delegate is created.
    super(new FileInputStream(targetFile), new DeleteOnCloseDelegate(targetFile));
  }
}
