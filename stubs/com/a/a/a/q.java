// Stand-in for the billing library's inventory: the purchases owned, by product id.
package com.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class q {
	public final Map<String, r> purchases = new HashMap<String, r>();

	/** The purchase of this product, or null when it is not owned. */
	public r a(String sku) {
		return purchases.get(sku);
	}
}
