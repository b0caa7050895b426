// Stand-in for the licence server client's policy: holds the context and the obfuscator.
package com.google.a.a.a;

import android.content.Context;

public class t {
	final Context context;
	final a_2 obfuscator;

	public t(Context context, a_2 obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
