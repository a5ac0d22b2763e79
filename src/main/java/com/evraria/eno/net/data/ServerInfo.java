/*
 * Holds a server address as an IP string and an int port.
 */
package com.evraria.eno.net.data;

/**
 * A time server's address.
 */
public class ServerInfo {

	private String serverIp;

	private int serverPort;

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
