/*
 * Base class for worker threads that take queued remote requests to the product and return the
 * responses. offerRemoteRequest feeds one static, unbounded LinkedBlockingQueue shared by all
 * workers, so each request goes to whichever worker polls first. Workers poll with a one-second
 * timeout, which lets their loop check the volatile done flag again at regular intervals.
 */
package com.cybozu.remote.client.relayclient;

import com.cybozu.remote.client.relayclient.http.RemoteRequest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * リクエストをプロダクトに転送し、レスポンスをサーバに返すスレッドの基底クラス。<br>
 * 全ワーカーで一つのリクエストキューを共有する。
 */
public abstract class ServerDispatcherWorkerThread extends Thread {

	/** キューの取り出し待ち時間(ミリ秒) */
	private static final long POLL_TIMEOUT_MILLIS = 1000;

	/** 処理待ちリクエストのキュー */
	private static BlockingQueue<RemoteRequest> queue = new LinkedBlockingQueue<>();

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected RelayClient relayClient;
	protected ServerDispatcherThread dispatcherThread;
	protected UserResponseThread userResponseThread;
	protected volatile boolean done = false;
	protected volatile boolean idle = false;

	/** リクエストを処理待ちキューに入れる。 */
	public static void offerRemoteRequest(RemoteRequest request) {
		queue.offer(request);
	}

	/**
	 * 処理待ちのリクエストを取り出す。
	 *
	 * @return リクエスト。一定時間内になければ null
	 */
	protected RemoteRequest pollRemoteRequest() {
		try {
			// Waits up to one second; a null result means either that the queue stayed empty or
			// that the thread was interrupted.
			return queue.poll(POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// An interrupt yields null, the same as a timeout, and the interrupt status is not set
			// again here.
			return null;
		}
	}

	public void setRelayClient(RelayClient relayClient) {
		this.relayClient = relayClient;
	}

	public void setServerDispatcherThread(ServerDispatcherThread dispatcherThread) {
		this.dispatcherThread = dispatcherThread;
	}

	public void setUserResponseThread(UserResponseThread userResponseThread) {
		this.userResponseThread = userResponseThread;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isIdle() {
		return idle;
	}
}
