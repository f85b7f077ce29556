/*
 * Checks a bean's proxy settings and then tests that the proxy really works. The property names
 * for the use-proxy flag, host and port come from the annotation in initialize, so initialize must
 * run before isValid. When the flag is on, isValid checks the host and port fields and reports an
 * error against each bad field. Only if both pass does it open a non-blocking socket to the proxy
 * in socketInit. It then sends an HTTP CONNECT for the relay server from RelayClientProperties in
 * proxyInit, and accepts only a 2xx status line.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.client.system.validation.AccessibleProxy;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;

public class ProxyValidator implements ConstraintValidator<AccessibleProxy, Object> {

    /**
     * Injected, not set in this class; proxyInit reads the relay server's address, port and socket
     * timeout from it.
     */
    @Autowired
    private RelayClientProperties properties;

    /**
     * HTTP line terminator used to build the CONNECT request and its blank closing line.
     */
    private final static String NEWLINE = "\r\n";
    private static Logger logger = LoggerFactory.getLogger(ProxyValidator.class);

    private String useProxyField;
    private String hostField;
    private String portField;

    /**
     * Stores the property names from the annotation so isValid can read them through a
     * BeanWrapper.
     */
    @Override
    public void initialize(final AccessibleProxy constraintAnnotation) {
        useProxyField = constraintAnnotation.useProxy();
        hostField = constraintAnnotation.host();
        portField = constraintAnnotation.port();
    }

    @Override
    public boolean isValid(final Object value, final ConstraintValidatorContext constraintValidatorContext) {
        final BeanWrapper beanWrapper = new BeanWrapperImpl(value);

        // The flag property must hold a non-null Boolean, because the value is unboxed straight
        // away; when it is false, no other field is checked.
        final boolean useProxy = (Boolean) beanWrapper.getPropertyValue(useProxyField);
        if (!useProxy) {
            return true;
        }

        final String host = (String) beanWrapper.getPropertyValue(hostField);
        boolean hasFieldError = false;
        if (Strings.isNullOrEmpty(host)) {
            // Each field error is attached to its own property node so it shows against that field
            // rather than the whole bean.
            constraintValidatorContext.buildConstraintViolationWithTemplate("required").addPropertyNode(hostField).addConstraintViolation();
            hasFieldError = true;
        } else if (host.length() > 1000) {
            constraintValidatorContext.buildConstraintViolationWithTemplate("length_over_1000").addPropertyNode(hostField).addConstraintViolation();
            hasFieldError = true;
        } else {
            try {
                // Building an HttpHost is used only as a syntax check; any exception it raises
                // counts as an invalid host.
                new HttpHost(host);
            } catch (final Exception e) {
                constraintValidatorContext.buildConstraintViolationWithTemplate("invalid").addPropertyNode(hostField).addConstraintViolation();
                hasFieldError = true;
            }
        }

        // Stays 0 only when the port is missing, and that case already sets hasFieldError, so 0
        // never reaches socketInit.
        Integer port = 0;
        final String portStr = (String) beanWrapper.getPropertyValue(portField);
        if (Strings.isNullOrEmpty(portStr)) {
            constraintValidatorContext.buildConstraintViolationWithTemplate("required").addPropertyNode(portField).addConstraintViolation();
            hasFieldError = true;
        } else {
            // tryParse returns null for text that is not an integer; for example "8080" passes,
            // while "abc" (null) and "70000" (over 65535) both give the "invalid" error.
            port = Ints.tryParse(portStr);
            if (port == null || port < 0 || port > 65535) {
                constraintValidatorContext.buildConstraintViolationWithTemplate("invalid").addPropertyNode(portField).addConstraintViolation();
                hasFieldError = true;
            }
        }

        if (hasFieldError) {
            // Disabling the default violation leaves only the field-specific messages added above.
            constraintValidatorContext.disableDefaultConstraintViolation();
            return false;
        }

        // try-with-resources closes the channel once the CONNECT check finishes, whether it
        // succeeds or throws.
        try (final SocketChannel socketChannel = socketInit(host, port)) {
            proxyInit(socketChannel);
            return true;
        } catch (final Exception e) {
            logger.error(new RemoteRuntimeException(e).getStackTraceAsString());
            constraintValidatorContext.disableDefaultConstraintViolation();
            // Any connect, write, read or status failure is reported once, on the bean as a whole,
            // as CANNOT_ACCESS_PROXY.
            constraintValidatorContext.buildConstraintViolationWithTemplate(ErrorCode.CANNOT_ACCESS_PROXY.toString()).addBeanNode().addConstraintViolation();
            return false;
        }
    }

    /**
     * プロキシへのチャネルオブジェクトを初期化
     *
     * @param host プロキシのアドレス
     * @param port プロキシのポート番号
     * @return チャネルオブジェクト
     * @throws Exception 失敗の場合
     */
    private SocketChannel socketInit(final String host, final int port) throws Exception {
        logger.trace(",ProxyValidator,socketInit: start");

        // The channel stays non-blocking here and in proxyInit, which relies on selectors to wait
        // for the connection and for the reply.
        SocketChannel socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        // 送信バッファサイズを16Kに設定する
        socketChannel.socket().setSendBufferSize(16 * 1024);

        // 受信バッファサイズを取得する
        final int receiveBufferSize = socketChannel.socket().getReceiveBufferSize();
        // 送信バッファサイズを取得する
        final int sendBufferSize = socketChannel.socket().getSendBufferSize();
        logger.info("ProxyValidator,socketInit, recvBufSize=" + receiveBufferSize + " sendBufSize=" + sendBufferSize);

        final Selector selector = Selector.open();

        // Write用のセレクタ
        final Selector writeSelector = Selector.open();

        try {
            logger.debug(",ProxyValidator,socketInit: using proxy address=" + host + " port=" + port);
            // In non-blocking mode connect returns at once, and the connection is finished below.
            socketChannel.connect(new InetSocketAddress(host, port));
            socketChannel.register(selector, SelectionKey.OP_CONNECT);
            socketChannel.register(writeSelector, SelectionKey.OP_WRITE);

            // Waits with no timeout until the channel is ready to complete the connection.
            selector.select();

            // finishConnect completes the pending connection or throws if it failed; the assert is
            // only checked when JVM assertions are enabled.
            boolean finishFlag = socketChannel.finishConnect();
            assert finishFlag : "socket is not connected!";
        } catch (final Exception e) {
            // On failure the channel is closed before rethrowing, so the caller never gets a
            // half-open channel.
            socketChannel.close();
            throw e;
        } finally {
            // Closing the selectors in every case drops their registrations, which lets proxyInit
            // register the same channel with a new selector.
            selector.close();
            writeSelector.close();
        }

        logger.trace(",ProxyValidator,socketInit: finished");

        return socketChannel;
    }

    /**
     * 中継サーバにプロキシ経由でCONNECTメソッドを実行
     * 中継サーバにCONNECTのリクエストを送信して、その結果を条件にする
     * ・　成功　応答のステータスコードが2xxの場合
     * ・　失敗　その以外の場合
     *
     * @param socketChannel チャネルオブジェクト
     * @throws Exception 生じた場合
     */
    private void proxyInit(final SocketChannel socketChannel) throws Exception {
        logger.trace(",ProxyValidator,proxyInit: start");

        final byte[] bytes = new byte[8192];
        ByteBuffer buffer = ByteBuffer.allocate(8192);

        // Builds, for example, "CONNECT host:port HTTP/1.1", a matching Host header and an empty
        // line that ends the request headers.
        final String message = ("CONNECT " + properties.SERVER_ADDRESS + ":" + properties.SERVER_PORT + " HTTP/1.1" + NEWLINE).concat("Host: " + properties.SERVER_ADDRESS + ":" + properties.SERVER_PORT + NEWLINE).concat(NEWLINE);
        buffer.clear();
        buffer.put(message.getBytes());

        // 読み出し位置をリセット
        buffer.flip();

        // A non-blocking write may send only part of the buffer, so it repeats until nothing is
        // left.
        while (buffer.hasRemaining()) {
            socketChannel.write(buffer);
        }

        final StringBuffer proxyResponse = new StringBuffer();
        try (final Selector selector = Selector.open()) {
            socketChannel.register(selector, SelectionKey.OP_READ);

            int channels = 0;
            StringBuilder totalRes = new StringBuilder();

            while (true) {
                // ソケットタイムアウト時間まで応答を待つ(default:30秒)
                channels = selector.select(properties.SOCKET_TIMEOUT_SEC * 1000L);

                // A select that returns no ready channels means the timeout ran out without a
                // reply.
                if (channels == 0) {
                    throw new IOException("selector timed out");
                }

                for (final SelectionKey selectedKey : selector.selectedKeys()) {
                    // 抜けた場合は接続エラーとして扱う
                    readKey:
                    {
                        try {
                            if (!selectedKey.isReadable()) {
                                continue;
                            }

                            final SocketChannel channel = (SocketChannel) selectedKey.channel();

                            // 失敗可能性のある箇所
                            int readCount = 1;
                            try {
                                readCount = channel.read(buffer);
                            } catch (final Exception e) {
                                logger.error(",ProxyValidator,proxyInit: reading the channel", e);

                                try {
                                    selectedKey.cancel();
                                    if (null != channel) {
                                        channel.socket().close();
                                        channel.close();
                                    }
                                } catch (final Exception e1) {
                                    logger.warn(",ProxyValidator,proxyInit: while closing channel", e1);
                                }

                                break readKey;
                            }

                            // 読み込みデータ有り
                            if (readCount > 0) {
                                logger.trace(",ProxyValidator,proxyInit: readCount =" + readCount);

                                // flip exposes the bytes just read so they can be copied into the
                                // byte array.
                                buffer.flip();
                                buffer.get(bytes, 0, readCount);

                                // The bytes are decoded with the platform default charset.
                                proxyResponse.append(new String(bytes, 0, readCount));
                                final String res = proxyResponse.toString().toLowerCase();
                                totalRes.append(res);

                                // ヘッダの終端まで受信していなければ続けて読む
                                if ((totalRes.lastIndexOf("\r\n\r\n") < 0) && (totalRes.lastIndexOf("\n\n") < 0)) {
                                    buffer.clear();
                                    continue;
                                }

                                // ステータスコードを取り出す
                                final String[] responseTokens = res.split(" ");
                                if (responseTokens.length < 2) {
                                    buffer.clear();
                                    continue;
                                }

                                if (responseTokens[1].charAt(0) == '2') {
                                    logger.trace(",ProxyValidator,proxyInit: finished");
                                    logger.trace(", ProxyValidator,proxyInit: response = " + totalRes);
                                    return;
                                }
                            } else if (readCount >= 0) {
                                // 読み込みデータ無し
                                buffer.clear();
                                continue;
                            }
                        } catch (final Exception e) {
                            logger.error(",ProxyValidator,proxyInit: while reading the channel.", e);
                            try {
                                selectedKey.cancel();
                                if (selectedKey.channel() != null) {
                                    ((SocketChannel) selectedKey.channel()).socket().close();
                                    selectedKey.channel().close();
                                }
                            } catch (final Exception e2) {
                                logger.warn("ServerReceptor: The error occurred while reading the channel.", e2);
                            }
                        }
                    }

                    // Reached after a read error, end of stream or a status other than 2xx, and
                    // the accumulated reply is logged before failing.
                    logger.trace(",ProxyValidator,proxyInit: proxy response = " + proxyResponse.toString());
                    logger.warn(",ProxyValidator,proxyInit: proxy connect error");
                    throw new IOException("Proxy connect error");
                }
                // Clearing the selected keys lets the next select report only new readiness.
                selector.selectedKeys().clear();
            }
        }
    }
}
