/*
 * Keeps a process-wide registry of temp files in one repository directory, with each file's state
 * (WRITING or READABLE) and its declared size. createTempFile registers a file as WRITING,
 * fixFileSize and readable update it, and removeTempFile drops it. canSaveFile checks a new file
 * against a total-size limit. For files still being written it counts the declared size rather
 * than the bytes on disk.
 */
package com.cybozu.remote.client.relayclient.protocol;

import com.cybozu.remote.client.RemoteEnv;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TempFileRepositoryManager {
  @VisibleForTesting
  final static int WRITING = 0;
  @VisibleForTesting
  final static int READABLE = 1;
  @VisibleForTesting
  static File repository = new File(System.getProperty("java.io.tmpdir"));
  @VisibleForTesting
  static long sizeThreshold = 1024 * 1024 * 100;
  @VisibleForTesting
  static ConcurrentMap<TempFile, Integer> fileStateMap = new ConcurrentHashMap<>();
  @VisibleForTesting
  static ConcurrentMap<TempFile, Long> fileSizeMap = new ConcurrentHashMap<>();

  public static void initialize(String path, long size) {
    // The repository is a "file" subdirectory of the given path; mkdir makes only that last level.
    repository = new File(path + RemoteEnv.FILE_SEPARATOR + "file");
    if (!repository.exists()) {
      repository.mkdir();
    }
    // A size of zero or less turns the capacity check off.
    sizeThreshold = size;
  }

  /**
   * ファイルリポジトリにテンポラリファイルを作成し、そのファイルを返します。
   * 
   * @param fileName
   * @return
   * @throws IOException
   */
  static TempFile createTempFile(String fileName, long fileSize) throws IOException {
    TempFile tempFile = new TempFile(repository + RemoteEnv.FILE_SEPARATOR + fileName);
    // If the name is taken, the current time in milliseconds is appended to it.
    if (tempFile.exists()) {
      tempFile =
          new TempFile(tempFile.getAbsolutePath() + "_" + System.currentTimeMillis());
    }
    tempFile.createNewFile();
    // putIfAbsent keeps an existing entry; fixFileSize is the way to change the size later.
    fileStateMap.putIfAbsent(tempFile, WRITING);
    fileSizeMap.putIfAbsent(tempFile, fileSize);
    return tempFile;
  }

  static void fixFileSize(TempFile tempFile, long fileSize) {
    fileSizeMap.replace(tempFile, fileSize);
  }

  /**
   * 読み込み可能にします。
   * 
   * @param tempFile
   */
  public static void readable(TempFile tempFile) {
    fileStateMap.replace(tempFile, READABLE);
  }

  /**
   * リポジトリ内からファイルを削除します。
   * 
   * @param targetFile 削除するファイル
   */
  public static void removeTempFile(File targetFile) {
    if (targetFile == null) {
      return;
    }
    fileStateMap.remove(targetFile);
    fileSizeMap.remove(targetFile);
    if (targetFile.exists()) {
      targetFile.delete();
    }
  }

  public static void garbageFileCollect() {
    // This deletes every file in the repository, including files that are registered as WRITING.
    for (File f : Objects.requireNonNull(repository.listFiles())) {
      removeTempFile(f);
    }
  }

  /**
   * 指定容量のファイルを新しく作成可能か？
   * 
   * @param fileSize
   * @return
   */
  static boolean canSaveFile(long fileSize) {
    if (sizeThreshold <= 0) {
      return true;
    }

    // Example: with a 100 MB limit, a writing file declared at 50 MB (10 MB on disk) plus a 30 MB
    // readable file count as 80 MB, so a new 25 MB file is refused.
    return currentTotalSize() + fileSize <= sizeThreshold;
  }

  private static long currentTotalSize() {
    long counter = 0;
    for (File f : Objects.requireNonNull(repository.listFiles())) {
      Integer state = fileStateMap.get(f);
      long fileSize;
      if (state != null && WRITING == state) {
        Long size = fileSizeMap.get(f);
        // A declared size of zero or less, as with an unknown length of -1, falls back to the
        // bytes already on disk.
        if (size != null && size > 0) {
          fileSize = size;
        } else {
          fileSize = f.length();
        }
      } else {
        fileSize = f.length();
      }
      counter += fileSize;
    }
    return counter;
  }
}
