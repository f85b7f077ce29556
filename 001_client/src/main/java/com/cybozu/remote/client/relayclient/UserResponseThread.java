/*
 * Base class for a thread that writes response chunks back to the server. Unlike the request
 * queue, this queue belongs to each instance and stays null until the subclass creates it in run.
 * For that reason pollChunk and clearQueue check for null, while offerChunk does not. offerChunk
 * blocks on put while a bounded queue is full, and pollChunk waits at most one second.
 */
package com.cybozu.remote.client.relayclient;

import com.cybozu.remote.protocol.Chunk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * レスポンスのチャンクをサーバに書き戻すスレッドの基底クラス。<br>
 * キューは実装クラスが run で生成する。
 */
public abstract class UserResponseThread extends Thread {

	/** キューの取り出し待ち時間(ミリ秒) */
	private static final long POLL_TIMEOUT_MILLIS = 1000;

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected RelayClient relayClient;
	protected ServerDispatcherThread serverDispatcherThread;
	protected int threadNumber;
	protected volatile boolean done = false;
	protected volatile boolean idle = false;
	/**
	 * Private, unlike done and idle; other code changes it only through setFinished.
	 */
	private volatile boolean finished = false;

	/** 書き戻し待ちチャンクのキュー */
	protected BlockingQueue<Chunk> queue;

	/**
	 * チャンクを書き戻し待ちキューに入れる。キューが満杯の場合は空くまで待つ。
	 */
	public void offerChunk(Chunk chunk) {
		try {
			// Calling this before the subclass has created the queue throws NullPointerException,
			// because there is no null check here.
			queue.put(chunk);
		} catch (InterruptedException e) {
			log.warn(chunk.getHeader().getRequestId() + ",UserResponseThread,offerChunk: interrupted");
			// The chunk is not queued; setting the interrupt flag again lets the caller's thread
			// still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 書き戻し待ちのチャンクを取り出す。
	 *
	 * @return チャンク。一定時間内になければ null
	 */
	protected Chunk pollChunk() {
		if (queue == null) {
			return null;
		}
		try {
			return queue.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public void clearQueue() {
		if (queue != null) {
			queue.clear();
		}
	}

	public void setRelayClient(RelayClient relayClient) {
		this.relayClient = relayClient;
	}

	public void setServerDispatcherThread(ServerDispatcherThread serverDispatcherThread) {
		this.serverDispatcherThread = serverDispatcherThread;
	}

	public void setThreadNumber(int threadNumber) {
		this.threadNumber = threadNumber;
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
}
