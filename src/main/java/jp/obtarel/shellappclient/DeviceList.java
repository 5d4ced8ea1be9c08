package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * Per-model settings, looked up by Build.MODEL. Models not in the table get the default entry.
 */
public final class DeviceList {
	private static final String TAG = "DeviceList";

	/**
	 * Settings for one model.
	 */
	public static final class Entry {
		/** Whether the window turns on hardware acceleration below Android 10. */
		public final boolean hardwareAccelerationEnabled;

		Entry(boolean hardwareAccelerationEnabled) {
			this.hardwareAccelerationEnabled = hardwareAccelerationEnabled;
		}
	}

	private static final Entry DEFAULT_ENTRY = new Entry(false);

	private static final HashMap<String, Entry> sEntries = new HashMap<String, Entry>();
	static {
		// The models the activity sizes specially turn it on.
		sEntries.put("SCV44", new Entry(true));
		sEntries.put("SCG05", new Entry(true));
		sEntries.put("SCG11", new Entry(true));
		sEntries.put("SC-55B", new Entry(true));
		sEntries.put("Surface Duo 2", new Entry(true));
	}

	private static Entry sEntry = DEFAULT_ENTRY;

	private DeviceList() {
	}

	/**
	 * Picks the entry for this device's model. Call before getEntry.
	 */
	public static void initialize(Context context) {
		Entry entry = sEntries.get(Build.MODEL);
		sEntry = (entry != null) ? entry : DEFAULT_ENTRY;
		Log.d(TAG, "model " + Build.MODEL + " hardwareAccelerationEnabled=" + sEntry.hardwareAccelerationEnabled);
	}

	/**
	 * The entry chosen by initialize; the default entry before that.
	 */
	public static Entry getEntry() {
		return sEntry;
	}
}
