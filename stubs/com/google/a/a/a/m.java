// Stand-in for the licence server client's callback: a allows, b refuses, c reports an error.
package com.google.a.a.a;

public interface m {
	void a(int reason);

	void b(int reason);

	void c(int reason);
}
