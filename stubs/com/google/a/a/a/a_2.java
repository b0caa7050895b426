// Stand-in for the licence server client's obfuscator: holds the salt, package and device id.
package com.google.a.a.a;

public class a_2 {
	final byte[] salt;
	final String packageName;
	final String deviceId;

	public a_2(byte[] salt, String packageName, String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
