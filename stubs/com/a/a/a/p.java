// Stand-in for the billing library's result: a() is the response code, 0 meaning success.
package com.a.a.a;

public class p {
	final int code;

	public p(int code) {
		this.code = code;
	}

	public int a() {
		return code;
	}

	public boolean c() {
		return code == 0;
	}

	public boolean d() {
		return !c();
	}
}
