// Stand-in for the billing library's set-up listener.
package com.a.a.a;

public interface n {
	void a(p result);
}
