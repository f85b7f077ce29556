/*
 * Boots the Spring application, then sets up static runtime state from RelayClientProperties: the
 * project home, the chunk buffer size, a cleared temp file repository and removal of a leftover
 * lock file. Only after that succeeds does it fetch the RelayClient bean and start the relay. When
 * the arguments are "stop <port>", it skips startup and asks the running instance to stop over
 * JMX. The static relayClient field links init and preDestroy, so shutdown stops the relay only if
 * init got as far as fetching it.
 */
package com.cybozu.remote.client.boot;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.client.relayclient.protocol.ChunkStreamFactory;
import com.cybozu.remote.client.relayclient.protocol.TempFileRepositoryManager;
import com.cybozu.remote.common.CommonProperties;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Relay Clientのエントリーポイント。<br>
 * <br>
 */
@SpringBootApplication(scanBasePackages = "com.cybozu.remote")
public class RelayClientService {

	static private Logger logger = LoggerFactory.getLogger(RelayClientService.class);
	/**
	 * Joins APP_DIR and SERVICE_NAME into the project home path.
	 */
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * Stays null until init reaches the start step; preDestroy checks for null before stopping.
	 */
	private static RelayClient relayClient;

	/**
	 * Main Method
	 * 
	 * 引数が「stop &lt;JMXポート&gt;」の場合は起動中のアプリケーションを停止する。
	 */
	public static void main(String[] args) throws Exception {
		// Both "stop" and a port are required; "stop" alone falls through to a normal start, and a
		// port that is not a number makes parseInt throw NumberFormatException.
		if (args.length > 1 && "stop".equalsIgnoreCase(args[0])) {
			stop(Integer.parseInt(args[1]));
			return;
		}

		// The context must be running before init, because init gets its beans through SpringUtil.
		SpringApplication.run(RelayClientService.class, args);
		init();
	}

	/**
	 * プロパティの値からアプリケーションの設定を行う。
	 */
	private static void init() {
		RelayClientProperties p = SpringUtil.getBean(RelayClientProperties.class);

		try {
			// change project home
			String appDir = p.APP_DIR;
			String serviceName = p.SERVICE_NAME;
			String projectHome;
			// If either value is empty, the working directory is used; otherwise APP_DIR
			// "/opt/app" with SERVICE_NAME "relay" gives "/opt/app/relay" where the separator is
			// "/".
			if (Strings.isNullOrEmpty(appDir) || Strings.isNullOrEmpty(serviceName)) {
				projectHome = System.getProperty("user.dir");
			} else {
				projectHome = appDir + FILE_SEPARATOR + serviceName;
			}
			RemoteEnv.setProjectHome(projectHome);

			// set chunk buffer size
			int chunkBufferSize = p.CHUNK_BUFFER_SIZE;
			// 負の値の場合は0とする
			if (chunkBufferSize < 0) {
				chunkBufferSize = 0;
			}
			logger.info(",ChunkBufferSize:" + chunkBufferSize);
			// The property is in megabytes; 4 becomes 4 * 1024L * 1024 = 4194304 bytes, and the
			// long literal keeps large values from overflowing int.
			ChunkStreamFactory.setChunkBufferSize(chunkBufferSize * 1024L * 1024);

			String tempFileRepositoryPath = p.TEMP_FILE_REPOSITORY_PATH;
			// set default temp file repository path
			if (Strings.isNullOrEmpty(tempFileRepositoryPath)) {
				// The default directory is created only when no path is configured; a configured
				// path must already exist or the check below throws.
				tempFileRepositoryPath = RemoteEnv.getTempDir();
				File file = new File(tempFileRepositoryPath);
				if (!file.exists()) {
					// mkdir creates only the last path level and its result is ignored; a failure
					// surfaces in the existence check that follows.
					file.mkdir();
				}
			}
			File tempFileRepository = new File(tempFileRepositoryPath);
			if (!tempFileRepository.exists()) {
				throw new RuntimeException("Directory:" + tempFileRepositoryPath + " is not found");
			}
			logger.info(",TempFileRepositoryPath:" + tempFileRepository.getAbsolutePath());
			// Deletes leftovers from earlier runs; an IOException here lands in the catch below,
			// and the relay is not started.
			FileUtils.cleanDirectory(tempFileRepository);

			int tmpFileRepositorySizeThreshold = p.TEMP_FILE_REPOSITORY_SIZE_THRESHOLD;
			// 負の値の場合は0とする
			if (tmpFileRepositorySizeThreshold < 0) {
				tmpFileRepositorySizeThreshold = 0;
			}
			logger.info(",TempFileRepositorySizeThreshold:" + tmpFileRepositorySizeThreshold);
			// Same megabyte-to-byte conversion as the chunk buffer size; negative values were
			// clamped to 0 first.
			TempFileRepositoryManager.initialize(tempFileRepositoryPath, tmpFileRepositorySizeThreshold * 1024L * 1024);

			// property値をログ出力
			logger.info(",ServerAddress:" + p.SERVER_ADDRESS);
			logger.info(",ServerPort:" + p.SERVER_PORT);
			logger.info(",TimeOutSec:" + p.TIMEOUT_SEC);
			logger.info(",DispatcherWorkerThreadCount:" + p.DISPATCHER_WORKER_THREAD_COUNT);
			logger.info(",ResponseQueueSize:" + p.RESPONSE_QUEUE_SIZE);
			logger.info(",RequestTimeoutSec:" + p.REQUEST_TIMEOUT_SEC);
			logger.info(",ResponseQueueSize:" + p.RESPONSE_QUEUE_SIZE);
			logger.info(",DownloadChunkInterval:" + p.DOWNLOAD_CHUNK_INTERVAL);
			logger.info(",DownloadChunkDelayTime:" + p.DOWNLOAD_CHUNK_DELAY_TIME);
			logger.info(",SsoCookie:" + p.SSO_COOKIE);
			logger.info(",ChunkBufferSize:" + p.CHUNK_BUFFER_SIZE);
			logger.info(",IssueTrialLicense:" + p.ISSUE_TRIAL_LICENSE);
			logger.info(",SecuritySyncIntervalMinutes:" + p.SECURITY_SYNC_INTERVAL_MINUTES);
			logger.info(",HttpElementCharset:" + p.HTTP_ELEMENT_CHARSET);
			logger.info(",IssuePersonalCertUrl:" + p.ISSUE_PERSONAL_CERT_URL);
			logger.info(",HttpDefaultCharset:" + p.HTTP_DEFAULT_CHARSET);
			logger.info(",ConvertibleMimeType:" + p.CONVERTIBLE_MIME_TYPE);
			logger.info(",ReplacePattern:" + p.REPLACE_PATTERN);

			// 共通プロパティを取得
			CommonProperties commonProperties = SpringUtil.getBean(CommonProperties.class);
			// 同一keyのconfig設定値とプロパティ値が一致しているかチェック
			assert (commonProperties.HTTP_DEFAULT_CONTENT_CHARSET.equals(p.HTTP_DEFAULT_CHARSET));
			// These asserts run only when JVM assertions are enabled; an AssertionError is not an
			// Exception, so the catch below does not log it.
			assert (commonProperties.HTTP_DEFAULT_ELEMENT_CHARSET.equals(p.HTTP_ELEMENT_CHARSET));

			// LOCKファイル削除
			File lockFile = new File(RemoteEnv.getDataPath() + "/remote.lock.db");
			// Removes a lock file left in the data path by a previous process; the result of
			// delete is ignored.
			if (lockFile.exists()) {
				lockFile.delete();
			}
		} catch (Exception e) {
			// After any setup failure the method returns without starting the relay, while the
			// Spring context keeps running.
			logger.error("error in initializing application", e);
			// 初期化できなかった環境ではリレーを開始しない
			return;
		}

		try {
			relayClient = SpringUtil.getBean(RelayClient.class);
			// A failure to start is only logged, and relayClient keeps whatever getBean returned.
			relayClient.start();
		} catch (Exception e) {
			logger.error("Relay Client boot error", e);
		}
	}

	private static void stop(final int jmxPort) throws IOException {
		// try-with-resources closes the JMX connector; a missing MBean is rethrown unchecked as
		// IllegalStateException.
		try (JMXConnector connector = JmxClient.connect(jmxPort)) {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			try {
				JmxClient jmxClient = new JmxClient(connection);
				jmxClient.stop();
			} catch (InstanceNotFoundException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	@PreDestroy
	public static void preDestroy() throws Exception {
		// Null when init failed before fetching the bean, and then there is nothing to stop.
		if (relayClient != null) {
			relayClient.stop();
		}
	}
}
