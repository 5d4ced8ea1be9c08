package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public class SACButton {
	public static final String TAG = "SACButton";

	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String TOP = "top";
	private static final String LEFT = "left";
	private static final String BOTTOM = "bottom";
	private static final String HREF = "href";
	private static final String HREF_SANDBOX = "hrefSandbox";
	private static final String NORMAL = "normal";
	private static final String OVER = "over";
	private static final String SOUNDEFFECT = "soundeffect";

	public int width = 0;
	public int height = 0;
	public int top = 0;
	public int left = 0;
	public int bottom = 0;
	/** Action tag: an http(s) or javascript: URL, or a name such as back, reload or top. */
	public String href = null;
	/** Action tag used instead of href for the sandbox server type; null when absent. */
	public String hrefSandbox = null;
	/** Drawable name of the button image. */
	public String normal = null;
	/** Drawable name shown while pressed; null when absent. */
	public String over = null;
	public String soundeffect = null;

	/**
	 * Sizes are in units of a 640px-wide screen, scaled to width; missing or empty ones become
	 * 0. Missing text attributes stay null.
	 */
	public SACButton(Map<String,String> attrs, int width, int height) {
		String w = attrs.get(WIDTH);
		String h = attrs.get(HEIGHT);
		String top = attrs.get(TOP);
		String left = attrs.get(LEFT);
		String bottom = attrs.get(BOTTOM);

		this.width = TextUtils.isEmpty(w) ? 0 : SACLayout.getPix(w, width);
		this.height = TextUtils.isEmpty(h) ? 0 : SACLayout.getPix(h, width);
		this.top = TextUtils.isEmpty(top) ? 0 : SACLayout.getPix(top, width);
		this.left = TextUtils.isEmpty(left) ? 0 : SACLayout.getPix(left, width);
		this.bottom = TextUtils.isEmpty(bottom) ? 0 : SACLayout.getPix(bottom, width);
		this.href = attrs.get(HREF);
		this.hrefSandbox = attrs.get(HREF_SANDBOX);
		this.normal = attrs.get(NORMAL);
		this.over = attrs.get(OVER);
		this.soundeffect = attrs.get(SOUNDEFFECT);
	}
}
