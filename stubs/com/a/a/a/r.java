// Stand-in for the billing library's purchase: b() is the product id.
package com.a.a.a;

public class r {
	final String sku;

	public r(String sku) {
		this.sku = sku;
	}

	public String b() {
		return sku;
	}
}
