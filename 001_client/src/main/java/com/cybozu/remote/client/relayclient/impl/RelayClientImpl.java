/*
 * Keeps one TLS connection from this client to a relay server open over a non-blocking
 * SocketChannel, optionally tunnelled through an HTTP proxy with CONNECT, and hands each received
 * chunk to a dispatcher thread. start() creates the dispatcher, access-log, user-response and
 * worker threads, then runs this object on its own thread. Its run() loop waits for a readable
 * certificate, connects in the order socket, proxy, TLS handshake, connect chunk, and then serves
 * in doRunning() until a stop or reconnect is signalled, cleaning up in finally before it tries
 * again. Received bytes are unwrapped into a ByteArrayBuffer and cut into length-prefixed chunks.
 * Outgoing chunks are serialized and wrapped while holding the socket channel's monitor, and the
 * volatile endWaiting and reconnectFlag fields carry stop and reconnect signals between threads.
 */
package com.cybozu.remote.client.relayclient.impl;

import com.cybozu.remote.client.ClientInfo;
import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.constant.NetworkLogType;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.env.ClientEnv;
import com.cybozu.remote.client.env.ClientEnvCreator;
import com.cybozu.remote.client.relayclient.AccessLogThread;
import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.ServerDispatcherThread;
import com.cybozu.remote.client.relayclient.ServerDispatcherWorkerThread;
import com.cybozu.remote.client.relayclient.UserResponseThread;
import com.cybozu.remote.client.relayclient.engine.RemoteServiceEngine;
import com.cybozu.remote.client.relayclient.exception.ServiceUnavailableException;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.client.relayclient.protocol.TempFileRepositoryManager;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.client.util.CertificateUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.exception.impl.InvalidChunkException;
import com.cybozu.remote.locale.LocaleManager;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkCommandType;
import com.cybozu.remote.protocol.ChunkHeader;
import com.cybozu.remote.protocol.ChunkSerializer;
import com.cybozu.remote.util.ByteArrayBuffer;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.HexDump;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Passing this to new Thread(this) in start() means RelayClient is also a Runnable, so the
 * connection loop in run() executes on that dedicated thread rather than on the caller's.
 */
@Component
public class RelayClientImpl implements RelayClient {
  /**
   * Cleared at the start of every connection in init(), so license entries from an earlier
   * connection never carry over.
   */
  @Autowired
  private ConcurrentMap<Integer, LicenseEntity> licenseMap;

  /**
   * Reloaded at the top of each run() iteration before the certificate check.
   */
  @Autowired
  private DBCache dbCache;
  /**
   * Supplies the certificate password and the proxy host, port and use flag; it is re-read on
   * every connection attempt.
   */
  @Autowired
  private RelayClientConfig relayClientConfig;
  @Autowired
  private RelayClientProperties properties;

  /**
   * Only inspected to log pool sizes when it is a dbcp2 BasicDataSource.
   */
  @Autowired
  private DataSource dataSource;

  /**
   * Produces the environment description that is serialized into the body of the connect chunk.
   */
  @Autowired
  private ClientEnvCreator clientEnvCreator;

  /**
   * Runs run(); stop() joins it and recoveryAll() replaces it once it has terminated.
   */
  private Thread thread;

  /**
   * Set from SERVER_PORT in socketInit; also the port named in the proxy CONNECT line and given to
   * the SSLEngine.
   */
  private int port = -1;
  /**
   * Host name or IP literal of the relay server; when it is not an IP literal the server
   * certificate's CN is also matched against it.
   */
  private String relayServerAddress;

  /**
   * -1 stands for no proxy port; both socketInit and proxyInit test for it.
   */
  private int proxyPort = -1;

  private boolean proxyFlg;

  /**
   * Heartbeat period in seconds, clamped to 5..300 in init; doRunning sends a heartbeat after this
   * much time without data.
   */
  private int timeOutSec = 0;
  /**
   * Clamped to 5..300 in sslInit; bounds each select in doHandshake and each wait for more bytes
   * in handshakeUnwrap.
   */
  private int sslHandshakeTimeoutSec = 30;

  // サーバからの読み取りタイムアウト（秒）
  private int readingTimeoutSec = 10;

  // リクエスト処理結果をサーバに返すタイムアウト（秒）
  private int writeBackTimeoutSec = 10;

  /**
   * Reopened for every connection in socketInit; it is also the monitor that serializes wrapping
   * and writing in writeBack(ByteBuffer).
   */
  private SocketChannel socketChannel;

  /**
   * First registered for OP_CONNECT and then switched to OP_READ by doHandshake, because register
   * on an already registered selector replaces the interest set; doRunning selects on it.
   */
  private Selector selector;
  /**
   * Holds only the OP_WRITE registration, so writeToChannel can wait for send space without
   * consuming the read selector's keys.
   */
  private Selector writeSelector;

  /**
   * Stays null until sslInit; writeBack(Chunk) returns without sending while it is null.
   */
  private SSLEngine engine;

  /**
   * Outbound TLS records, sized in doHandshake to four times the session packet size and reused by
   * every wrap.
   */
  private ByteBuffer netData;
  /**
   * Decrypted plaintext; registerUserRequest clears it before each unwrap and copies it into the
   * request buffer.
   */
  private ByteBuffer peerAppData;
  /**
   * Received ciphertext; after the handshake it carries an incomplete or following TLS record from
   * one loop round of registerUserRequest to the next.
   */
  private ByteBuffer peerNetData;

  /**
   * All three thread arrays below share the length DISPATCHER_WORKER_THREAD_COUNT, and worker i is
   * paired with user response thread i.
   */
  private ServerDispatcherThread serverRequestDispatcherThread = null;
  private UserResponseThread[] userResponseThreads = null;
  private ServerDispatcherWorkerThread[] serverRequestWorkerThreads = null;
  private AccessLogThread accessLogThread = null;

  /**
   * Reset to false after every connection; while false, a quiet period in doRunning requests a
   * reconnect instead of sending a heartbeat.
   */
  private boolean heartBeatEnabled = false;
  /**
   * Set by stopAll; validationCheck, doHandshake, handshakeUnwrap, doRunning and run all poll it
   * to leave their loops.
   */
  private volatile boolean endWaiting = false;
  /**
   * Set by the reconnect-interval counter, by a failed writeBack, by a quiet period without
   * heartbeats, or through setReconnectFlag; run's finally clears it.
   */
  private volatile boolean reconnectFlag = false;
  /**
   * Filled in sslInit from the certificate subject and stamped on every connect, heartbeat and
   * license chunk.
   */
  private String remoteId = "";


  /**
   * Counts heartbeats sent on this connection since the last license request; run also uses a
   * non-zero value to log that the disconnect happened after heartbeats began.
   */
  private int currentHeartBeatCount = 0; //HeartBeatCountの累積値
  /**
   * Counts heartbeat attempts toward RECONNECT_INTERVAL_SEC; unlike the counter above, run's
   * finally does not reset it.
   */
  private int currentHeartBeatCountForReconnect = 0;
  /**
   * Recomputed in init as 3600 / timeOutSec, for example 120 heartbeats when timeOutSec is 30,
   * which is roughly one license request per hour.
   */
  private int licenseRequestInterval = 30; //30回に1回License更新をおこなう
  /**
   * Milliseconds to wait before another connection attempt after a failure or a reconnect request.
   */
  private int sleepTime = 10 * 1000;
  // ソケット受信のタイムアウト時間(秒)
  private int socketTimeoutSec = 30;

  @Override
  public boolean needReconnect() {
    return reconnectFlag;
  }

  @Override
  public void setReconnectFlag(boolean reconnectFlag) {
    this.reconnectFlag = reconnectFlag;
  }

  @Override
  public boolean isPacketLogging() {
    return packetLog.isTraceEnabled();
  }

  /**
   * Renders data as a hex dump starting at offset 0, frames it between marker lines and writes it
   * at trace level; any exception is swallowed so dumping never disturbs the caller.
   */
  @Override
  public void packetDump(String pos, byte[] data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      HexDump.dump(data, 0L, baos, 0);
      baos.flush();
      String msg = pos + "\n" + ">>>>>>>>>>" + "\n"
              + new String(baos.toByteArray()) + "<<<<<<<<<<" + "\n";
      packetLog.trace(msg);
    } catch (Exception e) {
    }
  }

  private int getSleepTime() {
    return this.sleepTime;
  }

  /**
   * Values below 10000 ms are ignored: 5000 leaves the current value in place, while 20000
   * replaces it.
   */
  @Override
  public void setSleepTime(int time) {
    if (time >= (10 * 1000)) {
      this.sleepTime = time;
    }
  }

  @Override
  public String getRemoteId() {
    return this.remoteId;
  }

  private boolean isHeartBeatEnabled() {
    return this.heartBeatEnabled;
  }

  @Override
  public void setHeartBeat(boolean heartBeatEnabled) {
    this.heartBeatEnabled = heartBeatEnabled;
  }

  @Override
  public boolean isEndWaiting() {
    return this.endWaiting;
  }

  @Override
  public void endWaiting(boolean endWaiting) {
    this.endWaiting = endWaiting;
  }

  @Override
  public ServerDispatcherThread getServerDispatcherThread() {
    return this.serverRequestDispatcherThread;
  }

  /**
   * Set from outside; run's finally writes a DISCONNECTED network log entry only when it is true,
   * then resets it.
   */
  private boolean connected = false;

  @Override
  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  @Override
  public boolean isConnected() {
    return this.connected;
  }


  /**
   * The order matters: the dispatcher comes first because every other thread is given a reference
   * to it, and user response thread i must exist before worker i is bound to it; the connection
   * thread starts last.
   */
  @Override
  public void start() throws Exception {
    log.info(",RelayClient,start: enter");
    // Pool sizes are only available on dbcp2's BasicDataSource, so other data sources skip this
    // logging.
    if (this.dataSource instanceof BasicDataSource) {
      log.debug("DB Connection Pool: max-total = " + ((BasicDataSource) this.dataSource).getMaxTotal());
      log.debug("DB Connection Pool: max-idle = " + ((BasicDataSource) this.dataSource).getMaxIdle());
      log.debug("DB Connection Pool: min-idle = " + ((BasicDataSource) this.dataSource).getMinIdle());
    }

    // RequestDispatcherの生成、設定、スレッド開始
    log.info(",RelayClient,RequestDispatchThread created");
    this.serverRequestDispatcherThread = SpringUtil.getBean(ServerDispatcherThread.class);
    this.serverRequestDispatcherThread.setName("ServerDispatcherThread");
    this.serverRequestDispatcherThread.setRelayClient(this);
    this.serverRequestDispatcherThread.start();

    this.accessLogThread = SpringUtil.getBean(AccessLogThread.class);
    this.accessLogThread.setName("AccessLogThread");
    this.accessLogThread.setServerDispatcherThread(this.serverRequestDispatcherThread);
    this.accessLogThread.start();

    //UserResponseThreadの生成、
    log.info(",RelayClient,UserResponseThreads created");
    // The same count sizes both arrays and is reused by isAllWorkersIdle, stopAll and recoveryAll.
    int count = this.properties.DISPATCHER_WORKER_THREAD_COUNT;
    this.userResponseThreads = new UserResponseThread[count];
    for (int i = 0; i < count; i++) {
      UserResponseThread u = SpringUtil.getBean(UserResponseThread.class);
      u.setName("UserResponseThread");
      u.setRelayClient(this);
      u.setServerDispatcherThread(this.serverRequestDispatcherThread);
      u.setThreadNumber(i);
      // A start failure is logged and rethrown, leaving threads 0..i-1 already running and the
      // rest of the array null.
      try {
        u.start();
      } catch (Exception e) {
        log.error(e.toString());
        log.error(e.getMessage());
        throw e;
      }
      this.userResponseThreads[i] = u;
    }

    // RequestWorkerの生成、設定
    log.info(",RelayClient,RequestWorkerThread created count=" + count);
    serverRequestWorkerThreads = new ServerDispatcherWorkerThread[count];
    // The dispatcher receives the array reference before it is filled, so it sees workers appear
    // as the loop below stores them.
    this.serverRequestDispatcherThread.setServerDispatcherWorkerThread(serverRequestWorkerThreads);
    for (int i = 0; i < count; i++) {
      ServerDispatcherWorkerThread t = SpringUtil.getBean(ServerDispatcherWorkerThread.class);
      t.setRelayClient(this);
      t.setServerDispatcherThread(this.serverRequestDispatcherThread);
      t.setUserResponseThread(this.userResponseThreads[i]);
      t.setName("ServerDispatcherWorkerThread");
      t.start();
      this.serverRequestWorkerThreads[i] = t;
    }
    // 本スレッドの開始
    this.thread = new Thread(this);
    // From here on the connection lifecycle runs in run() on this thread.
    this.thread.setName("RelayClient");
    this.thread.start();
  }

  /**
   * Polls every RESOURCE_CHECK_SEC seconds until a certificate password is configured and the
   * master certificate exists and reads without an exception, then returns true. Returns false
   * only when a stop ended the wait; an exit caused by the reconnect flag returns true, so run
   * goes on to init.
   */
  private boolean validationCheck() {
    boolean ret = true;
    int validationCheckTime = 1000 * this.properties.RESOURCE_CHECK_SEC;
    while (!this.isEndWaiting() && !needReconnect()) {
      try {
        String password = this.relayClientConfig.getCertificatePassword();
        if (Strings.isNullOrEmpty(password)) {
          log.debug(",password for certification is null");
        } else {
          // A read failure is handled by the catch below, which waits one more interval and
          // retries.
          if (CertificateUtil.existsMasterCertificate()) {
            CertificateUtil.readMasterCertificate();
            return ret;//ここは読めると期待 しかし例外は投げている
          } else {
            log.trace(RemoteEnv.getConfigPath() + "user.pfx");
            log.debug(",key store file not found");
          }
        }

        Thread.sleep(validationCheckTime);
      } catch (Exception e) {
        // Any exception, including an interrupt during the first sleep, costs one more wait before
        // the next attempt.
        log.debug(",exception in validationCheck", e);
        try {
          Thread.sleep(validationCheckTime);
        } catch (InterruptedException e1) {
        }
      }
    }
    if (isEndWaiting()) {
      ret = false;
    }
    return ret;
  }


  /**
   * Signals every thread through stopAll, then waits at most WORKER_WAIT_TIME milliseconds
   * (Thread.join takes milliseconds) for the connection thread to finish.
   */
  @Override
  public void stop() throws Exception {
    log.info(",RelayClient,stop: start!");
    stopAll();
    int time = this.properties.WORKER_WAIT_TIME;
    if (this.thread != null) {
      this.thread.join(time);
    }
    log.info(",RelayClient,stop: finished!");
  }

  /**
   * Builds one connection: reloads the cache, clamps timeouts, derives the license interval,
   * clears licenses, then opens TCP, tunnels through the proxy, handshakes TLS and sends the
   * connect chunk, each stage relying on the channel state the one before left behind.
   */
  private void init() throws Exception {
    log.info(",RelayClient,init: start");
    SpringUtil.getBean(DBCache.class).reloadAll();
    this.timeOutSec = this.properties.TIMEOUT_SEC;
    // For example, TIMEOUT_SEC 2 becomes 5 and 600 becomes 300.
    if (this.timeOutSec < 5) this.timeOutSec = 5;
    if (this.timeOutSec > 300) this.timeOutSec = 300;

    this.readingTimeoutSec = this.properties.READING_TIMEOUT_SEC;
    // This floor of 10 seconds has no upper clamp.
    if (this.readingTimeoutSec < 10) this.readingTimeoutSec = 10;
    log.info(",RelayClient,init: readingTimeoutSec = " + this.readingTimeoutSec);

    this.writeBackTimeoutSec = this.properties.WRITE_BACK_TIMEOUT_SEC;
    if (this.writeBackTimeoutSec < 1) this.writeBackTimeoutSec = 1;
    log.info(",RelayClient,init: writeBackTimeoutSec = " + this.writeBackTimeoutSec);

    this.socketTimeoutSec = this.properties.SOCKET_TIMEOUT_SEC;
    if (this.socketTimeoutSec < 1) this.socketTimeoutSec = 1;
    log.info(",RelayClient,init: socketTimeoutSec = " + this.socketTimeoutSec);

    // Integer division over the clamped 5..300 range yields 720 down to 12.
    this.licenseRequestInterval = 3600 / this.timeOutSec;
    log.info(",RelayClient,init: HeartBeat=" + this.timeOutSec
            + " LicenseRequestInterval=" + this.licenseRequestInterval);

    this.licenseMap.clear();

    socketInit();
    proxyInit();
    sslInit();

    sendConnectRequest();

    log.info(",RelayClient,init: finished");
  }

  /**
   * Any exception from the config is treated as having no proxy host, which makes socketInit
   * connect directly.
   */
  private String getProxyHostAddress() {
    String ret = null;
    try {
      ret = this.relayClientConfig.getProxyHost();
    } catch (Exception e) {
      ;
    }
    return ret;
  }

  /**
   * A null port or an exception both yield -1, which disables the proxy path.
   */
  private int getProxyPort() {
    int ret = -1;
    try {
      Integer p = this.relayClientConfig.getProxyPort();
      if (p != null) {
        ret = p;
      }
    } catch (Exception e) {
      ;
    }
    return ret;
  }

  /**
   * Selects in 100 ms slices and returns the first non-zero count; a 30000 ms budget allows up to
   * 300 selects, and a budget of 250 allows 3. When the budget runs out, or is zero or negative to
   * begin with, it logs and throws IOException, so it never returns 0.
   */
  private int selectOrTimeout(Selector selector, int timeoutInMillis, NetworkLogType logType) throws IOException {
    int interval = 100;
    for (; timeoutInMillis > 0; timeoutInMillis -= interval) {
      int count = selector.select(interval); // 100 ms
      if (count != 0) {
        return count;
      }
    }
    this.networkLog.error(String.format("%s,%s", logType.toString(), "selector timed out"));
    throw new IOException("selector timed out");
  }

  private void socketInit() throws Exception {
    log.trace(",RelayClient,socketInit: start");
    // Non-blocking mode makes connect return immediately; completion is detected through
    // OP_CONNECT below.
    socketChannel = SocketChannel.open();
    socketChannel.configureBlocking(false);

    int recv = socketChannel.socket().getReceiveBufferSize();
    int send = socketChannel.socket().getSendBufferSize();
    log.info("RelayClient,socketInit, recvBufSize=" + recv + " sendBufSize=" + send);

    this.port = this.properties.SERVER_PORT;
    this.relayServerAddress = this.properties.SERVER_ADDRESS;
    String proxyHostAddress = getProxyHostAddress();
    this.proxyPort = getProxyPort();
    this.proxyFlg = this.relayClientConfig.useProxy();

    this.selector = Selector.open();
    this.writeSelector = Selector.open();
    log.trace(",RelayClient,socketInit: Selector opened");

    // The proxy is used only when a host is configured, the port is not -1 and useProxy is true;
    // otherwise the connection goes straight to the relay server.
    if (null != proxyHostAddress && this.proxyPort != -1 && this.proxyFlg) {
      log.debug(",RelayClient,socketInit: using proxy address=" + proxyHostAddress + " port=" +
              this.proxyPort);
      // With a proxy the TCP connection ends at the proxy, and proxyInit then asks it to tunnel to
      // relayServerAddress:port.
      socketChannel.connect(new InetSocketAddress(proxyHostAddress, this.proxyPort));
    } else {
      socketChannel.connect(new InetSocketAddress(this.relayServerAddress, this.port));
    }
    log.trace(",RelayClient,socketInit: socketChannel#connect invoked");

    // The write selector's key becomes ready only once the connection can send, which is when
    // writeToChannel first needs it.
    socketChannel.register(this.selector, SelectionKey.OP_CONNECT);
    socketChannel.register(this.writeSelector, SelectionKey.OP_WRITE);

    // ソケットタイムアウト時間まで接続を待つ(default:30秒)
    selectOrTimeout(this.selector, this.socketTimeoutSec * 1000, NetworkLogType.READ);

    log.trace(",RelayClient,socketInit: start socketChannel#finishConnect");
    // Completes the pending connection; a refused or failed connection shows up here as an
    // exception.
    socketChannel.finishConnect();

    log.trace(",RelayClient,socketInit: finished");
    this.networkLog.info(NetworkLogType.SOCK_ESTABLISHED.toString());
  }

  /**
   * Sends an HTTP CONNECT request and reads the proxy's reply until a blank line ends the headers,
   * returning when the status code starts with 2. A non-2xx reply, a read error, the proxy closing
   * the connection, or a too-short status line after the terminator all end in IOException("Proxy
   * connect error").
   */
  private void proxyInit() throws Exception {
    log.trace(",RelayClient,proxyInit: start");
    if (this.proxyPort != -1 && this.proxyFlg) {
      // b receives each read copied out of buffer; both are 8192 bytes.
      byte[] b = new byte[8192];
      ByteBuffer buffer = ByteBuffer.allocate(8192);
      // The request line and Host header both name the relay server, and the empty line ends the
      // request headers.
      String message = "CONNECT " + this.relayServerAddress + ":" + this.port + " HTTP/1.1\r\n" +
              "Host: " + this.relayServerAddress + ":" + this.port +
              "\r\n\r\n";
      buffer.clear();
      buffer.put(message.getBytes());
      buffer.flip();

      try {
        writeToChannel(this.socketChannel, buffer);
      } catch (Exception e) {
        this.networkLog.error(String.format("%s,%s", NetworkLogType.WRITE.toString(), e.getMessage()));
        throw e;
      }

      StringBuffer sb = new StringBuffer();
      // A throwaway selector watches this channel for the proxy reply; closing it through
      // try-with-resources cancels that registration, leaving the main selectors untouched.
      try (Selector selector = Selector.open()) {
        //to read the proxy response
        this.socketChannel.register(selector, SelectionKey.OP_READ);
        StringBuilder totalRes = new StringBuilder();
        while (true) {
          int channelCount = 0;

          // ソケットタイムアウト時間まで応答を待つ(default:30秒)
          channelCount = selectOrTimeout(selector, this.socketTimeoutSec * 1000, NetworkLogType.READ);

          if (channelCount == 0) {
            continue;
          }
          for (SelectionKey selectedKey : selector.selectedKeys()) {
            // The labelled block lets break readKey skip the remaining reply handling and drop to
            // the proxy-error throw after the try.
            readKey:
            try {
              if (selectedKey.isReadable()) {
                SocketChannel channel = (SocketChannel) selectedKey.channel();
                int readCount;
                try {
                  readCount = readFromChannel(channel, buffer);
                } catch (Exception e) {
                  log.error(",RelayClient,proxyInit: reading the channel", e);
                  this.networkLog.error(String.format("%s,%s", NetworkLogType.READ.toString(), e.getMessage()));
                  // A failed read cancels the key and closes the channel before breaking to the
                  // error throw.
                  try {
                    selectedKey.cancel();
                    if (null != channel) {
                      channel.socket().close();
                      channel.close();
                    }
                  } catch (Exception e2) {
                    log.warn(",RelayClient,proxyInit: while closing channel", e2);
                  }
                  break readKey;
                }
                if (readCount > 0) {
                  log.trace(",RelayClient,proxyInit: readCount =" + readCount);
                  // Flip makes the bytes just read available for copying into b.
                  buffer.flip();
                  buffer.get(b, 0, readCount);
                  sb.append(new String(b, 0, readCount));
                  // sb holds every byte received so far and res is its lowercase form; totalRes
                  // only serves the terminator test, which succeeds once sb contains a blank line.
                  String res = sb.toString().toLowerCase();

                  totalRes.append(res);
                  if (totalRes.lastIndexOf("\r\n\r\n") >= 0 ||
                          totalRes.lastIndexOf("\n\n") >= 0) {
                    // The status code is the second space-separated token: for a reply starting
                    // with http/1.1 200 connection established, sarray[1] is 200 and its leading 2
                    // accepts the tunnel.
                    String[] sarray = res.split(" ");
                    // With fewer than two tokens the buffer is cleared and the loop moves on to
                    // the next key and then the next select.
                    if (sarray.length < 2) {
                      buffer.clear();
                      continue;
                    }
                    if (sarray[1].charAt(0) == '2') {
                      log.trace(",RelayClient,proxyInit: finished");
                      log.trace(", RelayClient,proxtInit: response = " + totalRes);
                      this.networkLog.info(NetworkLogType.PROXY_ESTABLISHED.toString());
                      // Returning closes the temporary selector, and the tunnel is then used as if
                      // it were a direct connection to the server.
                      return;
                    }
                  } else {
                    buffer.clear();
                    continue;
                  }
                } else if (readCount < 0) {
                  // The proxy closed the connection, so this breaks to the error throw.
                  break readKey;
                } else {
                  // By in large, there is nothing to read although readable events are happening.
                  // It is the idle state.
                  buffer.clear();
                  continue;
                }
              } else {
                // Keys that are not readable are skipped.
                continue;
              }
            } catch (Exception e) {
              // An unexpected failure cancels the key and closes the channel, then falls through
              // to the error throw.
              log.error(",RelayClient,proxyInit: while reading the channel.", e);
              try {
                selectedKey.cancel();
                if (selectedKey.channel() != null) {
                  ((SocketChannel) selectedKey.channel()).socket().close();
                  selectedKey.channel().close();
                }
              } catch (Exception e2) {
                log.warn("ServerReceptor: The error occured while reading the channel.", e2);
              }
            }//try-catch
            // Any path that leaves the try without returning or continuing ends here, including a
            // complete reply whose status does not start with 2.
            log.trace(",RelayClient,proxyInit: proxy response = " + sb.toString());
            log.warn(",RelayClient,proxyInit: proxy connect error");
            throw new IOException("Proxy connect error");
          }//for
          // Clearing the selected set lets the same key be reported again on the next select.
          selector.selectedKeys().clear();
        }//while
      }//try
    }//if

  }

  private void sslInit() throws Exception {
    String tmpRemoteId = null;

    // For example, 3 becomes 5 and 600 becomes 300.
    this.sslHandshakeTimeoutSec = this.properties.SSL_HANDSHAKE_TIMEOUT_SEC;
    if (this.sslHandshakeTimeoutSec < 5) this.sslHandshakeTimeoutSec = 5;
    if (this.sslHandshakeTimeoutSec > 300) this.sslHandshakeTimeoutSec = 300;

    log.trace(",RelayClient,sslInit: start debug="
            + System.getProperty("javax.net.debug")
            + "ssl handshake timeout=" + this.sslHandshakeTimeoutSec);

    File clientTrust = new File(RemoteEnv.getConfigPath() + "clientTrust");
    // When a clientTrust file exists in the config directory it becomes the JVM-wide default trust
    // store, which the default trust managers built in createSSLEngine then load.
    if (clientTrust.exists()) {
      String path = clientTrust.getAbsolutePath();
      log.info(",RelayClient,sslInit: found clientTrust file: " + path);

      System.setProperty("javax.net.ssl.trustStore", path);
      System.setProperty("javax.net.ssl.trustStorePassword", "<TRUST_STORE_PASSWORD>");
    }

    String remotePwd = this.relayClientConfig.getCertificatePassword();
    // A missing password throws; run catches it, sleeps and tries again.
    if (Strings.isNullOrEmpty(remotePwd)) {
      throw new Exception("no certification password");
    }
    // The engine is built from the client key store so the client can present its own certificate.
    this.engine = createSSLEngine(remotePwd, this.relayServerAddress, this.port);
    //証明書から remoteId を読み出す
    KeyStore keyStore = CertificateUtil.loadKeyStore(remotePwd);
    // Every alias is visited, and the subject of the last one enumerated wins.
    for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
      String alias = e.nextElement();
      Certificate cert = keyStore.getCertificate(alias);
      X509Certificate x509 = (X509Certificate) cert;
      tmpRemoteId = x509.getSubjectDN().toString();
    }
    assert tmpRemoteId != null;
    // Keeps the text after the first relay, marker up to the next double quote; for a subject text
    // CN="relay,r01" the remoteId becomes r01. Without the marker remoteId keeps its previous
    // value.
    if (Objects.requireNonNull(tmpRemoteId).contains("relay,")) {
      tmpRemoteId = tmpRemoteId.substring(tmpRemoteId.indexOf("relay,") + 6);
      this.remoteId = tmpRemoteId.substring(0, tmpRemoteId.indexOf("\""));
    }

    // The handshake must finish before sendConnectRequest, because writeBack needs both the engine
    // and the buffers the handshake allocates.
    doHandshake(this.engine);
    log.trace(",RelayClient,sslInit: finished");
    this.networkLog.info(NetworkLogType.SSL_ESTABLISHED.toString());
  }

  private void sendConnectRequest() throws Exception {

    log.trace(",RelayClient,sendConnectRequest: start");
    // The connect chunk is number 0 and also the last chunk, so it travels as a single-chunk
    // message.
    Chunk chunk = new Chunk();
    ChunkHeader chunkHeader = chunk.getHeader();
    chunkHeader.setChunkNo(0);
    chunkHeader.setRemoteId(this.remoteId);

    chunkHeader.setCommandType(ChunkCommandType.CLIENT_REQUEST_CONNECT);

    ClientEnv clientEnv = this.clientEnvCreator.create();

    // The body has the form key=value,key=value,key=value, with the serialized client environment
    // placed last.
    String clientInfo = ClientInfo.VERSION_KEY + "=" + RemoteEnv.RELAY_CLIENT_VERSION + ","
            + ClientInfo.CLIENT_ID_KEY + "=" + RemoteEnv.CLIENT_ID + ","
            + ClientInfo.CLIENT_ENV_KEY + "=" + clientEnv.serialize();

    log.trace("CONNECT chunk body = " + clientInfo);
    chunk.setBody(clientInfo.getBytes());

    try {
      chunkHeader.setLastFlag(true);
      log.info(",RelayClient,sendConnectRequest: send CLIENT_REQUEST_CONNECT chunk");
      // writeBack(Chunk) sets the reconnect flag if sending fails, and the rethrown exception ends
      // this connection attempt in run.
      writeBack(chunk);
    } catch (Exception e) {
      log.error("sendConnectRequest: writeBack", e);
      throw e;
    }
    log.trace(",RelayClient,sendConnectRequest: finished");
  }

  private SSLEngine createSSLEngine(String password, String host, int port) throws Exception {

    // The platform default key manager algorithm is logged and used to read the client key store.
    String alg = KeyManagerFactory.getDefaultAlgorithm();
    log.info(",createSSLEngine,alg = " + alg);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance(alg);
    KeyStore keyStore = CertificateUtil.loadKeyStore(password);

    // The key store password also unlocks the private key entries.
    kmf.init(keyStore, password.toCharArray());


    SSLContext sslContext = SSLContext.getInstance("SSL");
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
    // Passing null loads the default trust store, which may be the clientTrust file installed by
    // sslInit.
    tmf.init((KeyStore) null);
    // use system default TrustManager
    TrustManager[] trustManagers = tmf.getTrustManagers();
    // The wrapping trust manager adds checks on top of the default ones instead of replacing them.
    X509TrustManager trustManager = new X509TrustManager() {

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // An empty chain is rejected before any default manager sees it.
        if (chain.length == 0) {
          throw new CertificateException("certificate is empty");
        }

        // Every default trust manager must accept the chain; the first rejection propagates and
        // aborts the handshake.
        for (TrustManager tm : trustManagers) {
          ((X509TrustManager) tm).checkServerTrusted(chain, authType); // throw CertificateException
        }

        // Each certificate must be within its validity period at the current time.
        for (X509Certificate x509Certificate : chain) {
          x509Certificate.checkValidity(); // throw CertificateExpiredException
        }

        // ホスト名で接続する場合は証明書の CN を接続先と照合する
        if (!InetAddresses.isInetAddress(RelayClientImpl.this.relayServerAddress)) {
          // CN_PATTERN takes the first CN= value of the RFC 2253 name, up to the next comma.
          Matcher cnMatcher = RelayClientImpl.this.CN_PATTERN.matcher(chain[0].getSubjectX500Principal().getName());

          if (!cnMatcher.find()) {
            throw new CertificateException("no common name");
          }

          // An exact match ignores case, while the wildcard branch checks a case-sensitive suffix:
          // for address a.b.c and CN *.b.c, substring(1) is .b.c and endsWith accepts it, as it
          // would for x.a.b.c.
          String commonName = cnMatcher.group(1);
          log.debug("CN=" + commonName);
          // 完全一致、または *. のワイルドカードによる後方一致を許可する
          if (!RelayClientImpl.this.relayServerAddress.equalsIgnoreCase(commonName) &&
                  !(commonName.startsWith("*.") &&
                          RelayClientImpl.this.relayServerAddress.endsWith(commonName.substring(1)))) {
            throw new CertificateException("invalid CN");
          }
        }

        log.debug("server certificate verify succeeded");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };

    // Only the wrapping manager is installed, so all server certificate decisions pass through it.
    sslContext.init(kmf.getKeyManagers(), new TrustManager[]{trustManager}, null);

    // Giving host and port lets the engine perform endpoint identification against this peer.
    SSLEngine engine = sslContext.createSSLEngine(host, port);
    // 接続先のホスト名または IP アドレスを HTTPS と同じ規則で証明書と照合する
    SSLParameters sslParameters = engine.getSSLParameters();
    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
    engine.setSSLParameters(sslParameters);
    // Client mode makes the engine start with a ClientHello when it begins the handshake.
    engine.setUseClientMode(true);
    engine.setWantClientAuth(false);

    return engine;
  }

  /**
   * Allocates the connection-wide buffers at four times the session sizes, sends the first
   * handshake record, then loops: NEED_WRAP wraps and sends, FINISHED or NOT_HANDSHAKING ends the
   * handshake, and any other status waits up to sslHandshakeTimeoutSec for data and unwraps it. A
   * stop request ends the loop early.
   */
  private void doHandshake(SSLEngine engine) throws Exception {

    log.info(",RelayClient,doHandshake: start");

    engine.beginHandshake();
    SSLSession session = engine.getSession();

    // appData is local, but netData, peerAppData and peerNetData keep being used by every read and
    // write after the handshake.
    ByteBuffer appData = ByteBuffer.allocate(
            session.getApplicationBufferSize() * 4);
    this.netData = ByteBuffer.allocate(
            session.getPacketBufferSize() * 4);
    this.peerAppData = ByteBuffer.allocate(
            session.getApplicationBufferSize() * 4);
    this.peerNetData = ByteBuffer.allocate(
            session.getPacketBufferSize() * 4);

    // The names are log labels and also cap the number of NEED_WRAP wraps at five; once index
    // reaches the end, a NEED_WRAP status falls through to the select-and-read path.
    String[] message = {"Client hello", "Client Key Exchange",
            "Certificate Verify", "Change Cipher Spec", "Finished"};
    int index = 0;

    //// Initial Handshake Started
    this.socketChannel.register(this.selector, SelectionKey.OP_READ);
    log.trace(",RelayClient,doHandshake: " + message[0]);

    appData.put(message[index++].getBytes());
    appData.flip();

    handshakeWrap(engine, appData, this.netData, this.socketChannel);
    while (!isEndWaiting()) {
      log.info("getHandshakeStatus() start");
      SSLEngineResult.HandshakeStatus hsStatus = engine.getHandshakeStatus();
      log.info("getHandshakeStatus() end");

      if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
        if (index < message.length) {
          log.info(",RelayClient,doHandshake: " + message[index]);
          appData.clear();
          appData.put(message[index++].getBytes());
          appData.flip();

          // will write to remote peer
          handshakeWrap(engine, appData, this.netData, this.socketChannel);
          continue;
        }
      } else if (hsStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
        log.trace(",RelayClient,doHandshake: NOT_HANDSHAKING");
        break;
      } else if (hsStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
        log.trace(",RelayClient,doHandshake: FINISHED");
        break;
      }
      log.trace(",RelayClient,doHandshake: before reading data from server");

      // Each wait is bounded; a return of 0 means no data arrived within sslHandshakeTimeoutSec
      // and is treated as a timeout.
      int channelCount = this.selector.select(this.sslHandshakeTimeoutSec * 1000);
      log.trace(",RelayClient,doHandshake: channel count = " + channelCount);

      if (channelCount < 0) {
        throw new IOException("select failed");
      }

      // select が 0 の場合はタイムアウトとして扱う
      if (channelCount == 0) {
        throw new IOException("fail to handshake because of reading timeout");
      }

      // Removing each key as it is taken lets it be reported again on the next select.
      Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
      while (it.hasNext()) {
        SelectionKey selectedKey = it.next();
        it.remove();

        log.info("doHandshake, selector() before readable");
        try {
          if (selectedKey.isReadable()) {
            log.trace(",RelayClient,doHandshake: readable");

            hsStatus = engine.getHandshakeStatus();
            // Readable data while the engine is not waiting to unwrap ends up in the catch below,
            // which closes the channel.
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
              log.trace(",RelayClient,doHandshake: unwrap");

              //Read data from server
              handshakeUnwrap(engine, this.peerNetData, this.peerAppData, this.socketChannel);
            } else {
              throw new RuntimeException("inaccessible code");
            }
          }
        } catch (Exception e) {
          // Any error here closes the channel and is turned into an IOException, which run treats
          // as a failed attempt and answers with the retry sleep.
          this.networkLog.error(String.format("%s,%s", NetworkLogType.READ.toString(), e.getMessage()));
          log.error("RelayClient: The error occurred while reading the channel:" +
                  new RemoteRuntimeException(e).getStackTraceAsString());
          try {
            selectedKey.cancel();
            if (selectedKey.channel() != null) {
              ((SocketChannel) selectedKey.channel()).socket().close();
              selectedKey.channel().close();
            }
          } catch (Exception e2) {
            log.warn("RelayClient: The error occurred while closing the channel.", e2);
          }
          throw new IOException("RelayClient: doHandShake, I/O error");
        }

      }
    }
    log.info(",RelayClient,doHandshake: SSL session protocol: " + engine.getSession().getProtocol());
    log.info(",RelayClient,doHandshake: finished");
  }

  /**
   * Serves both the handshake and every later write through writeBack: wraps once into myNetData,
   * runs delegated tasks inline, and sends the result only when the status is OK; any other status
   * sends nothing.
   */
  private void handshakeWrap(SSLEngine engine, ByteBuffer myAppData,
                             ByteBuffer myNetData, SocketChannel channel) throws Exception {

    // The output buffer must start empty so that only this wrap's record is flipped and written.
    myNetData.clear();
    SSLEngineResult res = engine.wrap(myAppData, myNetData);
    myNetData.flip();
    /*
     * Check if NEED_TASK is required
     */
    if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
      log.trace("handshakeWrap() need task");
      Runnable task = null;
      while ((task = engine.getDelegatedTask()) != null) {
        log.trace("task before run");
        task.run();
        log.trace("task after run");
      }
    }
    if (res.getStatus() == SSLEngineResult.Status.OK) {
      writeToChannel(channel, myNetData);
    }
    // Clearing afterwards leaves the shared buffer empty for the next caller.
    myNetData.clear();

  }

  /**
   * Drains every byte that is available now into peerNetData, then unwraps repeatedly. When an
   * unwrap makes no progress because a record is incomplete, it reads more bytes behind the
   * unconsumed ones, waiting up to sslHandshakeTimeoutSec.
   */
  private void handshakeUnwrap(SSLEngine engine, ByteBuffer peerNetData,
                               ByteBuffer peerAppData, SocketChannel channel) throws Exception {

    int readCount = 0;
    peerNetData.clear();
    int count;
    for (; ; ) {
      count = readFromChannel(channel, peerNetData);//Non-blocking
      log.trace(",handshakeUnwrap, read = " + count);
      // 0 means nothing more is available right now and -1 means the peer closed the connection;
      // both end the draining.
      if (count <= 0) {
        break;
      }
      readCount += count;
    }

    // Only the "nothing more right now" exit leads to unwrapping; end of stream goes to the else
    // branch below.
    if (count == 0) {
      peerNetData.flip();
      log.trace(",handshakeUnwrap, final readCount = " + readCount);

      SSLEngineResult res;

      // totalTime is reduced by 10 ms only in rounds that had to read more data, so it limits how
      // many stalled rounds may happen.
      int totalTime = this.sslHandshakeTimeoutSec * 1000;

      int unit = 10;
      while (peerNetData.hasRemaining()) {
        int previous = peerNetData.remaining();
        log.trace(",handshakeUnwrap, unwrap remaining=" + previous);

        // Each unwrap consumes at most one TLS record.
        res = engine.unwrap(peerNetData, peerAppData);

        /*
         * NEED_TASK status should be checked.
         */
        if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
          log.trace(",handshakeUnwrap, unwrap needTask");
          Runnable task = null;
          while ((task = engine.getDelegatedTask()) != null) {
            log.trace(",handshakeUnwrap, unwrap before task run");
            task.run();
            log.trace(",handshakeUnwrap, unwrap after task run");
          }
        }
        // 残りのデータを読む前に送信が必要(TLS 1.3 の ChangeCipherSpec など)
        if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
          handshakeWrap(engine, ByteBuffer.allocate(0), this.netData, channel);
        }

        // A stop request aborts the handshake between records.
        if (isEndWaiting()) {
          throw new Exception("must stop handshake process because of STOP waiting");
        }

        // If the unwrap consumed bytes, the next unwrap is tried without reading.
        if (previous != peerNetData.remaining()) {
          continue;
        }

        // 未処理データの後ろに追加で読み込む
        int newLimit = peerNetData.capacity();
        int oldLimit = peerNetData.limit();
        int newPosition = peerNetData.position();
        peerNetData.position(oldLimit);
        peerNetData.limit(newLimit);
        readCount = 0;
        log.debug(",handshakeUnwrap, position=" + peerNetData.position()
                + " limit=" + peerNetData.limit());
        int timeoutMillis = this.sslHandshakeTimeoutSec * 1000;
        for (; ; ) {
          count = readFromChannel(channel, peerNetData);
          if (count > 0) {
            log.trace(",handshakeUnwrap, read = " + count);
            readCount += count;
            // Each successful read restarts the idle timeout, and the first empty read after some
            // data ends the reading.
            timeoutMillis = this.sslHandshakeTimeoutSec * 1000;
            continue;
          } else if (count < 0) {
            log.warn(",RelayClient,handshakeUnwrap: connection closed by server");
            throw new IOException("SocketChannel closed by server");
          } else {
            if (readCount > 0) {
              log.debug(",handshakeUnwrap, position=" + peerNetData.position()
                      + " limit=" + peerNetData.limit());

              peerNetData.flip();
              log.debug(",handshakeUnwrap, position=" + peerNetData.position()
                      + " limit=" + peerNetData.limit());

              peerNetData.position(newPosition);

              log.debug(",handshakeUnwrap, position=" + peerNetData.position()
                      + " limit=" + peerNetData.limit());


              break;
            } else {
              // While nothing has arrived yet the channel is polled every 10 ms; a 30 s timeout
              // allows 3000 polls before it gives up.
              Thread.sleep(unit);
              timeoutMillis -= unit;
              if (timeoutMillis <= 0) {
                log.warn(",RelayClient,handshakeUnwrap: connection timed out");
                throw new IOException("SocketChannel timeout");
              }
            }
          }

        }
        Thread.sleep(unit);
        totalTime -= unit;
        if (totalTime <= 0) {
          throw new IOException("RECONNECT is required because of TIMEOUT (30 seconds)");
        }
      }

      // Once every byte has been unwrapped the buffer is emptied for the next readable event.
      peerNetData.clear();
    } else {
      // A negative count from the initial draining means the server closed the connection.
      log.warn(",RelayClient,handshakeUnwrap: connection closed by server");
      throw new IOException("SocketChannel closed by server");
    }
  }

  /**
   * ANDs isIdle over the dispatcher, every user response thread and every worker thread, skipping
   * nulls; with no threads created it returns true.
   */
  private boolean isAllWorkersIdle() {
    boolean result = true;
    if (this.serverRequestDispatcherThread != null) {
      result = this.serverRequestDispatcherThread.isIdle();
      log.debug("serverRequestDispatcherThread is idle? " + result);
    }
    if (this.userResponseThreads != null) {
      int count = this.properties.DISPATCHER_WORKER_THREAD_COUNT;
      for (int i = 0; i < count; i++) {
        if (null != this.userResponseThreads[i]) {
          result &= this.userResponseThreads[i].isIdle();
          log.debug("userResponseThreads[" + i + "] are idle? " + result);
        }
      }
    }
    if (null != this.serverRequestWorkerThreads) {
      int count = this.properties.DISPATCHER_WORKER_THREAD_COUNT;
      for (int i = 0; i < count; i++) {
        if (null != this.serverRequestWorkerThreads[i]) {
          result &= this.serverRequestWorkerThreads[i].isIdle();
          log.debug("serverRequestWorkerThreads[" + i + "] are idle? " + result);
        }
      }
    }
    log.debug("RelayClient,isAllWorkersIdle(): returns " + result);
    return result;
  }

  /**
   * RelayServer から処理リクエストを受信して処理する。<br>
   *
   * @throws Exception
   */
  private void doRunning() throws Exception {

    // Each connection that reaches this point resets the retry interval to 10 s.
    setSleepTime(1000 * 10);

    log.debug(",RelayClient,doRunning: start");
    // This buffer lives for the whole connection, so a chunk split across TLS records or reads is
    // completed on a later round.
    ByteArrayBuffer userRequest = new ByteArrayBuffer();
    while (true) {
      int channelCount = 0;
      // The heartbeat period is waited out in 10 s select slices: timeOutSec 30 gives restTime
      // 30000, 20000, 10000, 0, while timeOutSec 5 gives a single slice that leaves -5000.
      // restTime ends at exactly 0 only when timeOutSec is a multiple of 10.
      int restTime = this.timeOutSec * 1000;

      log.debug(",RelayClient,doRunning: select start!");
      log.debug(",RelayClient, VM: total=" + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "M"
              + ", free=" + Runtime.getRuntime().freeMemory() / (1024 * 1024) + "M");

      if (needReconnect() || isEndWaiting()) {
        log.debug(",RelayClient,doRunning: wait for reconnect/die RelayClient" + ".countWorkerDispatch = "
                + this.serverRequestDispatcherThread.countWorkerDispatch());
      }
      while (restTime > 0) {
        log.trace(",RelayClient,doRunning: select is called restTime=" + restTime);
        channelCount = this.selector.select(1000 * 10);

        // Stop and reconnect exits wait until every worker thread is idle, so requests already in
        // flight can still finish and write back.
        if (isEndWaiting() && isAllWorkersIdle()) {
          log.debug(",RelayClient,doRunning: finished because of "
                  + "SERVER_REQUEST_STOPCLIENT/LICENSEOVER or STOP instruction");
          return;
        }

        if (needReconnect() && isAllWorkersIdle()) {
          log.debug(",RelayClient,doRunning: finished because of SERVER_REQUEST_RECONNECT/Importing CA");
          return;
        }
        // Data is handled as soon as it arrives, before any heartbeat is due.
        if (channelCount > 0) {
          break;
        }
        restTime -= 1000 * 10;
      }
      log.debug(",RelayClient,doRunning: countWorkerDispatch = "
              + this.serverRequestDispatcherThread.countWorkerDispatch());
      // With the full period elapsed, stop or reconnect pending and all workers idle, dispatcher
      // state and response queues are cleared before returning.
      if (restTime == 0 && (needReconnect() || isEndWaiting()) && isAllWorkersIdle()) {
        this.serverRequestDispatcherThread.clearState();
        int count = this.properties.DISPATCHER_WORKER_THREAD_COUNT;
        for (int i = 0; i < count; i++) {
          this.userResponseThreads[i].clearQueue();
        }
        log.debug(",RelayClient,doRunning: finished because of STOP / RECONNECT waiting..");
        return;
      }

      // A count of 0 means the last select found no data: a heartbeat is sent (and the latest
      // access map flushed) when heartbeats are enabled, and otherwise a reconnect is requested.
      if (channelCount == 0) {
        if (isHeartBeatEnabled()) {
          sendHeartBeatRequest();
          RemoteServiceEngine.flushLatestAccessMap();
        } else {
          setReconnectFlag(true);
        }
      }

      // No data to read, so the loop starts another wait period.
      if (channelCount <= 0) {
        garbageCollectRequest(); // 注意： 仮実装
        continue;
      } else {
        // For each readable key the data is decrypted into userRequest and complete chunks are
        // dispatched. Any failure closes the channel and throws ServiceUnavailableException, which
        // run logs without the retry sleep.
        for (SelectionKey selectedKey : this.selector.selectedKeys()) {
          try {
            if (selectedKey.isValid() && selectedKey.isReadable()) {
              try {
                registerUserRequest(selectedKey, userRequest);
              } catch (Exception e) {
                this.networkLog.error(String.format("%s,%s", NetworkLogType.READ.toString(), e.getMessage()));
                throw e;
              }
              assembleUserRequest(userRequest);
            }
          } catch (Exception e) {
            try {
              log.error(",RelayClient,doRunning: error while reading the channel", e);
              selectedKey.cancel();
              if (null != selectedKey.channel()) {
                ((SocketChannel) selectedKey.channel()).socket().close();
                selectedKey.channel().close();
              }
            } catch (IOException e2) {
              log.error(",RelayClient,doRunning: error while closing the channel", e2);
            }
            throw new ServiceUnavailableException();
          }
        }
        // The selected set must be cleared, or the same keys would be reported again as already
        // selected.
        this.selector.selectedKeys().clear();
      }
    }
  }

  /**
   * Reads ciphertext and unwraps it one TLS record at a time, appending the plaintext to
   * userRequest and dispatching complete chunks after each record. It returns once an OK unwrap
   * leaves no ciphertext behind; an incomplete record waits for more bytes, up to
   * readingTimeoutSec of continuous silence.
   */
  private void registerUserRequest(SelectionKey selectedKey, ByteArrayBuffer userRequest)
          throws Exception {
    SocketChannel channel = (SocketChannel) selectedKey.channel();

    log.debug(",RelayClient,registerUserRequest: start");
    // waitTime counts milliseconds of consecutive empty reads and is reset whenever data arrives;
    // a 10 s timeout allows 1000 sleeps of 10 ms before the reconnect exception.
    int timeout = this.readingTimeoutSec * 1000;
    for (int waitTime = 0; ; ) {
      int readCount = readFromChannel(channel, this.peerNetData);
      log.debug(",RelayClient,registerUserRequest: readCount = "
              + readCount + " position =" + this.peerNetData.position());

      if (readCount == 0) {
        Thread.sleep(10); // 負荷対策 (最悪の時 readingTimeoutSec の間は CPU 100% になる事を回避する)
        waitTime += 10;
        if (waitTime >= timeout) {
          log.warn(",RelayClient,registerUserRequest, reconnect because of reading timeout");
          throw new IOException("reconnect because of reading timeout");
        }
        Thread.yield();
      }

      // An empty read with nothing buffered just keeps waiting; buffered leftover bytes are
      // unwrapped even when this read was empty.
      if (readCount == 0 && this.peerNetData.position() == 0) {
        continue;
      }

      if (readCount < 0) {
        log.warn(",RelayClient,registerUserRequest : connection closed by server");
        throw new IOException("connection closed by server");
      }
      if (readCount > 0) {
        waitTime = 0;
      }

      // The bytes are copied into peerNetData2 so peerNetData can be cleared and reused to hold
      // whatever the unwrap leaves.
      this.peerNetData.flip();

      byte[] b = new byte[this.peerNetData.remaining()];
      ByteBuffer peerNetData2 = ByteBuffer.allocate(this.peerNetData.capacity());
      this.peerNetData.get(b);
      peerNetData2.put(b);
      peerNetData2.flip();

      this.peerNetData.clear();

      this.peerAppData.clear();
      if (readCount != 0) log.debug(",RelayClient,registerUserRequest: SSLEngine unwrap start");

      // At most one record is consumed from peerNetData2.
      SSLEngineResult res = this.engine.unwrap(peerNetData2, this.peerAppData);
      if (readCount != 0) log.debug(",RelayClient,registerUserRequest: SSLEngine unwrap finished");

      if (res.getStatus() != SSLEngineResult.Status.OK) {
        if (readCount != 0) log.debug(",RelayClient,registerUserRequest, status=NOT_OK");
        // An underflow means the record is incomplete: all copied bytes go back into peerNetData
        // to be completed by the next read. Any other non-OK status, such as overflow or closed,
        // ends the connection.
        if (res.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
          this.peerNetData.put(b);
          assembleUserRequest(userRequest);
        } else {
          log.warn("requestUserRequest: Unwrap error");
          throw new IOException("SSL unwrap error");
        }
      } else {
        log.debug(",RelayClient,registerUserRequest, status=OK");
        // From here peerNetData holds only the ciphertext that follows the record just unwrapped.
        this.peerNetData.clear();

        // Leftover bytes are kept for the next round, which unwraps the following record without
        // reading first; the plaintext gathered so far is appended and parsed right away.
        if (peerNetData2.remaining() > 0) {
          b = new byte[peerNetData2.remaining()];
          peerNetData2.get(b);
          this.peerNetData.put(b);
          log.debug(",RelayClient,registerUserRequest: write to userRequest " + this.peerAppData.position());
          userRequest.write(this.peerAppData);
          assembleUserRequest(userRequest);
        } else {
          if (readCount != 0 || this.peerAppData.position() != 0) {
            userRequest.write(this.peerAppData);    // readCount 0 時は空データで剥がした分なので、書き込む必要はない
            log.debug(",RelayClient,registerUserRequest: write to userRequest " + this.peerAppData.position());
          }

          log.debug(",RelayClient,registerUserRequest: finished");
          // The last OK record left no ciphertext behind, so everything read so far has been
          // decrypted.
          break;
        }
      }
    }
  }

  /**
   * ByteArrayBuffer からチャンクの集合をとる<br>
   * チャンクが完了する場合には、サーバディスパッチャスレッドに処理を委譲する<br>
   *
   * @param userRequest
   * @throws Exception
   */
  private void assembleUserRequest(ByteArrayBuffer userRequest) throws Exception {
    // A chunk is framed as a 4-byte magic number, a 4-byte body length and the body; look-ahead
    // leaves the bytes in the buffer until the whole chunk is present. With a length of 100, 108
    // bytes must be readable, and with only 50 the method returns and waits for more.
    while (true) {
      ByteBuffer chunkPrefix = ByteBuffer.allocate(8);
      if (userRequest.readLookAhead(chunkPrefix)) {
        chunkPrefix.flip();
        int magicNo = chunkPrefix.getInt();
        // A wrong magic number throws, and doRunning then closes the channel.
        if (ChunkSerializer.MAGIC_NUMBER != magicNo) {
          throw new InvalidChunkException(LocaleManager.DEFAULT);
        }
        int chunkSize = chunkPrefix.getInt();
        if (userRequest.isReadable(chunkSize + 8)) {
          // Consumes the 8-byte prefix that was only peeked at before reading the body.
          userRequest.read(chunkPrefix); // 読み飛ばし
          ByteBuffer chunkBytes = ByteBuffer.allocate(chunkSize);
          userRequest.read(chunkBytes);
          Chunk chunk = ChunkSerializer.toChunk(chunkBytes);
          ChunkHeader header = chunk.getHeader();
          // The last logged field is true for every non-NORMAL chunk and for the final NORMAL
          // chunk of a request.
          this.networkLog.info(String.format("%s,%s,%s,%d,%d,%b", NetworkLogType.READ.toString(),
                  header.getCommandType().toString(),
                  header.getRequestId(),
                  header.getChunkNo(),
                  chunk.getSize(),
                  header.getCommandType() != ChunkCommandType.NORMAL_CHUNK || header.isLastFlag()
          ));
          // Chunks arriving while a reconnect is pending are parsed but dropped.
          if (this.needReconnect()) {
            /*
             * Do nothing.
             * It should not offer chunks while reconnecting.
             */
          } else {
            /*
             * 受信したチャンクの処理は、別のスレッドに委譲する < offerChunk > をコール
             */
            ServerDispatcherThread.offerChunk(chunk);
            log.debug(",RelayClient,assembleUserRequest: offerChunk id="
                    + chunk.getHeader().getChunkNo());
          }
        } else {
          return;
        }
      } else {
        return;
      }
    }
  }

  /**
   * ハートビートリクエストをサーバーに送信する。<br>
   *
   * @throws Exception
   */
  private void sendHeartBeatRequest() throws Exception {
    log.info(",RelayClient,sendHeartBeatRequest: start");
    Chunk chunk = new Chunk();
    ChunkHeader chunkHeader = chunk.getHeader();
    chunkHeader.setChunkNo(0);

    //RECONNECT_INTERVAL_SEC に達したら再接続のフローに入る
    if ((++this.currentHeartBeatCountForReconnect * this.timeOutSec) >= this.properties.RECONNECT_INTERVAL_SEC) {
      // Reached when the pre-incremented attempt count times timeOutSec reaches
      // RECONNECT_INTERVAL_SEC: with 30 and 3600 this happens on the 120th call, which sends no
      // chunk and only requests a reconnect.
      log.info(",RelayClient,sendHeartBeatRequest: Reconnect");
      this.setReconnectFlag(true);
      this.currentHeartBeatCountForReconnect = 0;
      return;
    }
    log.trace(",RelayClient,currentHeartBeatCountForReconnect: " + this.currentHeartBeatCountForReconnect);

    //licenseMap更新をリクエストチャンクに含める
    if (this.currentHeartBeatCount == this.licenseRequestInterval) {
      // A license request replaces the heartbeat when the counter equals the interval: with an
      // interval of 120, heartbeats raise the counter from 0 to 120, the next call sends the
      // license request and resets it to 0, and the increment below makes it 1.
      chunkHeader.setCommandType(ChunkCommandType.CLIENT_REQUEST_LICENSE);
      this.currentHeartBeatCount = 0;
      log.info(",RelayClient,sendHeartBeatRequest: send CLIENT_REQUEST_LICENSE chunk");
    } else {
      chunkHeader.setCommandType(ChunkCommandType.CLIENT_REQUEST_HEARTBEAT);
      log.info(",RelayClient,sendHeartBeatRequest: send CLIENT_REQUEST_HEARTBEAT chunk");
    }
    chunkHeader.setRemoteId(this.remoteId);
    chunkHeader.setLastFlag(true);
    try {
      writeBack(chunk);
    } catch (Exception e) {
      log.error(",RelayClient,sendHeartBeatRequest failed", e);
      throw e;
    }

    // The counter only advances after a successful send.
    this.currentHeartBeatCount++;
    log.info(",RelayClient,sendHeartBeatRequest: finished");
  }

  private void garbageCollectRequest() { // TODO: 仮実装
  }

  /**
   * 各種スレッドを停止させる。<br>
   */
  @Override
  public void stopAll() {
    // Only signals the threads; the socket itself is closed by run's finally once the connection
    // thread notices endWaiting.
    log.info(",RelayClient,stopAll: start!");
    // Set first so that doRunning, validationCheck and the handshake loops all see the stop
    // request.
    endWaiting(true);
    RemoteServiceEngine.flushLatestAccessMap();
    if (null != this.serverRequestDispatcherThread) {
      this.serverRequestDispatcherThread.setDone(true);
      this.serverRequestDispatcherThread.interrupt();
    }
    TempFileRepositoryManager.garbageFileCollect();
    int count = this.properties.DISPATCHER_WORKER_THREAD_COUNT;

    if (null != this.userResponseThreads) {
      for (int i = 0; i < count; i++) {
        if (null != this.userResponseThreads[i]) {
          this.userResponseThreads[i].setDone(true);
          this.userResponseThreads[i].interrupt();
        }
      }
    }
    if (null != this.serverRequestWorkerThreads) {
      for (int i = 0; i < count; i++) {
        if (null != this.serverRequestWorkerThreads[i]) {
          this.serverRequestWorkerThreads[i].setDone(true);
          this.serverRequestWorkerThreads[i].interrupt();
        }
      }
    }

    // The access log thread is marked done but, unlike the others, not interrupted.
    if (null != this.accessLogThread) {
      this.accessLogThread.setDone(true);
    }
    log.info(",RelayClient,stopAll finished!");
  }

  /**
   * Holding the channel's monitor serializes every wrap and write, which share the engine and
   * netData, across the threads that send chunks.
   */
  private void writeBack(ByteBuffer buffer) throws Exception {
    try {
      synchronized (this.socketChannel) {
        handshakeWrap(this.engine, buffer, this.netData, this.socketChannel);
      }
    } catch (Exception e) {
      log.error("ServerDispatcher: writeBack()", e);
      // A failed write clears every user response queue before the exception propagates.
      for (UserResponseThread t : this.userResponseThreads) {
        t.clearQueue();
      }
      throw e;
    }
  }

  /**
   * Serializes and sends one chunk, requesting a reconnect if sending fails. For NORMAL chunks it
   * records the first write time on chunk 0, and on the last chunk it completes the request and
   * removes it from the dispatcher's map; a chunk that is both does both.
   */
  @Override
  public void writeBack(Chunk chunk) throws Exception {
    ChunkHeader header = chunk.getHeader();
    String requestId = header.getRequestId();
    // Chunks written before sslInit has built the engine are dropped without error.
    if (this.engine == null) {
      log.trace(requestId + ",SSLEngine is not ready");
      return;
    }
    log.trace(requestId + ",writeBack is called");
    if (log.isTraceEnabled() && chunk.getHeader().getCommandType() != ChunkCommandType.CLIENT_REQUEST_HEARTBEAT) {
      log.trace(requestId + ",RelayClient,ServerDispatcher,writeBack() chunk is \n"
              + chunk.toString());
    }
    ByteBuffer appData = ChunkSerializer.toByteBuffer(chunk);
    try {
      writeBack(appData);
    } catch (Exception e) {
      setReconnectFlag(true);
      throw e;
    }

    if (this.isPacketLogging() && chunk.getSize() != 0) {
      packetDump("<= writeBack:: requestId = " + requestId, chunk.getBody());
    }
    log.trace(requestId + ",writeBack is finished");
    this.networkLog.info(String.format("%s,%s,%s,%d,%d,%b", NetworkLogType.WRITE.toString(),
            header.getCommandType().toString(),
            header.getRequestId(),
            header.getChunkNo(),
            chunk.getSize(),
            header.isLastFlag()));

    // Only NORMAL chunks mark request progress; control chunks such as heartbeats are skipped.
    int chunkNo = header.getChunkNo();
    if (header.getCommandType() == ChunkCommandType.NORMAL_CHUNK
            && (chunkNo == 0 || header.isLastFlag())) {
      RemoteRequest request = this.serverRequestDispatcherThread.getIdRequestMap(requestId);
      if (request != null) {
        if (chunkNo == 0) {
          request.recordWriteBackFirstChunkTime();
        }
        if (header.isLastFlag()) {
          request.done();
          this.serverRequestDispatcherThread.removeIdRequestMap(requestId);
        }
      }
    }
  }

  /**
   * Clears the stop signal and replaces only threads that have terminated, keeping live ones; it
   * assumes start() has already filled the arrays and created the connection thread.
   */
  @Override
  public void recoveryAll() {
    log.info(",RelayClient,recoveryAll: start!");
    endWaiting(false);
    if (this.serverRequestDispatcherThread.getState() == Thread.State.TERMINATED) {
      // RequestDispatcherの生成、設定、スレッド開始
      log.info(",RelayClient,RequestDispatchThread created");
      this.serverRequestDispatcherThread = SpringUtil.getBean(ServerDispatcherThread.class);
      this.serverRequestDispatcherThread.setName("ServerDispatcherThread");
      this.serverRequestDispatcherThread.setRelayClient(this);
      this.serverRequestDispatcherThread.start();
    }
    if (this.accessLogThread.getState() == Thread.State.TERMINATED) {
      this.accessLogThread = SpringUtil.getBean(AccessLogThread.class);
      this.accessLogThread.setServerDispatcherThread(this.serverRequestDispatcherThread);
      this.accessLogThread.start();
    }

    //UserResponseThreadの生成、
    log.info(",RelayClient,UserResponseThreads created");
    int count = this.properties.DISPATCHER_WORKER_THREAD_COUNT;
    for (int i = 0; i < count; i++) {
      if (this.userResponseThreads[i].getState() == Thread.State.TERMINATED) {
        this.userResponseThreads[i] = SpringUtil.getBean(UserResponseThread.class);
        this.userResponseThreads[i].setName("UserResponseThread");
        this.userResponseThreads[i].setRelayClient(this);
        this.userResponseThreads[i].setServerDispatcherThread(this.serverRequestDispatcherThread);
        this.userResponseThreads[i].start();
      }
    }

    // RequestWorkerの生成、設定
    log.info(",RelayClient,RequestWorkerThread created count=" + count);
    // The dispatcher gets the same array, into which replacement workers are written below.
    this.serverRequestDispatcherThread.setServerDispatcherWorkerThread(this.serverRequestWorkerThreads);
    for (int i = 0; i < count; i++) {
      if (this.serverRequestWorkerThreads[i].getState() == Thread.State.TERMINATED) {
        this.serverRequestWorkerThreads[i] = SpringUtil.getBean(ServerDispatcherWorkerThread.class);
        this.serverRequestWorkerThreads[i].setRelayClient(this);
        this.serverRequestWorkerThreads[i].setServerDispatcherThread(this.serverRequestDispatcherThread);
        this.serverRequestWorkerThreads[i].setUserResponseThread(this.userResponseThreads[i]);
        this.serverRequestWorkerThreads[i].setName("ServerDispatcherWorkerThread");
        this.serverRequestWorkerThreads[i].start();
      }
    }
    // 本スレッドの開始
    if (this.thread.getState() == Thread.State.TERMINATED) {
      // A new connection thread is created only after the previous run() has returned.
      log.info(",RelayClient,RelayClientThread created");
      this.thread = new Thread(this);
      this.thread.setName("RelayClient");
      this.thread.start();
    }
    log.info(",RelayClient,recoveryAll finished!");
  }

  @Override
  public void setCurrentHeartBeatCountForReconnect(int count) {
    this.currentHeartBeatCountForReconnect = count;
  }

  /**
   * Captures the characters after CN= up to the first comma.
   */
  private Pattern CN_PATTERN = Pattern.compile("CN=([^,]+)");

  /**
   * Performs one non-blocking read: the byte count, 0 when nothing is available, or -1 at end of
   * stream. Only non-zero results are logged, together with how long the read took.
   */
  private int readFromChannel(SocketChannel socketChannel, ByteBuffer buffer) throws IOException {
    long readStartTime = System.currentTimeMillis();
    int count = socketChannel.read(buffer);
    long readTime = System.currentTimeMillis() - readStartTime;
    if (count != 0) {
      this.networkLog.trace(String.format("%s,%d,%d", NetworkLogType.READ.toString(), count, readTime));
    }
    return count;
  }

  /**
   * Repeats until the buffer is drained: each round waits up to writeBackTimeoutSec for write
   * readiness, throwing IOException if none comes, and then writes whatever the socket accepts, so
   * partial writes simply take more rounds.
   */
  private void writeToChannel(SocketChannel socketChannel, ByteBuffer buffer)
          throws IOException {
    while (buffer.hasRemaining()) {
      long waitStartTime = System.currentTimeMillis();
      selectOrTimeout(this.writeSelector, this.writeBackTimeoutSec * 1000, NetworkLogType.WRITE);
      long writeWaitTime = System.currentTimeMillis() - waitStartTime;
      Iterator<SelectionKey> it = this.writeSelector.selectedKeys().iterator();
      while (it.hasNext()) {
        SelectionKey selectedKey = it.next();
        // The key is removed so it can be reported again on the next select.
        it.remove();

        if (selectedKey.isValid() && selectedKey.isWritable()) {
          try {
            long writeStartTime = System.currentTimeMillis();
            int count = socketChannel.write(buffer);
            long writeTime = System.currentTimeMillis() - writeStartTime;
            this.networkLog.trace(String.format("%s,%d,%d,%d", NetworkLogType.WRITE.toString(),
                    count, writeTime, writeWaitTime));
          } catch (Exception e) {
            this.networkLog.error(String.format("%s,%s", NetworkLogType.WRITE.toString(), e.getMessage()));
            throw e;
          }
        }
      }
    }
  }

  /**
   * Each loop iteration is one connection lifecycle, repeated until a stop is requested.
   * ServiceUnavailableException is only logged; other exceptions also sleep sleepTime before
   * retrying; an Error terminates the JVM with status 1.
   */
  @Override
  public void run() {
    log.debug(",RelayClient,run: start");
    while (!isEndWaiting()) {
      try {
        this.dbCache.reloadAll();
        // false means a stop was requested; returning still runs the finally cleanup below.
        if (!validationCheck()) {
          return;
        }
        try {
          init();
        } catch (IOException e) {
          log.error("disconnect, at connecting");
          throw e;
        }

        try {
          doRunning();
        } catch (Exception e) {
          // Tells a disconnect after heartbeats had begun apart from one before the first
          // heartbeat.
          if (this.currentHeartBeatCount > 0) {
            log.error("disconnect, at heartbeat");
          } else {
            log.error("disconnect");
          }
          throw e;
        }

      } catch (ServiceUnavailableException x) {
        log.error(",RelayClient,run: error at doRunning()", x);

      } catch (Exception e) {
        log.error(",RelayClient,run: error", e);
        System.setProperty("networkaddress.cache.ttl", "0");
        System.setProperty("networkaddress.cache.negative.ttl", "0");
        int time = getSleepTime();
        log.trace(",RelayClient,run: sleep time = " + time);
        try {
          Thread.sleep(time);
        } catch (Exception e1) {
        }

      } catch (Error x) {

        log.error(",RelayClient, run: fatal error", x);
        System.exit(1);
      } finally {
        // Closing an already closed selector or channel has no effect, so this is harmless when an
        // iteration failed before socketInit opened new ones.
        if (this.socketChannel != null) {
          try {
            this.selector.close();
            this.writeSelector.close();
            try {
              this.socketChannel.socket().shutdownOutput();
            } catch (Exception e) {
              // 接続できなかった、または切断済みのソケットも閉じる
            }
            this.socketChannel.socket().close();
            this.socketChannel.close();
            // Invalidating the session keeps the next connection from resuming it.
            if (this.engine != null) {
              this.engine.getSession().invalidate();
              this.engine.closeInbound();
              this.engine.closeOutbound();
              log.trace(",RelayClient, run: SSLEngine is closed");
            }
            log.warn(",RelayClient, run: socketChannel is closed");
          } catch (Exception e) {
          }
        }
        if (this.connected) {
          this.networkLog.info(NetworkLogType.DISCONNECTED.toString());
        }

        // After a reconnect request the next attempt waits sleepTime, 10 s unless set higher.
        if (this.reconnectFlag) {
          int time = getSleepTime();
          log.info(",RelayClient, run: sleep time (" + time + ") at reconnect");
          try {
            Thread.sleep(time);
          } catch (InterruptedException e) {
            log.info("RelayClient, run: interrupted exception at thread.sleep (reconnect)");
          }
        }
        // Per-connection state is reset so the next attempt starts with heartbeats disabled and
        // fresh counters.
        this.heartBeatEnabled = false;
        this.currentHeartBeatCount = 0;
        this.reconnectFlag = false;
        this.connected = false;
      }
    }
    log.debug(",RelayClient,run: end");
  }
}
