/*
 * Base class for a thread that writes access logs for finished requests. Producers call the static
 * offerRemoteRequest, which adds to one queue shared by every subclass instance, and a subclass
 * supplies the run loop that reads from it. setDone writes a volatile flag, so a stop request made
 * on another thread becomes visible to that loop.
 */
package com.cybozu.remote.client.relayclient;

import com.cybozu.remote.client.relayclient.http.RemoteRequest;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 終了したリクエストのアクセスログを出力するスレッドの基底クラス。
 */
public abstract class AccessLogThread extends Thread {

	/** アクセスログ出力待ちリクエストのキュー */
	protected static Queue<RemoteRequest> queue = new ConcurrentLinkedQueue<>();

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected ServerDispatcherThread serverDispatcherThread;
	protected volatile boolean done = false;

	/** リクエストをアクセスログ出力待ちキューに入れる。 */
	public static void offerRemoteRequest(RemoteRequest request) {
		// ConcurrentLinkedQueue is unbounded, so offer never blocks and always returns true.
		queue.offer(request);
	}

	public void setServerDispatcherThread(ServerDispatcherThread serverDispatcherThread) {
		this.serverDispatcherThread = serverDispatcherThread;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
