/*
 * Contract for the component that keeps the connection to the relay server. It runs as a Runnable
 * and exposes start and stop, stopping and restarting its worker threads as a group, writing
 * chunks back to the server, and flags for reconnection, heartbeat, connection state and end
 * waiting.
 */
package com.cybozu.remote.client.relayclient;

import com.cybozu.remote.protocol.Chunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * リレーサーバとの接続を管理するリレークライアント。<br>
 * 本スレッド(run)がサーバとの接続・受信・ハートビートを行う。
 */
public interface RelayClient extends Runnable {

	/**
	 * Interface fields are implicitly public static final, so these three loggers are constants
	 * shared by every implementation; networkLog and packetLog are looked up by fixed names rather
	 * than by class.
	 */
	Logger log = LoggerFactory.getLogger(RelayClient.class);

	/** リレーサーバとの通信ログ */
	Logger networkLog = LoggerFactory.getLogger("networkLog");

	/** パケットダンプ(TRACEで出力) */
	Logger packetLog = LoggerFactory.getLogger("packetLog");

	void start() throws Exception;

	void stop() throws Exception;

	/** 各種スレッドを停止させる。 */
	void stopAll();

	/** 停止したスレッドを再生成して開始する。 */
	void recoveryAll();

	/** チャンクをサーバに書き戻す。 */
	void writeBack(Chunk chunk) throws Exception;

	boolean needReconnect();

	void setReconnectFlag(boolean reconnectFlag);

	boolean isPacketLogging();

	void packetDump(String pos, byte[] data);

	void setSleepTime(int time);

	String getRemoteId();

	void setHeartBeat(boolean heartBeatEnabled);

	boolean isEndWaiting();

	void endWaiting(boolean endWaiting);

	ServerDispatcherThread getServerDispatcherThread();

	void setConnected(boolean connected);

	boolean isConnected();

	void setCurrentHeartBeatCountForReconnect(int count);
}
