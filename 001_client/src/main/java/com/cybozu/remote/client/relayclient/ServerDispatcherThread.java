/*
 * Base class for the thread that takes chunks received from the relay server off a single queue
 * and tracks the requests in progress. Receivers add chunks through the static offerChunk, and
 * subclasses take them with pollChunk, which waits at most one second so their loop can notice
 * when done is set. Because the queue and the request-to-worker map are static, every instance and
 * subclass shares them. Each instance keeps its own map from request ID to RemoteRequest, and
 * removing an entry there passes the request to AccessLogThread for logging.
 */
package com.cybozu.remote.client.relayclient;

import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.protocol.Chunk;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * サーバから受信したチャンクを処理するスレッドの基底クラス。<br>
 * 受信チャンクのキュー、処理中リクエストのマップを保持する。
 */
public abstract class ServerDispatcherThread extends Thread {

	/** キューの取り出し待ち時間(ミリ秒) */
	private static final long POLL_TIMEOUT_MILLIS = 1000;

	/** サーバから受信したチャンクのキュー */
	protected static BlockingQueue<Chunk> queue = new LinkedBlockingQueue<>();

	/** リクエストIDと処理中のワーカースレッドのマップ */
	protected static Map<String, ServerDispatcherWorkerThread> requestWorkerThreadMap = new ConcurrentHashMap<>();

	/**
	 * getClass() makes the logger name follow the concrete subclass, not this base class.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * A logger named "networkLog", kept apart from the class logger for traffic records.
	 */
	protected Logger networkLog = LoggerFactory.getLogger("networkLog");

	protected RelayClient relayClient;
	protected ServerDispatcherWorkerThread[] workerThreads;
	/**
	 * These flags are volatile because other threads set or read them while this thread runs its
	 * loop.
	 */
	protected volatile boolean done = false;
	protected volatile boolean idle = false;
	private volatile boolean finished = false;

	/** リクエストのタイムアウト時間(ミリ秒) */
	protected long requestTimeout = 0;

	/** リクエストIDと処理中のリクエストのマップ */
	protected Map<String, RemoteRequest> idRequestMap = new ConcurrentHashMap<>();

	/** 受信したチャンクを処理待ちキューに入れる。 */
	public static void offerChunk(Chunk chunk) {
		// The LinkedBlockingQueue is created without a capacity, so offer does not block the
		// receiving thread.
		queue.offer(chunk);
	}

	/**
	 * 処理待ちのチャンクを取り出す。
	 *
	 * @return チャンク。一定時間内になければ null
	 */
	protected Chunk pollChunk() {
		try {
			// Waits up to POLL_TIMEOUT_MILLIS (1000 ms) and returns null if no chunk arrives in
			// that time.
			return queue.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// An interrupt gives the same null as a timeout, so the caller cannot tell the two
			// apart.
			return null;
		}
	}

	public void setRelayClient(RelayClient relayClient) {
		this.relayClient = relayClient;
	}

	public void setServerDispatcherWorkerThread(ServerDispatcherWorkerThread[] workerThreads) {
		this.workerThreads = workerThreads;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isIdle() {
		return idle;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getRequestTimeout() {
		return requestTimeout;
	}

	public RemoteRequest getIdRequestMap(String requestId) {
		return idRequestMap.get(requestId);
	}

	public void setIdRequestMap(String requestId, RemoteRequest request) {
		idRequestMap.put(requestId, request);
	}

	/**
	 * 終了(完了またはタイムアウト)したリクエストをマップから除き、アクセスログの出力待ちにする。
	 */
	public void removeIdRequestMap(String requestId) {
		// The entry is removed before it is logged, so a second call with the same ID finds
		// nothing and logs nothing more.
		RemoteRequest request = idRequestMap.remove(requestId);
		if (request != null) {
			AccessLogThread.offerRemoteRequest(request);
		}
	}

	public void setRequestWorkerThreadMap(String requestId, ServerDispatcherWorkerThread workerThread) {
		requestWorkerThreadMap.put(requestId, workerThread);
	}

	public static void removeRequestWorkerThreadMap(String requestId) {
		requestWorkerThreadMap.remove(requestId);
	}

	/**
	 * This clears the static map, so the entries of every instance are dropped, not only this
	 * one's.
	 */
	public void resetRequestWorkerThreadMap() {
		requestWorkerThreadMap.clear();
	}

	/** 処理中のリクエスト数 */
	public abstract int countWorkerDispatch();

	public abstract void clearState();

	/** タイムアウトしたリクエストを破棄する。 */
	public abstract void garbageCollectRequest();

	/** ライセンス情報を受信済みか */
	public abstract boolean isReady();

	public abstract void setReady(boolean ready);
}
