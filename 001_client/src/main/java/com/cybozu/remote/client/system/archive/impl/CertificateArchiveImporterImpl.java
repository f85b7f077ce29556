/*
 * Validates and imports a zip archive holding Attention.txt and a PKCS12 master certificate named
 * after a Remote ID. Both public entry points unzip into a temporary directory with a 1MB limit,
 * locate Attention.txt, and read the password and magic-word lines from it. They then locate the
 * certificate and open it with that password to read the Remote ID from its subject DN.
 * isValidArchive turns validation and zip failures into false. doImport goes on to update the
 * master certificate, copy the archive into the config directory as "<RemoteId>.zip", and store
 * the ID, password and magic word in RelayClientConfig.
 */
package com.cybozu.remote.client.system.archive.impl;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.archive.CertificateArchiveImporter;
import com.cybozu.remote.client.system.constant.ValidationErrorCode;
import com.cybozu.remote.client.system.exception.ValidateException;
import com.cybozu.remote.client.util.CertificateUtil;
import com.cybozu.remote.client.util.FileUtil;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.client.util.TempFile;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CertificateArchiveImporterImpl implements CertificateArchiveImporter {

    private static Logger logger = LoggerFactory.getLogger(CertificateArchiveImporterImpl.class);

    /**
     * アーカイブ内のATTENTION.txtを検索する正規表現
     */
    private static final Pattern ATTENTION_TXT_PATTERN = Pattern.compile("^Attention.txt$");
    /**
     * ATTENTION.txtの文字コード
     */
    private static final Charset ATTENTION_TXT_CHARSET = Charset.forName("Windows-31j");

    /**
     * ATTENTION.txtのインポート用パスワード記載行
     */
    public static final Pattern PASSWORD_LINE_PATTERN = Pattern.compile("インポート用のパスワード　：　");

    /**
     * REMOTE IDとみなす文字列
     */
    public static final String REMOTE_ID_PHRASE = "R[1-9][0-9]{6}";

    /**
     * アーカイブ内のマスター証明書を検索する正規表現
     */
    private static final Pattern MASTER_CERTIFICATE_PATTERN = Pattern.compile("^" + REMOTE_ID_PHRASE + ".pfx" + "$");

    /**
     * ATTENTION.txtの合言葉記載行(一致は "/" までで、合言葉はその後ろの8文字)
     */
    public static final Pattern MAGIC_WORD_LINE_PATTERN = Pattern.compile(REMOTE_ID_PHRASE + "/" + "(?=[0-9a-zA-Z]{8})");

    /**
     * アーカイブ内のファイルの最大容量 1MB
     */
    @VisibleForTesting
    public static final long ZIP_ARCHIVE_MAX_SIZE = 1024 * 1024;

    /**
     * Receives the Remote ID, certificate password and magic word at the end of each successful
     * import.
     */
    @Autowired
    private RelayClientConfig relayClientConfig;

    @Override
    public boolean isValidArchive(File zipArchive) throws IOException {
        // The unzipped directory is held as a TempFile so that it is closed on every exit path,
        // including validation failures.
        try (TempFile unzippedDir = FileUtil.unzip(zipArchive, ZIP_ARCHIVE_MAX_SIZE)) {
            File attentionTxtFile = findFile(unzippedDir, ATTENTION_TXT_PATTERN);
            String password = grep(attentionTxtFile, PASSWORD_LINE_PATTERN);
            // The magic word itself is not needed here; the call only checks that a matching line
            // exists.
            grep(attentionTxtFile, MAGIC_WORD_LINE_PATTERN);
            File masterCertificateFile = findFile(unzippedDir, MASTER_CERTIFICATE_PATTERN);
            // The returned ID is discarded; opening the certificate proves that the password is
            // correct and that the ID is well formed.
            getRemoteId(masterCertificateFile, password);
            return true;
        } catch (ValidateException | ZipException | UncheckedIOException e) {
            // UncheckedIOException: ATTENTION.txtがWindows-31jで読めない場合
            return false;
        }
    }

    @Override
    public synchronized void doImport(File zipArchive) {

        logger.debug("start import archive");
        try (TempFile unzippedDir = FileUtil.unzip(zipArchive, ZIP_ARCHIVE_MAX_SIZE)) {
            File attentionTxtFile = findFile(unzippedDir, ATTENTION_TXT_PATTERN);
            String password = grep(attentionTxtFile, PASSWORD_LINE_PATTERN);
            String magicWord = grep(attentionTxtFile, MAGIC_WORD_LINE_PATTERN);
            File masterCertificateFile = findFile(unzippedDir, MASTER_CERTIFICATE_PATTERN);
            String remoteId = this.getRemoteId(masterCertificateFile, password);
            // remoteId has already been forced to match R followed by seven digits, so the file
            // name cannot carry path separators.
            File archiveFile = new File(RemoteEnv.getConfigDir() + remoteId + ".zip");

            CertificateUtil.updateMasterCertificate(masterCertificateFile);
            Files.copy(zipArchive.toPath(), archiveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            relayClientConfig.updateRemoteId(remoteId);
            relayClientConfig.updateCertificatePassword(password);
            relayClientConfig.updateMagicWord(magicWord);
        } catch (IOException e) {
            // IOExceptions from unzip, reading or copying are wrapped unchecked; a
            // ValidateException from the checks propagates unchanged and stops the import before
            // anything is written.
            throw new RuntimeException(e);
        } finally {
            logger.debug("import finished");
        }

    }

    /**
     * Returns the first directory entry whose whole name matches the anchored pattern; a null
     * listing or no match throws ValidateException. listFiles gives no fixed order, so if several
     * entries match, any one of them may be returned.
     */
    private File findFile(File targetDir, Pattern pattern) {
        // この関数内では目的のファイルが存在しない場合は一覧の確認がValidate処理であるため
        // エラーとしてValidateExceptionをスローする
        File[] childrenFiles = targetDir.listFiles();
        if (childrenFiles == null) {
            throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
        }

        for (File childFile : childrenFiles) {
            Matcher m = pattern.matcher(childFile.getName());
            if (m.find()) {
                return childFile;
            }
        }

        throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
    }

    /**
     * Reads Attention.txt as Windows-31j, takes the first line containing the pattern, and returns
     * the trimmed text after the match. Bytes that are invalid in that charset surface as
     * UncheckedIOException from the stream.
     */
    private String grep(File attentionTxtFile, Pattern pattern) throws IOException {
        try (Stream<String> lines = Files.lines(attentionTxtFile.toPath(), ATTENTION_TXT_CHARSET)) {
            String targetLine = lines
                    .filter(line -> pattern.matcher(line).find())
                    .findFirst()
                    .orElseThrow(() -> new ValidateException(ValidationErrorCode.INVALID_ARCHIVE));
            // The stream yields only the line, so the pattern is matched again to get the end
            // offset of the match.
            Matcher m = pattern.matcher(targetLine);
            if (m.find()) {
                // For the magic word, the lookahead keeps the match ending at "/", so
                // "R1234567/abcd1234" yields "abcd1234". Any characters after those eight are
                // kept.
                return StringUtil.trim(targetLine.substring(m.end()));
            } else {
                // ここには来ない想定
                throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
            }

        }
    }

    /**
     * マスター証明書の設定内容に誤りがないかPFXの中身を確認する
     *
     * @return マスター証明書に記載されたRemoteId
     */
    public String getRemoteId(File certificateFile, String password) {
        try {
            // A wrong password, an unreadable file or a non-X509 entry all raise inside this try
            // and become ValidateException through the catch-all below.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(certificateFile)) {
                keyStore.load(in, password.toCharArray());
            }

            String tempRemoteId = null;
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                // Overwritten on each alias, so with several entries only the subject of the last
                // one enumerated is checked.
                tempRemoteId = StringUtil.toString(certificate.getSubjectDN());
                logger.info(alias + " is really " + tempRemoteId);
            }

            if (Strings.isNullOrEmpty(tempRemoteId)) {
                throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
            }
            // RemoteIDが含まれない証明書などインポートしない
            int remoteIdIndex = tempRemoteId.indexOf("relay,");
            if (remoteIdIndex == -1) {
                throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
            }

            // The ID is the text between "relay," and the next double quote. If no quote follows,
            // substring throws, which the catch below turns into ValidateException.
            tempRemoteId = tempRemoteId.substring(remoteIdIndex + "relay,".length());
            String remoteId = tempRemoteId.substring(0, tempRemoteId.indexOf("\""));

            // RemoteIDはファイル名にも使うため、RemoteIDの形式のものだけを受け付ける
            if (Strings.isNullOrEmpty(remoteId) || !remoteId.matches(REMOTE_ID_PHRASE)) {
                throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
            }

            return remoteId;
        } catch (Exception e) {
            // すべてのエラーをValidateExceptionにまとめる
            throw new ValidateException(ValidationErrorCode.INVALID_ARCHIVE);
        }
    }

}
