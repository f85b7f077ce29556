/*
 * Runs as a prototype-scoped Spring thread that takes response chunks off a bounded queue and
 * writes each back to the user through the relay client, pausing periodically to throttle
 * downloads. It shares the queue, the done and idle flags and the relay client with its
 * superclass. Once the relay client reports end-waiting, polling stops and the loop ends after
 * done is set.
 */
package com.cybozu.remote.client.relayclient.impl;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.relayclient.UserResponseThread;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkHeader;

import java.util.concurrent.ArrayBlockingQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * ユーザーへのチャンク送信
 *
 */
@Component
@Scope("prototype")
public class UserResponseThreadImpl extends UserResponseThread {

	@Autowired
	private RelayClientProperties properties;

	@Override
	public void run() {
		log.debug(",UserResponseThread,run: start");

		// The queue is created only when the thread starts, with its capacity taken from the
		// properties.
		queue = new ArrayBlockingQueue<Chunk>(properties.RESPONSE_QUEUE_SIZE);
		log.debug("ArrayBlockingQueue: size=" + properties.RESPONSE_QUEUE_SIZE);

		String requestId = "";

		int interval = properties.DOWNLOAD_CHUNK_INTERVAL;
		int delay = properties.DOWNLOAD_CHUNK_DELAY_TIME; // Millisecond
		log.info(",UserResponseThread, run: DOWNLOAD interval=" + interval + " delay=" + delay);

		while (true) {
			try {
				Chunk chunk = null;
				// After end-waiting begins, no more chunks are taken from the queue.
				if (!relayClient.isEndWaiting()) {
					chunk = pollChunk();
				}

				if (null != chunk) {
					// 処理時間がかかるためにログ出力は注意
					requestId = chunk.getHeader().getRequestId();
					if(relayClient.isPacketLogging() && chunk.getSize() != 0) {
						relayClient.packetDump("<= : writeBack" + requestId, chunk.getBody());
					}
				}

				if (relayClient.isEndWaiting()) {
					if (null != chunk) {
						log.debug("UserResponseThread,run: countWorkerDispatch = " + serverDispatcherThread.countWorkerDispatch() + " done=" + done);
					} else {
						log.debug("UserResponseThread,run: chunk=null countWorkerDispatch = " + serverDispatcherThread.countWorkerDispatch() + " done=" + done);
					}

					// Both conditions are needed: exiting on done alone could skip a chunk already
					// polled.
					if (done && (null == chunk)) {
						// finishしていて、未処理のチャンクもなくなったら、終了
						log.debug(",UserResponseThread,run: finished");
						setFinished(true);
						idle = true;
						break;
					}

				}

				if (null == chunk) {
					// Idle is set before continuing so other threads can tell the writer has
					// nothing in hand.
					idle = true;
					continue;
				}
				idle = false;

				ChunkHeader header = chunk.getHeader();
				int chunkNo = header.getChunkNo();
				// With interval 10, chunks 10, 20 and 30 each wait delay milliseconds before being
				// written, while chunk 0 never does.
				if(chunkNo != 0 && (chunkNo % interval == 0)) {
					log.trace(requestId + ",UserResponseThread::doRunning delay chunk. "
								+ " interval=" + interval  + " chunkNo=" + chunkNo);
					Thread.sleep(delay);
				}

				try {
					relayClient.writeBack(chunk);
				} catch (Exception e) {
					log.error(requestId + ",UserResponseThread,run: writeBack failed", e);
				}

				Thread.yield();

			} catch (Exception e) {
				log.warn(requestId + ",UserResponseThread,run: exception", e);
			} catch (Error error) {
				log.error(requestId + ",UserResponseThread,run: error", error);
				// An Error stops the whole JVM, not just this thread.
				System.exit(1);
			}
		}
	}
}
