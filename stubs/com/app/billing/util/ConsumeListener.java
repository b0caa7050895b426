// Stand-in for the billing library: told when a purchase is consumed.
package com.app.billing.util;

import com.a.a.a.p;
import com.a.a.a.r;

public interface ConsumeListener {
	void a(r purchase, p result);
}
