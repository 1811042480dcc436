/*
 * Supplies the property ids, defaults and bounds that WebSocketClientManager's Config annotations
 * use for proxy, connection-limit and timeout settings.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

public class WsConfig {
	// Configuration properties
	public static final String PROP_PROXYHOST = "com.ge.dspmicro.wsclient.proxy.host";
	public static final String PROP_PROXYPORT = "com.ge.dspmicro.wsclient.proxy.port";
	public static final String PROP_PROXYUSER = "com.ge.dspmicro.wsclient.proxy.user";
	public static final String PROP_PROXYPASSWORD = "com.ge.dspmicro.wsclient.proxy.password";
	public static final String PROP_MAXCONNECTIONS = "com.ge.dspmicro.wsclient.maxconnections";
	public static final String PROP_IDLE_TIMEOUT = "com.ge.dspmicro.wsclient.idle.timeout";
	public static final String PROP_CONNECTION_TIMEOUT = "com.ge.dspmicro.wsclient.connection.timeout";
	
	// limits for configuration values
	public static final int DEFAULT_MAX_CONNECTIONS = 25;
	/**
	 * Lower bound for connMaxTotal, which the manager passes to Jetty as the maximum connections
	 * per destination.
	 */
	public static final int LOWLIMIT_MAX_CONNECTIONS = 1;
	
	/**
	 * Bounds the proxy port to the full unsigned 16-bit TCP port range.
	 */
	public static final int LOWLIMIT_PROXYPORT = 0;
	public static final int HIGHLIMIT_PROXYPORT = 65535;
	
	/**
	 * Jetty reads both timeouts as milliseconds, so idle defaults to 300 seconds and connect to 15
	 * seconds.
	 */
	public static final long DEFAULT_IDLE_TIMEOUT = 300000;
	
	public static final long DEFAULT_CONNECTION_TIMEOUT = 15000;	
}
