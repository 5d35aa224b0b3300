package com.elritia.phoenix;

/**
 * Starts each request on its own connection; the caller follows it through the connection's
 * getters.
 */
public class DCHttpManager {

	private long mNextID = 0;

	public synchronized DCHttpConnection request(String url, int method, byte[] headers, byte[] data, int timeout, String writeToFileFilename, boolean callNative) {
		DCHttpConnection connection = new DCHttpConnection(++mNextID, url, method, headers, data, timeout, writeToFileFilename, callNative);
		connection.start();
		return connection;
	}
}
