package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

public class SACHeader {
	public static final String TAG = "SACHeader";

	private static final String NAME = "name";
	private static final String DEF = "def";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String TOP = "top";
	private static final String LEFT = "left";
	private static final String BACKGROUND = "background";

	public String name = null;
	public boolean def = false;
	public int width = 0;
	public int height = 0;
	public int top = 0;
	public int left = 0;
	public String background = null;
	public ArrayList<SACButton> buttons = new ArrayList<SACButton>();

	/**
	 * Sizes are in units of a 640px-wide screen, scaled to width; missing or empty ones become
	 * 0. def is true only for "true", ignoring case. Buttons are added by the inflater.
	 */
	public SACHeader(Map<String,String> attrs, int width, int height) {
		String def = attrs.get(DEF);
		String w = attrs.get(WIDTH);
		String h = attrs.get(HEIGHT);
		String top = attrs.get(TOP);
		String left = attrs.get(LEFT);

		this.name = attrs.get(NAME);
		this.def = TextUtils.isEmpty(def) ? false : Boolean.valueOf(def).booleanValue();
		this.width = TextUtils.isEmpty(w) ? 0 : SACLayout.getPix(w, width);
		this.height = TextUtils.isEmpty(h) ? 0 : SACLayout.getPix(h, width);
		this.top = TextUtils.isEmpty(top) ? 0 : SACLayout.getPix(top, width);
		this.left = TextUtils.isEmpty(left) ? 0 : SACLayout.getPix(left, width);
		this.background = attrs.get(BACKGROUND);
	}
}
