/*
 * Stops a running Relay Client from outside the process over JMX. connect opens a connector to the
 * loopback RMI registry on a given port, and the caller builds a JmxClient from that connector's
 * MBean server connection and calls stop. The caller owns the connector and must close it.
 */
package com.cybozu.remote.client.boot;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * 起動中のRelay ClientへJMXで接続するクライアント。<br>
 * <br>
 * Spring Bootの管理MBean(spring.application.admin.enabled=true)のshutdownを呼び出す。
 */
class JmxClient {

	private static final String ADMIN_MBEAN_NAME = "org.springframework.boot:type=Admin,name=SpringApplication";

	private final MBeanServerConnection connection;

	JmxClient(MBeanServerConnection connection) {
		this.connection = connection;
	}

	/**
	 * ローカルホストのJMXポートへ接続する。
	 */
	static JMXConnector connect(int port) throws IOException {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		return JMXConnectorFactory.connect(url, null);
	}

	/**
	 * アプリケーションを停止する。
	 */
	void stop() throws IOException, InstanceNotFoundException {
		try {
			// The shutdown operation takes no arguments, so both the params and the signature
			// arrays are null.
			connection.invoke(new ObjectName(ADMIN_MBEAN_NAME), "shutdown", null, null);
		} catch (InstanceNotFoundException e) {
			// InstanceNotFoundException is a JMException subclass, so it has to be caught first to
			// reach the caller unchanged. Any other JMX failure is wrapped in an unchecked
			// exception.
			throw e;
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}
}
