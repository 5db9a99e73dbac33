/*
 * A plain holder for account connection details: user name, password, host, SMS host and port, an
 * outbound address with a separate outbound flag, and a realm. Each value is set and read through
 * its own accessor, with no checks. Until set, the strings are null, the port is 0 and the flag is
 * false.
 */
package com.obviza.app.ui.generic;

public class UserProfile {

	private String userName;

	private String password;

	private String host;

	private String smsHost;

	private int smsPort;

	private String outBound;

	private boolean isOutBound;

	private String realm;

	@Override
	public String toString() {
		// The returned text lists every field, password included.
		return "UserProfile [userName=" + userName + ", password=" + password
				+ ", host=" + host + ", smsHost=" + smsHost + ", smsPort="
				+ smsPort + ", outBound=" + outBound + ", isOutBound="
				+ isOutBound + ", realm=" + realm + "]";
	}

	public String getHost() {
		return host;
	}

	public String getOutBound() {
		return outBound;
	}

	public String getPassword() {
		return password;
	}

	public String getRealm() {
		return realm;
	}

	public String getSmsHost() {
		return smsHost;
	}

	public int getSmsPort() {
		return smsPort;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isOutBound() {
		return isOutBound;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * setOutBound is overloaded. This String form sets the outbound address, while the boolean
	 * form below sets only the isOutBound flag, so setOutBound("x") and setOutBound(true) change
	 * different fields.
	 */
	public void setOutBound(String outBound) {
		this.outBound = outBound;
	}

	public void setOutBound(boolean isOutBound) {
		this.isOutBound = isOutBound;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setSmsHost(String smsHost) {
		this.smsHost = smsHost;
	}

	public void setSmsPort(int smsPort) {
		this.smsPort = smsPort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
