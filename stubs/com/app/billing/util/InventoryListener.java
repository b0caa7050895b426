// Stand-in for the billing library: told when a purchase ends.
package com.app.billing.util;

import com.a.a.a.p;
import com.a.a.a.r;

public interface InventoryListener {
	void a(p result, r purchase);
}
