package com.cybozu.remote.client.relayclient;

import com.cybozu.remote.client.system.constant.Locale;

/**
 * 管理画面や中継サーバから設定される、リモートサービスクライアントの設定値です。
 *
 */
public interface RelayClientConfig {

    /**
     * リモートIDを取得します。
     *
     * @return リモートID。未登録の場合は null
     */
    String getRemoteId();

    /**
     * リモートIDを更新します。
     *
     * @param remoteId リモートID
     */
    void updateRemoteId(String remoteId);

    /**
     * マスター証明書(user.pfx)のパスワードを取得します。
     *
     * @return パスワード
     */
    String getCertificatePassword();

    /**
     * マスター証明書のパスワードを更新します。
     *
     * @param password パスワード
     */
    void updateCertificatePassword(String password);

    /**
     * 中継サーバから通知されたマジックワードを取得します。
     *
     * @return マジックワード
     */
    String getMagicWord();

    /**
     * マジックワードを更新します。
     *
     * @param magicWord マジックワード
     */
    void updateMagicWord(String magicWord);

    /**
     * プロキシを使うかどうかを返します。
     *
     * @return 使う場合は true
     */
    boolean useProxy();

    /**
     * プロキシを使うかどうかを更新します。
     *
     * @param useProxy 使う場合は true
     */
    void updateUsingProxy(boolean useProxy);

    /**
     * プロキシのホストを取得します。
     *
     * @return ホスト
     */
    String getProxyHost();

    /**
     * プロキシのポートを取得します。
     *
     * @return ポート。未設定の場合は null
     */
    Integer getProxyPort();

    /**
     * プロキシのホストとポートを更新します。
     *
     * @param host ホスト
     * @param port ポート
     */
    void updateProxy(String host, int port);

    /**
     * リモートポータルを使うかどうかを返します。
     *
     * @return 使う場合は true
     */
    boolean usePortal();

    /**
     * リモートポータルを使うかどうかを更新します。
     *
     * @param usePortal 使う場合は true
     */
    void updateUsingPortal(boolean usePortal);

    /**
     * リモートポータルに表示するメッセージを取得します。
     *
     * @return メッセージ
     */
    String getMessage();

    /**
     * リモートポータルに表示するメッセージを更新します。
     *
     * @param message メッセージ
     */
    void updateMessage(String message);

    /**
     * リモートポータルのロゴ画像URLを取得します。
     *
     * @return ロゴ画像URL
     */
    String getLogoUrl();

    /**
     * リモートポータルのロゴ画像URLを更新します。
     *
     * @param logoUrl ロゴ画像URL。削除する場合は null
     */
    void updateLogoUrl(String logoUrl);

    /**
     * アップロードされたロゴ画像のファイル名を取得します。
     *
     * @return ファイル名
     */
    String getLogoFileName();

    /**
     * アップロードされたロゴ画像のファイル名を更新します。
     *
     * @param logoFileName ファイル名。削除する場合は null
     */
    void updateLogoFileName(String logoFileName);

    /**
     * KUNAIからの接続を有効にしているかどうかを返します。
     *
     * @return 有効の場合は true
     */
    boolean isKunaiValid();

    /**
     * KUNAIからの接続の有効/無効を更新します。
     *
     * @param kunaiValid 有効の場合は true
     */
    void updateKunaiValid(boolean kunaiValid);

    /**
     * マスター証明書でのアクセスを無効にしているかどうかを返します。
     *
     * @return 無効の場合は true
     */
    boolean isMasterCertificateInvalid();

    /**
     * マスター証明書でのアクセスの有効/無効を更新します。
     *
     * @param invalid 無効の場合は true
     */
    void updateMasterCertificateInvalid(boolean invalid);

    /**
     * 管理画面などのロケールを取得します。
     *
     * @return ロケール
     */
    Locale getLocale();

    /**
     * 管理画面などのロケールを更新します。
     *
     * @param locale ロケール
     */
    void updateLocale(Locale locale);

    /**
     * 管理者パスワードのハッシュ値を取得します。
     *
     * @return ソルト付きハッシュ値
     */
    String getAdminPassword();

    /**
     * 管理者パスワードを更新します。ソルト付きのハッシュ値で保存します。
     *
     * @param password 平文のパスワード
     */
    void updateAdminPassword(String password);

    /**
     * 管理者パスワードのハッシュに使うソルトを取得します。
     *
     * @return ソルト
     */
    String getSalt();
}
