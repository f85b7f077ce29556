/*
 * Relays one product HTTP response per request back to the server as numbered chunks. Each worker
 * thread loops in run(), polling RemoteRequests, and passes each to doTask(), which executes it
 * through the request's RelayClientEngine. sendHttpResponseByChunk() then streams the header and
 * body into chunks of at most 8192 bytes for userResponseThread. A header-only response instead
 * goes through writeBackBufferedData(). The inherited fields done and idle, together with
 * dispatcherThread.isFinished(), decide when a worker stops.
 */
package com.cybozu.remote.client.relayclient.impl;

import com.cybozu.remote.client.relayclient.ServerDispatcherThread;
import com.cybozu.remote.client.relayclient.ServerDispatcherWorkerThread;
import com.cybozu.remote.client.relayclient.engine.RelayClientEngine;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.client.relayclient.protocol.TempFileRepositoryManager;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.util.StringUtil;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkCommandType;
import com.cybozu.remote.protocol.ChunkHeader;
import com.cybozu.remote.protocol.TerminalType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for every lookup, so each worker thread gets
 * its own object.
 */
@Component
@Scope("prototype")
public class ServerDispatcherWorkerThreadImpl extends ServerDispatcherWorkerThread {

	@Override
	public void run() {
		log.debug(",ServerDispatcherWorkerThread,run: start");

		while (true) {
			RemoteRequest request = null;
			// Once the relay client is end-waiting, no new request is polled and request stays
			// null.
			if (!relayClient.isEndWaiting()) {
				// サーバから処理すべきRemoteRequestを取り出す
				request = pollRemoteRequest();
			}

			// After done is set, the worker keeps draining queued requests and stops only when the
			// dispatcher has finished and the poll returned nothing.
			if (done) {
				// finishしていたら...
				if (null != request) {
					// まだ処理すべきRequestがあればそれを処理しても良いので、ログだけ
					log.debug(request.getRequestId() + ",ServerDispatcherWorkerThread,run: dispatcher finished? =" + dispatcherThread.isFinished());
				} else {
					log.debug(",ServerDispatcherWorkerThread,run: is dispatcher finished? =" + dispatcherThread.isFinished() + " (request=null)");
				}

				// ダイスパッチがfinishしていて、未処理のリクエストもなくなったら、終わる
				if (dispatcherThread.isFinished() && (null == request)) {
					// 終わる
					log.debug(",ServerDispatcherWorkerThread,run: finished");
					// Marks the worker idle before leaving the loop, so anything checking idle
					// sees a stopped worker as not busy.
					idle = true;
					break;
				}
			}

			// With no request, the worker marks itself idle and polls again at once.
			if (null == request) {
				// リクエストがない場合
				idle = true;
				continue;
			}
			// Set before doTask, so idle stays false for the whole time a request is being
			// handled.
			idle = false;

			String requestId = request.getRequestId();
			try {
				// プロダクトにRequestを転送してレスポンスを取得し、サーバに返す
				doTask(request);
				log.trace(requestId + ",ServerDispatcherWorkerThread,run: doTask");

			} catch (RuntimeException e) {
				// スレッドは止めずに、ユーザーにエラーを返す
				request.getRelayClientEngine().sendErrorMessageChunk(e);

			} catch (Error error) {
				// An Error (for example OutOfMemoryError) ends the whole JVM with status 1 rather
				// than only this thread.
				log.error(requestId + ",ServerDispatcherWorkerThread,run: error : ", error);
				System.exit(1);

			} finally {
				// マップから除去する。
				log.debug(requestId + ",ServerDispatcherWorkerThread,run: remove from RequestWorkerThreadMap");
				// Runs on success, RuntimeException and Error alike, so the request id never stays
				// registered after its worker has finished with it.
				ServerDispatcherThread.removeRequestWorkerThreadMap(requestId);

				TempFileRepositoryManager.removeTempFile(request.getTempFile());

			}

		}
	}

	/**
	 * プロダクトにRequestを転送し、レスポンスを取得する
	 *
	 * @param remoteRequest
	 */
	private void doTask(RemoteRequest remoteRequest) {
		// プロダクトへの転送処理用オブジェクト
		RelayClientEngine engine = remoteRequest.getRelayClientEngine();

		// dispose() runs even when execute() or the chunk writing throws; the exception still
		// reaches run(), which sends it to the user as an error chunk.
		try {
			// プロダクトにリクエストを発行してレスポンスを受け取る
			CybozuHttpResponse response = engine.execute();

			// A null response sends nothing here and skips the body-read time stamp.
			if (null != response) {
				// プロダクトのレスポンスをチャンクに格納して、サーバーに書き戻す
				sendHttpResponseByChunk(remoteRequest, response);

				remoteRequest.recordProductResponseBodyReadTime();
			}

		} finally {
			// プロダクトへの転送を終了する
			engine.dispose();
		}
	}

	/**
	 * プロダクトのレスポンスをチャンクに格納して、サーバーに書き戻す。
	 *
	 * @param remoteRequest
	 * @param response
	 */
	private void sendHttpResponseByChunk(RemoteRequest remoteRequest, CybozuHttpResponse response) {
		remoteRequest.setProductRequestSendTime(response.getRequestSendTime());
		remoteRequest.setProductResponseHeadersReadTime(response.getResponseHeadersReadTime());

		String remoteID = relayClient.getRemoteId();
		String requestID = remoteRequest.getRequestId();
		TerminalType terminalType = remoteRequest.getTerminalType();

		Chunk chunk;
		int chunkNo = 0;
		long contentLength = response.getResponseContentLength();
		// Header only when the response is a redirect of unknown length (-1), has length 0, or has
		// a buffered body that is null or empty. For example, a 302 redirect with contentLength -1
		// sends only headers.
		final boolean isHeaderOnly = (response.isRedirect() && (contentLength == -1)) || (contentLength == 0)
				|| (response.isBodyBuffered() && ((response.getResponseBody() == null) || (response.getResponseBody().length <= 0)));
		if (isHeaderOnly) {
			// レスポンスボディがない場合はContent-Lengthをゼロにする。
			response.setHeader("Content-Length", "0");
		}

		// Serialized after Content-Length is forced to 0, so the sent header already carries that
		// value.
		byte[] header = response.getHeaderAsByteArray();
		if (log.isTraceEnabled()) {
			log.trace(requestID + ",sendHttpResponseByChunk#Response Header :" + StringUtil.buildString(header, response.getHttpElementCharset()));
		}

		if (isHeaderOnly) {
			// ボディなし（ヘッダのみ）の場合
			log.trace(requestID + ",response is header only");
			writeBackBufferedData(remoteRequest, header, chunkNo);
			return;
		}

		// ヘッダをチャンクに分けて書き出す（最後の断片はボディと一緒に送る）

		byte[] chunkBody = null;
		int chunkSize = header.length;
		// Example: a 10000-byte header sends bytes 0–8191 as chunk 0, then breaks with the last
		// 1808 bytes held in chunkBody. Those bytes travel in the first body chunk.
		for (int offset = 0; offset < chunkSize;) {
			int length = Math.min(chunkSize - offset, 8192);

			// チャンク
			chunkBody = new byte[length];
			System.arraycopy(header, offset, chunkBody, 0, length);

			boolean lastFlag = (offset + length) >= chunkSize;
			if (lastFlag) {
				// The final header fragment is never sent here; breaking before the send keeps it
				// in chunkBody.
				break;
			}

			chunk = new Chunk();
			ChunkHeader chunkHeader = chunk.getHeader();
			chunkHeader.setLastFlag(false);
			chunkHeader.setCommandType(ChunkCommandType.NORMAL_CHUNK);
			chunkHeader.setRemoteId(remoteID);
			chunkHeader.setRequestId(requestID);
			chunkHeader.setTerminalType(terminalType);
			chunkHeader.setChunkNo(chunkNo++);

			chunk.setBody(chunkBody);

			log.trace(requestID + ",ServerDispatcherWorkerThread,writeBack header,offset = " + offset + " length = " + length);
			userResponseThread.offerChunk(chunk);

			offset += length;
		}

		// 以下、ボディも含めた処理
		assert (chunkBody != null);
		chunkSize = chunkBody.length;
		// Pads the header tail to 8192 bytes so body reads can append after its first chunkSize
		// bytes.
		chunkBody = Arrays.copyOf(chunkBody, 8192);

		InputStream in = new BufferedInputStream(response.getResponseBodyAsStream());

		while (true) {
			int read;
			try {
				// After a flush chunkBody is null, so a fresh buffer is allocated before the next
				// read.
				if (chunkBody == null) {
					chunkBody = new byte[8192];
				}

				// Reads only into the free space after chunkSize, so one chunk never exceeds 8192
				// bytes.
				read = in.read(chunkBody, chunkSize, 8192 - chunkSize);
			} catch (IOException e) {
				// プロダクトとの接続が切断された。
				log.warn(requestID + ",ServerDispatcherWorkerThread, closed by product: " + new RemoteRuntimeException(e).getStackTraceAsString());

				// サーバーに接続を終了する
				chunk = new Chunk();
				// On a read failure the server gets an empty chunk marked last, using the current
				// chunkNo, which ends the response.
				ChunkHeader chunkHeader = chunk.getHeader();
				chunkHeader.setChunkNo(chunkNo);
				chunkHeader.setCommandType(ChunkCommandType.NORMAL_CHUNK);
				chunkHeader.setRemoteId(remoteID);
				chunkHeader.setRequestId(requestID);
				chunk.setBody(new byte[0]);
				chunkHeader.setLastFlag(true);
				chunkHeader.setTerminalType(terminalType);

				try {
					userResponseThread.offerChunk(chunk);
				} catch (Exception e2) {
					// ここでの通信障害はリカバリしない
					log.error(requestID + ",ServerDispatcherWorkerThread: writeBack failed: " + new RemoteRuntimeException(e2).getStackTraceAsString());
				}
				return;
			}
			log.debug(requestID + ",ServerDispatcherWorkerThread,writeBackChunk: read(" + read + " bytes) finished from product");

			// End of stream sends whatever is buffered as the last chunk. If the buffer was just
			// flushed, that chunk is empty.
			if (read < 0) {
				// プロダクトからの読み込み終了のイベント。
				// 残っているデータを最後のチャンクとして送る。
				chunk = new Chunk();
				ChunkHeader chunkHeader = chunk.getHeader();
				chunkHeader.setChunkNo(chunkNo);
				chunkHeader.setCommandType(ChunkCommandType.NORMAL_CHUNK);
				chunkHeader.setRemoteId(remoteID);
				chunkHeader.setRequestId(requestID);
				chunkHeader.setLastFlag(true);
				chunkHeader.setTerminalType(terminalType);

				chunk.setBody(Arrays.copyOfRange(chunkBody, 0, chunkSize));

				userResponseThread.offerChunk(chunk);
				log.trace(requestID + ",ServerDispatcherWorkerThread,sendHttpResponseByChunk: finished");
				break;
			}
			// An unknown length (-1) is never decremented, so it never reaches 0 and such a body
			// only finishes at end of stream.
			if(contentLength > 0) {
				contentLength -= read;
			}
			chunkSize += read;

			assert (chunkSize <= 8192);

			// Example: header tail 300 bytes, contentLength 500, one read of 500. chunkSize
			// becomes 800 and contentLength 0, so one last chunk of 800 bytes is sent.
			if ((chunkSize == 8192) || (contentLength == 0)) {
				// サーバーに転送する
				chunk = new Chunk();
				ChunkHeader chunkHeader = chunk.getHeader();
				chunkHeader.setChunkNo(chunkNo++);
				chunkHeader.setCommandType(ChunkCommandType.NORMAL_CHUNK);
				chunkHeader.setRemoteId(remoteID);
				chunkHeader.setRequestId(requestID);
				chunkHeader.setTerminalType(terminalType);
				chunkHeader.setLastFlag(contentLength == 0);

				chunk.setBody(Arrays.copyOfRange(chunkBody, 0, chunkSize));
				userResponseThread.offerChunk(chunk);
				chunkBody = null;
				chunkSize = 0;

				// Stops after a known-length body is fully sent, without waiting for end of
				// stream.
				if(chunkHeader.isLastFlag()) {
					// contentLength == 0
					log.trace(requestID + ",ServerDispatcherWorkerThread,sendHttpResponseByChunk: finished");
					break;
				}
			}
		} // while (true)

	}

	/**
	 * @param remoteRequest
	 * @param target
	 * @param chunkNo
	 * byte[] target:
	 * 	書き戻すbyte配列。送信時にチャンク長を超える場合は分割される
	 * int chunkNo:
	 * 	この処理で書き込みを開始するチャンクのCHUNK番号
	 *
	 * 			最後のチャンクにはヘッダの最終フラグを設定する
	 *
	 */
	private void writeBackBufferedData(RemoteRequest remoteRequest, byte[] target, int chunkNo) {
		TerminalType terminalType = remoteRequest.getTerminalType();
		String remoteID = relayClient.getRemoteId();
		String requestID = remoteRequest.getRequestId();

		int dataSize = target.length;
		// Splits target into 8192-byte pieces numbered from chunkNo upward. An empty target sends
		// no chunk at all.
		for(int offset = 0 ; offset < dataSize ; ) {
			int length = Math.min(dataSize - offset, 8192);

			byte[] body = new byte[length];
			log.trace(requestID + ",ServerDispatcherWorkerThread,writeBackBufferedData,offset = " + offset + " length = " + length);
			System.arraycopy(target, offset, body, 0, length);

			Chunk chunk = new Chunk();
			ChunkHeader chunkHeader = chunk.getHeader();
			chunkHeader.setChunkNo(chunkNo++);
			chunkHeader.setCommandType(ChunkCommandType.NORMAL_CHUNK);
			chunkHeader.setRemoteId(remoteID);
			chunkHeader.setRequestId(requestID);
			chunkHeader.setTerminalType(terminalType);

			// Only the piece that reaches the end of target is marked last. For 9000 bytes
			// starting at chunk 0, chunk 0 (8192 bytes) is not last and chunk 1 (808 bytes) is.
			chunkHeader.setLastFlag((offset + length) >= dataSize);
			chunk.setBody(body);
			userResponseThread.offerChunk(chunk);
			offset += length;
		}
	}

}
