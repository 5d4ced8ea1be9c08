/*
 * Holds one parsed layout, with its web view, community entry, headers and footers. It converts
 * sizes drawn for a 640 px wide design into device pixels by multiplying by width / 640 and
 * rounding up.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;

public class SACLayout {
	public static final String TAG = "SACLayout";
	public static final double BASE_WIDTH = 640.0;
	
	public static final String LAYOUT_TAG = "layout";
	
	public SACCommunity community = null;
	public SACWebView webview = null;
	public ArrayList<SACHeader> headers = new ArrayList<SACHeader>();
	public ArrayList<SACFooter> footers = new ArrayList<SACFooter>();
	
	public SACLayout() {
		
	}
	
	private static int getPix(double base, double ratio) {
		return (int)Math.ceil(base * ratio);		
	}
	
	/**
	 * For example, "100" at width 1080 gives ceil(168.75) = 169. A non-numeric string throws
	 * NumberFormatException.
	 */
	public static int getPix(String base, int width) {
		double base_ = Double.valueOf(base).doubleValue();
		double ratio_ = width / BASE_WIDTH; 
		return getPix(base_, ratio_);
	}
	
	public static int getPix(int base, int width) {
		double ratio_ = width / BASE_WIDTH;
		return getPix(base, ratio_);
	}
}
