/*
 * Holds the FTP account that FTPManager.getActiveFTPClient uses: host and port for connect, user
 * name and password for login. All four are fixed when the object is built.
 */
package com.calvetro.users;

/**
 * The signed-in user's FTP account.
 */
public class UserManager {

	private String host;
	private int port;
	private String userName;
	private String password;

	public UserManager(String host, int port, String userName, String password) {
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
