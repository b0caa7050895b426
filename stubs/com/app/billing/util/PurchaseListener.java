// Stand-in for the billing library: told the owned purchases once they are queried.
package com.app.billing.util;

import com.a.a.a.p;
import com.a.a.a.q;

public interface PurchaseListener {
	void a(p result, q inventory);
}
