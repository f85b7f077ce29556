/*
 * Builds the client's folder paths and classpath resource lookups from a project home stored in a
 * static field, plus constants read from system properties at class load. Each folder getter joins
 * the stored home with a separator-wrapped folder name, so setProjectHome must be called before
 * them or their results begin with "null". The logo folder is the exception: it resolves against
 * the working directory.
 */
package com.cybozu.remote.client;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.nio.file.Paths;

/**
 * 設定値・定数クラス
 *
 */
public class RemoteEnv {

	// クライアントバージョン
	public static final String RELAY_CLIENT_VERSION = "4.1.2";

	// User-Agent
	public static final String USER_AGENT = "Example(R) Relay Client " + RELAY_CLIENT_VERSION;


	// クライアントID
	public static final String CLIENT_ID = Strings.nullToEmpty(System.getProperty("remote.clientId"));

	// ファイルセパレータ
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	// プロジェクトホーム
	private static String projectHome;

	// プロジェクトホーム ゲッター
	public static String getProjectHome() {
		return projectHome;
	}

	// プロジェクトホーム セッター
	public static void setProjectHome(String path) {
		// The path is stored as given, so a home that already ends in a separator yields doubled
		// separators in every derived path.
		projectHome = path;
	}

	// クラスパス上の設定ファイル格納フォルダからリソースファイルを取得
	public static InputStream getResourceAsStream(String fileName) {
		// Looks up from the classpath root under "conf/" and returns null when no such resource
		// exists.
		return RemoteEnv.class.getClassLoader().getResourceAsStream("conf/" + fileName);
	}

	// プロジェクトホーム配下のconfigフォルダのパスを取得
	public static String getConfigPath() {
		// With home "/opt/relay" on a Unix system this gives "/opt/relay/conf/".
		return getProjectHome() + getConfigDirName();
	}

	// プロジェクトホーム配下のdataフォルダのパスを取得
	public static String getDataPath() {
		return getProjectHome() + getDataDirName();
	}

	// 設定ファイル格納フォルダ名
	public static String getConfigDirName() {
		return FILE_SEPARATOR + "conf" + FILE_SEPARATOR;
	}

	// データファイル格納フォルダ名
	public static String getDataDirName() {
		return FILE_SEPARATOR + "data" + FILE_SEPARATOR;
	}

	// テンポラリフォルダ
	public static String getTempDir() {
		return getProjectHome() + FILE_SEPARATOR + "temp" + FILE_SEPARATOR;
	}

	// 証明書フォルダ
	public static String getCertDir() {
		// The data path already ends with a separator, so "certs" follows directly:
		// "/opt/relay/data/certs/".
		return getDataPath() + "certs" + FILE_SEPARATOR;
	}

	// コンフィグファイルフォルダ
	public static String getConfigDir() {
		return getProjectHome() +  FILE_SEPARATOR + "conf" + FILE_SEPARATOR;
	}

	// ロゴ画像フォルダ パス
	public static String getLogoDir() {
		// Ignores the project home and depends on the "user.dir" property.
		return Paths.get(System.getProperty("user.dir"), "data", "logo").toString() + FILE_SEPARATOR;
	}

}
