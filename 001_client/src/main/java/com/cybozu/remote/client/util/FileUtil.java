/*
 * Unpacks a zip file into a new directory and holds the total size to a limit. unzip checks each
 * entry's declared size against what is still allowed, and saveEntry counts the bytes it really
 * writes. Entries are flattened into the target directory by file name, and the directory is
 * removed if extraction fails. recursiveDeleteFile handles that cleanup.
 */
package com.cybozu.remote.client.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {
    public static final int EOF = -1;

    /**
     * ファイルの解凍処理
     * @param targetFile zipファイル
     * @param limitSize 許可最大サイズ
     * @return 解凍先ディレクトリ(必ず存在する)
     * @throws IOException 解凍に失敗した場合
     */
    public static TempFile unzip(final File targetFile, final long limitSize) throws IOException {
        if (!targetFile.exists()) {
            throw new FileNotFoundException(targetFile + " is not found");
        }
        try (final ZipFile zipFile = new ZipFile(targetFile)) {
            final TempFile newFolder = new TempFile();
            if (!newFolder.exists()) {
                recursiveDeleteFile(newFolder);
            }
            newFolder.mkdir();
            final String unzippedPath = newFolder.getAbsolutePath();
            // 解凍後のサイズ
            long totalSize = 0;
            try {
                for (final Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                    final ZipEntry target = entries.nextElement();
                    // ZipEntry.getSize returns -1 when the size is unknown; for example, with
                    // limit 100 and 60 bytes already written, an entry declaring 50 bytes gives
                    // 110 and stops extraction.
                    if (totalSize + target.getSize() > limitSize) {
                        // zip爆弾の危険性があるため処理をやめる
                        throw new ZipException("total file size over");
                    }
                    if (target.isDirectory()) {
                        // ファイルは解凍先ディレクトリの直下に置くため、ディレクトリは作らない
                        continue;
                    }
                    // ヘッダのサイズは信用できないため、実際に書き出したサイズで数える
                    totalSize += saveEntry(zipFile, target, unzippedPath, limitSize - totalSize);
                }
                return newFolder;
            } catch (final IOException e) {
                // Deleting the directory before rethrowing means the caller never receives a
                // partly extracted folder.
                recursiveDeleteFile(newFolder);
                throw e;
            }
        }
    }

    /**
     * Copies one entry byte by byte and returns the number of bytes written. limitSize is the
     * budget left, so with 40 bytes left the 41st byte throws. Only the base name of the entry is
     * kept, so a later entry with the same name overwrites the earlier file.
     */
    private static long saveEntry(final ZipFile zipFile, final ZipEntry target, final String savePath,
                                  final long limitSize) throws IOException {
        long size = 0;
        try (InputStream is = zipFile.getInputStream(target);
             BufferedInputStream bis = new BufferedInputStream(is);
             FileOutputStream fos = new FileOutputStream(new File(savePath, FilenameUtils.getName(target.getName())));
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            int c;
            while ((c = bis.read()) != EOF) {
                if (++size > limitSize) {
                    // zip爆弾の危険性があるため処理をやめる
                    throw new ZipException("total file size over");
                }
                bos.write((byte) c);
            }
            bos.flush();
        }
        return size;
    }

    /**
     * Deletes the children before the directory itself, since a directory must be empty to delete;
     * the results of delete are ignored, and a missing file is a no-op.
     */
    public static void recursiveDeleteFile(final File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            final File[] childrenFiles = file.listFiles();
            // listFiles returns null if the directory cannot be read, and then only the final
            // delete is tried.
            if (childrenFiles != null) {
                for (File childFile : childrenFiles) {
                    recursiveDeleteFile(childFile);
                }
            }
        }
        file.delete();
    }

}
