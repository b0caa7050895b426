// Stand-in for the licence server client's checker. No licence server can be reached here, so
// every check is refused: the callback's b is called on the main thread with "not licensed".
package com.google.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i {
	public static final int NOT_LICENSED = 561;

	final Context context;
	final t policy;
	final String publicKey;
	final Handler handler = new Handler(Looper.getMainLooper());

	public i(Context context, t policy, String publicKey) {
		this.context = context;
		this.policy = policy;
		this.publicKey = publicKey;
	}

	/** Checks the licence; the answer is always a refusal. */
	public void a(final m callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.b(NOT_LICENSED);
			}
		});
	}

	/** Ends the checker's work. */
	public void a() {
		handler.removeCallbacksAndMessages(null);
	}
}
