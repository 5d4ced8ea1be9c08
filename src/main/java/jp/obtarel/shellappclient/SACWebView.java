/*
 * Turns webview tag attributes into pixel margins and a usable size. Each margin is a number in
 * 640-wide design units scaled to the given width, and missing or empty margins count as 0. Both
 * flags are false unless given.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public class SACWebView {
	public static final String TAG = "SACWebView";
	
	public static final String WEBVIEW_TAG = "webview";
	private static final String TOP = "top";
	private static final String LEFT = "left";
	private static final String BOTTOM = "bottom";
	private static final String RIGHT = "right";
	private static final String SCALESTOFIT = "scalesToFit";
	private static final String BACKKEYTOEXIT = "backkeyToExit";
	
	public int top = 0;
	public int left = 0;
	public int bottom = 0;
	public int right = 0;
	public boolean scalesToFit = false;
	public boolean backkeyToExit = false;
	
	public int width = 0;
	public int height = 0;
	
	public SACWebView(Map<String,String> attrs, int width, int height) {
		String top = attrs.get(TOP);
		String left = attrs.get(LEFT);
		String bottom = attrs.get(BOTTOM);
		String right = attrs.get(RIGHT);
		String scalesToFit = attrs.get(SCALESTOFIT);
		String backkeyToExit = attrs.get(BACKKEYTOEXIT);
		
		this.top = TextUtils.isEmpty(top) ? 0 : SACLayout.getPix(top, width);
		this.left = TextUtils.isEmpty(left) ? 0 : SACLayout.getPix(left, width);
		this.bottom = TextUtils.isEmpty(bottom) ? 0 : SACLayout.getPix(bottom, width);
		this.right = TextUtils.isEmpty(right) ? 0 : SACLayout.getPix(right, width);
		// Boolean.valueOf is true only for "true" in any letter case, so any other text reads as
		// false.
		this.scalesToFit = TextUtils.isEmpty(scalesToFit) ? false : Boolean.valueOf(scalesToFit).booleanValue();
		this.backkeyToExit = TextUtils.isEmpty(backkeyToExit) ? false : Boolean.valueOf(backkeyToExit);
		
		// Width and height are what remains inside the margins. Width 1080 with left and right
		// both "20" gives 34 px each, leaving 1012.
		this.width = width - this.right - this.left;
		this.height = height - this.top - this.bottom;
	}
}
