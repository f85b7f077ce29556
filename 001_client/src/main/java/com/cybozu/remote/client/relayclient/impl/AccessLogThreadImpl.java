/*
 * Writes access logs for queued remote requests in queue order, removing each once it is done,
 * timed out, or shutdown is flagged, and polls every 100 ms.
 */
package com.cybozu.remote.client.relayclient.impl;

import com.cybozu.remote.client.relayclient.AccessLogThread;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AccessLogThreadImpl extends AccessLogThread {

	@Override
	public void run() {
		// Keeps running after done is set until the queue is drained.
		while (!done || !queue.isEmpty()) {
			RemoteRequest request;
			while ((request = queue.peek()) != null) {
				try {
					if (request.isDone() || request.isTimeout(serverDispatcherThread.getRequestTimeout()) || done) {
						request.outputAccessLog();
						queue.remove();
					} else {
						// An unfinished head request holds back every request behind it.
						break;
					}
				} catch (Exception e) {
					log.error(request.getRequestId() + ",AccessLogThread, Failed to output access log", e);
					// Dropping a failed entry keeps it from blocking the queue.
					queue.remove();
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				//Thread interrupted
			}
		}
		log.trace(",AccessLogThread, done");
	}
}
