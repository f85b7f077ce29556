/*
 * Polls chunks from the relay server, rebuilds HTTP requests from them, and queues finished
 * requests for the worker thread. It also reacts to control chunks: heartbeat, reconnect, license,
 * license-over and stop. Partly received bodies are kept in streamMap, and their last access times
 * in accessTimeMap, both keyed by request id. Parsed requests live in the inherited idRequestMap,
 * and garbageCollectRequest drops any that go stale while the thread is idle. License chunks
 * replace the in-memory and stored licenses, then set ready.
 */
package com.cybozu.remote.client.relayclient.impl;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.constant.NetworkLogType;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.ServerDispatcherThread;
import com.cybozu.remote.client.relayclient.ServerDispatcherWorkerThread;
import com.cybozu.remote.client.relayclient.exception.ServiceUnavailableException;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.client.relayclient.protocol.ChunkStreamFactory;
import com.cybozu.remote.client.relayclient.protocol.ExtendedChunkStream;
import com.cybozu.remote.client.relayclient.protocol.TempFile;
import com.cybozu.remote.client.relayclient.protocol.TempFileRepositoryManager;
import com.cybozu.remote.client.util.BigDecimalUtil;
import com.cybozu.remote.client.util.DateUtil;
import com.cybozu.remote.client.util.xml.XMLParser;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PaymentType;
import com.cybozu.remote.common.constant.PlanType;
import com.cybozu.remote.common.license.LicenseUtil;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkHeader;
import com.cybozu.remote.protocol.ChunkStream;

import jakarta.transaction.Transactional;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup a new instance, so streamMap and accessTimeMap belong to one
 * dispatcher.
 */
@Component
@Scope("prototype")
public class ServerDispatcherThreadImpl extends ServerDispatcherThread {

	/**
	 * Shared license map keyed by license type id; each "license" entry in a license chunk empties
	 * it and fills it again.
	 */
	@Autowired
	private ConcurrentMap<Integer, LicenseEntity> licenses;

	@Autowired
	private LicenseLogic licenseLogic;

	@Autowired
	private RelayClientConfig relayClientConfig;

	@Autowired
	private RelayClientProperties properties;

	/**
	 * Set to true after every license save attempt, including ones that failed partway.
	 */
	private boolean ready = false;

	/**
	 * Body streams still being received; an entry leaves when its body completes, when it times
	 * out, or on clearState.
	 */
	private ConcurrentMap<String, ChunkStream> streamMap = new ConcurrentHashMap<>();

	/**
	 * Last time getChunkStream touched each request id; garbageCollectRequest compares these
	 * against requestTimeout.
	 */
	private ConcurrentMap<String, Long> accessTimeMap = new ConcurrentHashMap<>();

	@Override
	public void run() {
		// Zero means no timeout was set; the property is in seconds and becomes milliseconds here,
		// e.g. 30 becomes 30000.
		if (requestTimeout == 0)
			requestTimeout = properties.REQUEST_TIMEOUT_SEC * 1000;
		log.debug(",ServerDispatcherThread,run: start");
		log.debug(",RequestTimeout(ms) = " + requestTimeout);

		String requestId = "";
		// The loop ends only through the return below; an Exception is logged and the loop goes
		// on, while an Error stops the JVM.
		while (true) {
			try {
				Chunk chunk = null;

				// Once the client is waiting to end, no new chunks are polled.
				if (!relayClient.isEndWaiting()){
					chunk = pollChunk();
				}

				if (null != chunk) {
					// requestId keeps its last value across iterations, so later error logs can
					// show the id of an earlier chunk.
					requestId = chunk.getHeader().getRequestId();
					if (relayClient.isPacketLogging() && chunk.getSize() != 0)
						relayClient.packetDump("=> :read from " + requestId, chunk.getBody());
				}

				if (relayClient.isEndWaiting()) {
					if (null != chunk)
						log.debug("ServerDispatcher,run: countWorkerDispatch = " + countWorkerDispatch() + " done=" + done);
					else
						log.debug("ServerDispatcher,run: chunk=null countWorkerDispatch = " + countWorkerDispatch() + " done=" + done);
					if (done) {
						log.debug(",ServerDispatcherThread,run: finished");
						setFinished(true);
						idle = true;
						return;
					}
					// While ending, a chunk for a request that was not already parsed is dropped,
					// so only requests in progress can finish.
					if (null!=chunk && !idRequestMap.containsKey(requestId)) {
						log.debug(requestId + ",ServerDispatcherThread, run: cannot handle new request");
						continue;
					}
				} else {
					// The same rule applies while a reconnect is pending: only chunks for known
					// requests are processed.
					if (relayClient.needReconnect()) {
						if(null!=chunk && !idRequestMap.containsKey(requestId)){
							log.debug(requestId + ",ServerDispatcherThread, run: cannot handle new request");
							continue;
						}
					}
				}

				// Stale requests are collected only on iterations that received no chunk.
				if (null == chunk) {
					idle = true;
					garbageCollectRequest();
					continue;
				} else {
					idle = false;
				}
				// Any received chunk counts as contact with the server, so the heartbeat counter
				// used to decide on a reconnect starts again.
				relayClient.setCurrentHeartBeatCountForReconnect(0);
				log.trace(requestId + ",ServerDispatcherThread, run: init currentHeartBeatCountForReconnect");

				switch (chunk.getHeader().getCommandType()) {
					case NORMAL_CHUNK:
						log.debug(requestId + ",ServerDispatcherThread, run get NORMAL_CHUNK size=" + chunk.getSize() + " no=" + chunk.getHeader().getChunkNo());
						// Gives null until the request has its headers and, for a request with a
						// body, every body chunk.
						RemoteRequest request = chunkToRemoteRequest(chunk);
						if (request != null) {
							// Every completed request is mapped to the first worker thread before
							// it is put on the shared worker queue.
							setRequestWorkerThreadMap(requestId, workerThreads[0]);
							log.debug(requestId + ",ServerDispatcherThread,offerRemoteRequest");
							ServerDispatcherWorkerThread.offerRemoteRequest(request);
						}
						break;

					case SERVER_RESPONSE_HEARTBEAT:
						log.info(requestId + ",ServerDispatcherThread, run: get SERVER_RESPONSE_HEARTBEAT chunk");
						break;

					case SERVER_REQUEST_RECONNECT:
						log.info(requestId + ",ServerDispatcherThread, run: get SERVER_REQUEST_RECONNECT chunk");
						// The chunk body holds the sleep time as a decimal string.
						saveSleepTime(chunk);
						relayClient.setReconnectFlag(true);
						break;

					case SERVER_REQUEST_LICENSEOVER:
						log.info(requestId + ",ServerDispatcherThread, run: get SERVER_REQUEST_LICENSEOVER chunk");
						// Licenses are saved before every thread is stopped.
						saveLicenseResponseTx(chunk);
						relayClient.stopAll();
						break;

					case SERVER_REQUEST_STOPCLIENT:
						log.info(requestId + ",ServerDispatcherThread, run: get SERVER_REQUEST_STOPCLIENT chunk");
						relayClient.stopAll();
						break;

					case SERVER_REQUEST_LICENSE:
						log.info(requestId + ",ServerDispatcherThread, run: get SERVER_REQUEST_LICENSE chunk");
						saveLicenseResponseTx(chunk);
						// Only the first license chunk after a disconnect logs the CONNECTED
						// network event.
						if(!relayClient.isConnected()) {
							networkLog.info(NetworkLogType.CONNECTED.toString());
							relayClient.setConnected(true);
						}
						relayClient.setHeartBeat(true);
						break;

					default:
						log.error(requestId + ",ServerDispatcherThread, run: get Invalid chunk = " + chunk.toString());
						// continue and break act the same here, because the switch is the last
						// statement in the loop body.
						continue;
				}
			} catch (Exception e) {
				log.error(requestId + ",ServerDispatcherThread, run: Exception ", e);
			} catch (Error x) {
				log.error(requestId + ",ServerDispatcherThread, run: error ", x);
				System.exit(1);
			}
		}
	}

	/**
	 * Replaces the stored license information with the licenses sent in the chunk
	 * and updates the magic word of the client.
	 */
	@Transactional
	void saveLicenseResponseTx(Chunk chunk) {
		log.trace(chunk.getHeader().getRequestId() + ",ServerDispatcherThread,saveResponseChunk: start!");
		// The body is a list of key=value pairs separated by commas; only the key "license" is
		// used, and its value is parsed as XML.
		StringTokenizer st = new StringTokenizer(new String(chunk.getBody(), StandardCharsets.UTF_8), ",");
		try {
			while (st.hasMoreTokens()) {
				String parameter = st.nextToken();

				int equalIndex = parameter.indexOf("=");
				if (equalIndex == -1) {
					continue;
				}

				String key = parameter.substring(0, equalIndex);

				if ("license".equals(key)) {
					String value = parameter.substring(equalIndex + 1);
					log.trace(value);

					Map<String, Object> response = XMLParser.getInstance().parseXML(
							new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)), "UTF-8");

					// Memory and database are emptied before the rows are read, so an empty list
					// leaves no licenses; the break then leaves the token loop and skips the magic
					// word update.
					licenses.clear();
					licenseLogic.deleteAll();

					@SuppressWarnings("unchecked")
					List<Map<String, String>> licenseList = (List<Map<String, String>>) response.get("license_list");
					if (licenseList.isEmpty()) {
						break;
					}

					// A bad row is logged and skipped while the others are kept; putIfAbsent keeps
					// the first row for a repeated license type id in memory, but update is called
					// for every row.
					for (Map<String, String> license : licenseList) {
						try {
							LicenseEntity licenseEntity = toLicenseEntity(license);
							licenses.putIfAbsent(licenseEntity.getLicenseTypeId(), licenseEntity);
							licenseLogic.update(licenseEntity);
						} catch (Exception e) {
							log.warn(chunk.getHeader().getRequestId() + ",ServerDispatcherThread,saveResponseChunk: update license failed", e);
						}
					}

					String magicWord = (String) response.get("magic_word");

					relayClientConfig.updateMagicWord(magicWord);
				}
			}
		} catch (Exception e) {
			log.warn(chunk.getHeader().getRequestId() + ",ServerDispatcherThread,saveResponseChunk", e);
		} finally {
			// ready becomes true even when parsing threw.
			setReady(true);
		}
		log.trace(chunk.getHeader().getRequestId() + ",ServerDispatcherThread,saveResponseChunk: finished!");
	}

	/**
	 * Builds LicenseEntity from Map<String, String> licenseRow.
	 * Reads license_type_id, plan_id, payment_type_id, license_num, start_date and expire_date;
	 * expire_date is required for yearly payment.
	 */
	private LicenseEntity toLicenseEntity(Map<String, String> licenseRow) {
		LicenseEntity licenseEntity = new LicenseEntity();

		// A missing or non-numeric field throws NumberFormatException here, and the caller's loop
		// skips that row.
		int licenseTypeId = Integer.parseInt(licenseRow.get("license_type_id"));
		if (LicenseType.find(licenseTypeId) == null) {
			throw new IllegalArgumentException(licenseTypeId + " is illegal license type id");
		}

		int planId = Integer.parseInt(licenseRow.get("plan_id"));
		if (PlanType.find(planId) == null) {
			throw new IllegalArgumentException(planId + " is illegal plan id");
		}

		Integer paymentTypeId = Integer.parseInt(licenseRow.get("payment_type_id"));
		if (PaymentType.find(paymentTypeId) == null) {
			throw new IllegalArgumentException(paymentTypeId + " is illegal payment id");
		}

		BigDecimal licenceNum = BigDecimalUtil.createBigDecimal(licenseRow.get("license_num"));

		String stringStartDate = licenseRow.get("start_date");
		String stringExpireDate = licenseRow.get("expire_date");

		Date startDate = DateUtil.parse(stringStartDate, LicenseUtil.LICENSE_DATE_FORMAT);
		Date expireDate = DateUtil.parse(stringExpireDate, LicenseUtil.LICENSE_DATE_FORMAT);

		// A missing expire date is accepted for every payment type except yearly.
		if (PaymentType.YEARLY == PaymentType.find(paymentTypeId) && expireDate == null) {
			throw new IllegalArgumentException("expire date is required");
		}

		licenseEntity.setLicenseTypeId(licenseTypeId);
		licenseEntity.setPlanId(planId);
		licenseEntity.setPaymentTypeId(paymentTypeId);
		licenseEntity.setLicenseNum(licenceNum);
		licenseEntity.setStartDate(startDate);
		licenseEntity.setExpireDate(expireDate);

		// Create and modify timestamps share one instant.
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		licenseEntity.setCreateTimestamp(currentTimestamp);
		licenseEntity.setModifyTimestamp(currentTimestamp);

		return licenseEntity;
	}

	/**
	 * Returns the request only when its headers are read and the stream holds chunk 0 plus every
	 * body chunk. E.g. 3 body chunks need 4 chunks in the stream; otherwise null, and later chunks
	 * call it again.
	 */
	private RemoteRequest finalChunkTest(RemoteRequest request, ChunkStream stream) {
		if (!request.isHeadersRead()) {
			return null;
		}
		int totalNumberOfPostChunks = request.getTotalNumberOfPostChunks();
		if ((totalNumberOfPostChunks + 1) != stream.getNumberOfChunks()) {
			return null;
		}
		assert (stream.isEveryChunkReady());
		request.recordBodyReadTime();
		stream.close();
		if (stream.isOnMemory()) {
			// The first block read is thrown away, since it comes from chunk 0, which was added
			// with the headers; later blocks are written to the body until read returns null.
			stream.read();
			byte[] array;
			while ((array = stream.read()) != null) {
				request.bodyWrite(array);
			}
		} else {
			// A stream that is not in memory is file-backed; on a stream error its temp file is
			// deleted, an error chunk is sent, and nothing is dispatched.
			ExtendedChunkStream extendedChunkStream = (ExtendedChunkStream) stream;
			TempFile tempFile = extendedChunkStream.getTempFile();
			if (extendedChunkStream.isError()) {
				TempFileRepositoryManager.removeTempFile(tempFile);
				request.getRelayClientEngine().sendErrorMessageChunk(extendedChunkStream.getError());
				return null;
			}
			request.setTempFile(tempFile);
		}
		request.setCurrentChunkNo(stream.getProcessedChunkNo());
		String requestId = request.getRequestId();
		log.trace(requestId + ",ServerDispatcherThread,chunkToRemoteRequest: finished");
		// Dropping both entries keeps garbageCollectRequest and clearState from deleting a temp
		// file that the request now owns.
		streamMap.remove(requestId);
		accessTimeMap.remove(requestId);
		return request;
	}

	private RemoteRequest chunkToRemoteRequest(Chunk chunk) {
		ChunkHeader chunkHeader = chunk.getHeader();
		String requestId = chunkHeader.getRequestId();
		int chunkNo = chunkHeader.getChunkNo();
		ChunkStream stream = null;
		log.trace(requestId + ",ServerDispatcherThread,chunkToRemoteRequest: starts!");

		RemoteRequest request = getIdRequestMap(requestId);

		// A parsed request that carries a body: this chunk is one of its later body chunks.
		if (request != null && request.hasEntityEnclosingMethod()) {
			log.trace(requestId + ",ServerDispatcherThread,chunkToRemoteRequest: chunkId =" + chunkNo);
			assert (0 != request.getMethod().compareToIgnoreCase("GET"));
			assert (0 != request.getMethod().compareToIgnoreCase("HEAD"));
			assert (0 != request.getMethod().compareToIgnoreCase("OPTIONS"));
			assert (0 != request.getMethod().compareToIgnoreCase("DELETE"));

			stream = getChunkStream(requestId);
			stream.addChunk(chunk);
			return finalChunkTest(request, stream);

		} else if (chunkNo != 0) {
			stream = getChunkStream(requestId);
			stream.addChunk(chunk);
			return null;
		}

		// chunkNo is 0
		request = new RemoteRequest(requestId, chunk);
		// A non-zero result means the headers could not be read; an error chunk is sent and the
		// request is never mapped.
		if (request.readHeaders() != 0) {
			String msg = requestId + ",ServerDispatcherThread,chunkToRemoteRequest: request.readHeader failed";
			log.warn(msg + " chunk=" + chunk.toString());
			request.getRelayClientEngine().sendErrorMessageChunk(new ServiceUnavailableException());
			return null;
		}

		// The request must be mapped before later body chunks arrive so that they take the first
		// branch above.
		setIdRequestMap(requestId, request);

		if (request.hasEntityEnclosingMethod()) {
			// number of 8192-byte body chunks, rounded up
			int totalNumber = (request.getContentLength() + 8192 - 1) / 8192;
			request.setTotalNumberOfPostChunks(totalNumber);
			log.debug(requestId + ",ServerDispatcherThread,chunkToRemoteRequest: totalNumberOfPostChunks = " + totalNumber);
			stream = getChunkStream(requestId);
			// Content length is set before chunk 0 goes into the stream.
			stream.setContentLength(request.getContentLength());
			stream.addChunk(chunk);
		}
		try {
			// If prepare fails, an error chunk is sent back and the request is not dispatched.
			request.getRelayClientEngine().prepare();
		} catch (Exception e) {
			request.getRelayClientEngine().sendErrorMessageChunk(e);
			return null;
		}
		// A request with a body can already be complete here if its body chunks arrived before
		// chunk 0.
		if (request.hasEntityEnclosingMethod()) {
			return finalChunkTest(request, stream);
		} else {
			return request;
		}
	}

	/**
	 * An existing stream is kept, and each access stamps the time again, so requests still
	 * receiving chunks do not expire.
	 */
	private ChunkStream getChunkStream(String requestId) {
		streamMap.putIfAbsent(requestId, ChunkStreamFactory.create(requestId));
		accessTimeMap.put(requestId, System.currentTimeMillis());
		return streamMap.get(requestId);
	}

	@Override
	public int countWorkerDispatch() {
		// Sum of the worker dispatch map and the parsed request map; the end-waiting branch of run
		// logs it.
		return requestWorkerThreadMap.size() + idRequestMap.size();
	}

	/**
	 * A missing body or a body that is not a number leaves the current sleep time unchanged.
	 */
	private void saveSleepTime(Chunk chunk) {
		byte[] data = chunk.getBody();
		if (null == data) {
			return;
		}

		try {
			String timeString = new String(data, StandardCharsets.UTF_8);
			int time = Integer.parseInt(timeString);
			relayClient.setSleepTime(time);
			log.info(chunk.getHeader().getRequestId() + ",ServerDispatcherThread,saveSleepTime=" + time);

		} catch (Exception e) {
			log.warn(chunk.getHeader().getRequestId() + ",ServerDispatcherThread,saveSleepTime: error", e);
			return;
		}
	}

	@Override
	public void clearState() {
		log.info(",ServerDispatcherThread,clearState()");
		// Drops queued chunks, worker mappings, partial streams (deleting their temp files) and
		// access times.
		queue.clear();
		resetRequestWorkerThreadMap();
		clearChunkStreamMap();
		accessTimeMap.clear();
	}

	@Override
	public void garbageCollectRequest() {
		log.debug(",ServerDispatcherThread,garbageCollectRequest() starts timeout=" + requestTimeout);
		// E.g. with a timeout of 30000 ms, an entry last touched at t is removed once now is
		// greater than t + 30000; its stream and parsed request go with it.
		for (Iterator<Map.Entry<String, Long>> i = accessTimeMap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String, Long> e = i.next();
			String requestId = e.getKey();
			long time = e.getValue();
			long now = System.currentTimeMillis();
			if ((time + requestTimeout) < now) {
				removeChunkStream(requestId);
				log.info(",ServerDispatcherThread,garbageCollectRequest: removeIdRequestMap requestId=" + requestId);
				removeIdRequestMap(requestId);
				i.remove();
			}
		}
	}

	private void clearChunkStreamMap() {
		// Locking streamMap keeps a clear and a single removal from overlapping; the nested lock
		// in removeChunkStream is reentrant.
		synchronized (streamMap) {
			for (String requestId : streamMap.keySet()) {
				removeChunkStream(requestId);
			}
		}
	}

	private void removeChunkStream(String requestId) {
		synchronized (streamMap) {
			ChunkStream chunkStream = streamMap.get(requestId);
			if (chunkStream != null) {
				// Only file-backed streams need closing and their temp file deleting; in-memory
				// streams are simply dropped from the map.
				if (!chunkStream.isOnMemory()) {
					chunkStream.close();
					File tempFile = ((ExtendedChunkStream) chunkStream).getTempFile();
					TempFileRepositoryManager.removeTempFile(tempFile);
				}
			}
			streamMap.remove(requestId);
			log.debug(",ServerDispatcherThread,ChunkStream is removed from streamMap requestId=" + requestId);
		}
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
