// Stand-in for the in-app billing helper. No store can be reached here: set-up succeeds, nothing
// is owned, and a purchase answers unpaid. Only a test's own call to markOwned makes a product
// owned; its purchase then succeeds and can be queried and consumed.
package com.app.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.a.a.a.n;
import com.a.a.a.p;
import com.a.a.a.q;
import com.a.a.a.r;

public class BillingHelper {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	final Context context;
	final String publicKey;
	final q owned = new q();

	public BillingHelper(Context context, String publicKey) {
		this.context = context;
		this.publicKey = publicKey;
	}

	/** For tests only: the store has been paid for this product. */
	public void markOwned(String sku) {
		owned.purchases.put(sku, new r(sku));
	}

	public void startSetup(n listener) {
		listener.a(new p(RESULT_OK));
	}

	public void purchaseItem(Activity activity, String sku, int requestCode, InventoryListener listener, String payload) {
		r purchase = owned.a(sku);
		listener.a(new p(purchase != null ? RESULT_OK : RESULT_USER_CANCELED), purchase);
	}

	public void queryPurchases(PurchaseListener listener) {
		listener.a(new p(RESULT_OK), owned);
	}

	/** Consumes a purchase. */
	public void a(r purchase, ConsumeListener listener) {
		boolean consumed = purchase != null && owned.purchases.remove(purchase.b()) != null;
		listener.a(purchase, new p(consumed ? RESULT_OK : RESULT_ITEM_NOT_OWNED));
	}

	/** No purchase screen is started here, so no result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
