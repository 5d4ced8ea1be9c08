package jp.obtarel.shellappclient;

import jp.co.zenvanex.gbf.BuildConfig;

/**
 * The app's log: each level writes through android.util.Log only when the build's
 * __LOG__X__ flag for that level is on, and returns 0 otherwise.
 */
public final class Log {

	private Log() {
	}

	public static int v(String tag, String msg) {
		return BuildConfig.__LOG__V__ ? android.util.Log.v(tag, msg) : 0;
	}

	public static int d(String tag, String msg) {
		return BuildConfig.__LOG__D__ ? android.util.Log.d(tag, msg) : 0;
	}

	public static int i(String tag, String msg) {
		return BuildConfig.__LOG__I__ ? android.util.Log.i(tag, msg) : 0;
	}

	public static int w(String tag, String msg) {
		return BuildConfig.__LOG__W__ ? android.util.Log.w(tag, msg) : 0;
	}

	public static int e(String tag, String msg) {
		return BuildConfig.__LOG__E__ ? android.util.Log.e(tag, msg) : 0;
	}
}
