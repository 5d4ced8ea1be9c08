/*
 * Parses a layout XML resource into an in-memory SACLayout model and a SACSound instance, then
 * builds Android views from that model on request. initialize must run first, because it fills
 * mLayout, and the inflate and get methods later read its webview, header, footer and community
 * entries. Header and footer inflation each wrap a background FrameLayout and scaled ImageButtons
 * in an outer container sized to enclose them all, pinned to the top or bottom edge. Buttons
 * report a release to the web view fetched from the LayoutController at that moment.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import jp.obtarel.shellappclient.local.Config;
import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.xmlpull.v1.XmlPullParserException;

public class SACInflater {

	/**
	 * Maps tag names to the integer ids used on the parse stack. A name absent here is treated as
	 * UNKNOWN, both when a tag opens and when a closing tag is checked.
	 */
	private static final HashMap<String,Integer> sTagIdMap = new HashMap<String,Integer>();
	static {
		sTagIdMap.put(SACLayout.LAYOUT_TAG, SACInflater.LAYOUT);
		sTagIdMap.put(SACWebView.WEBVIEW_TAG, SACInflater.WEBVIEW);
		sTagIdMap.put("header", SACInflater.HEADER);
		sTagIdMap.put("footer", SACInflater.FOOTER);
		sTagIdMap.put("button", SACInflater.BUTTON);
		sTagIdMap.put("communityButton", SACInflater.COMMUNITY);
		sTagIdMap.put("shellapp", SACInflater.SHELLAPP);

		sTagIdMap.put("sound", SACInflater.SOUND);
		sTagIdMap.put("music", SACInflater.MUSIC);
		sTagIdMap.put("soundeffect", SACInflater.SOUNDEFFECT);
	}
	
	public static final String SHELLAPP_TAG = "shellapp";
	private static final int SHELLAPP = 1;
	private static final int LAYOUT = 2;
	private static final int WEBVIEW = 3;
	private static final int FOOTER = 4;
	private static final int HEADER = 5;
	private static final int BUTTON = 6;
	private static final int COMMUNITY = 7;

	private static final int SOUND = 8;
	private static final int MUSIC = 9;
	private static final int SOUNDEFFECT = 10;

	private static final int NONE = 0;
	private static final int UNKNOWN = -1;

	/**
	 * Set as the view id of the footer background view when it has an image, so that view can be
	 * found by id.
	 */
	public static final int FOOTER_BG_TAG = 1000;

	private final Context mContext;

	/**
	 * Stays null until initialize meets a layout tag inside shellapp. Most methods below
	 * dereference it, so they need that to have happened first.
	 */
	private SACLayout mLayout = null;
	private final LayoutController layoutController;

	private SACSound sound = null;
	private RalnevanWebView ralnevanWebView = null;

	public SACInflater(Context context, LayoutController layoutController) {
		mContext = context;
		this.layoutController = layoutController;
	}

	/**
	 * Walks the XML with a stack of tag ids, pushing on each start tag and popping on each end
	 * tag. Accepted nesting is shellapp > layout > {webview, header > button, footer > button,
	 * communityButton, sound > music} and shellapp > sound > music. Any other tag pushes UNKNOWN, so it
	 * and its whole subtree are ignored. Models are built from start-tag attributes only, and a
	 * repeated layout or webview tag replaces the earlier one.
	 */
	public void initialize(int xmlId, int width, int height) throws
			XmlPullParserException, IOException {
		HashMap<String,String> attrs = new HashMap<String, String>();
		Stack<Integer> stack = new Stack<Integer>();
		// The NONE sentinel gives the first start tag a parent to peek at, and only a root named
		// shellapp is accepted under it.
		stack.push(NONE);

		// 25dp（ステータスバー分）を差し引く
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// For example, density 2.0 gives ceil(50) = 50, so a 1280 px height becomes 1230 for the
		// vertical layout math. Width is passed on unchanged.
		int height_for_xml = height - (int)Math.ceil(scale * 25);

		// ---- XMLの解析と各要素の生成
		XmlResourceParser xmlParser = mContext.getResources().getXml(xmlId);
		
		// This moves off START_DOCUMENT, so the loop begins on the first real parse event.
		xmlParser.next();
		int curType = xmlParser.getEventType();
		// Buttons attach to whichever header or footer opened most recently, so these hold the
		// last one built.
		SACFooter tmpFooter = null;
		SACHeader tmpHeader = null;
		while(curType != XmlResourceParser.END_DOCUMENT) {
			
			switch(curType) {
				case XmlResourceParser.START_TAG:
					
					String curTag = xmlParser.getName();
					int tagId = UNKNOWN;
					
					Integer tmp = sTagIdMap.get(curTag);
					if(tmp != null) {
						tagId = tmp.intValue();
					}
					
					int prev = stack.peek();
					
					// One map is cleared and refilled for every start tag. Attributes of unknown
					// tags, or of tags under an ignored parent, are not copied.
					attrs.clear();
					if(tagId != UNKNOWN && prev != UNKNOWN) {
						for(int i = 0; i < xmlParser.getAttributeCount(); i++) {
							attrs.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
						}						
					}
					// Each branch pushes exactly one entry, either the accepted tag id or UNKNOWN.
					// This keeps the stack depth equal to the XML depth, so END_TAG can pop one
					// entry per closing tag.
					switch(prev) {
					case NONE:
						if(tagId == SHELLAPP) {
							stack.push(tagId);
						} else {
							stack.push(UNKNOWN);
						}
						break;
					case SHELLAPP:
						if(tagId == LAYOUT) {
							stack.push(tagId);
							mLayout = new SACLayout();
						} else if (tagId == SOUND) {
							stack.push(tagId);
							sound = SACSound.getInstance(mContext);
						} else {
							stack.push(UNKNOWN);
						}
						break;
					case LAYOUT:
						if(tagId == WEBVIEW || tagId == FOOTER || tagId == HEADER || tagId == COMMUNITY || tagId == SOUND) {
							switch(tagId) {
							case WEBVIEW:
								mLayout.webview = new SACWebView(attrs, width, height_for_xml);
								break;
							case FOOTER:
								tmpFooter = new SACFooter(attrs, width, height_for_xml);
								mLayout.footers.add(tmpFooter);
								break;
							case HEADER:
								tmpHeader = new SACHeader(attrs, width, height_for_xml);
								mLayout.headers.add(tmpHeader);
								break;
							case COMMUNITY:
								mLayout.community = new SACCommunity(attrs, width, height_for_xml);
								break;
							case SOUND:
								sound = SACSound.getInstance(mContext);
								break;
							default:
								break;
							}
							stack.push(tagId);
						} else {
							stack.push(UNKNOWN);
						}
						break;
					case HEADER:
						if(tagId != BUTTON) {
							stack.push(UNKNOWN);
						} else {
							tmpHeader.buttons.add(new SACButton(attrs, width, height_for_xml));
							stack.push(tagId);
						}
						break;
					case FOOTER:
						if(tagId != BUTTON) {
							stack.push(UNKNOWN);
						} else {
							tmpFooter.buttons.add(new SACButton(attrs, width, height_for_xml));
							stack.push(tagId);
						}
						break;
					case SOUND:
						if (tagId == MUSIC) {
							sound.addMusic(attrs);
							stack.push(tagId);
						} else {
							stack.push(UNKNOWN);
						}
						break;
					// Buttons, webview, community, music and already ignored tags take no
					// children, so everything below them is dropped.
					default:
						stack.push(UNKNOWN);
						break;
					}
					
					break;
				case XmlResourceParser.END_TAG:
					// 開始タグと終了タグの対応をチェック
					int prevVal = stack.pop();
					// Ignored entries skip the name check, since any tag name may close them. For
					// an accepted entry, a header closed by </footer> pops HEADER, maps the name
					// to FOOTER and throws.
					if(prevVal != UNKNOWN) {
						String endTag = xmlParser.getName();
						int tmpTagId = UNKNOWN;
						Integer tmpI = sTagIdMap.get(endTag);
						if(tmpI != null) {
							tmpTagId = tmpI.intValue();
						}
						if(prevVal != tmpTagId) {
							throw new IllegalStateException("Tag inconsistent: " + endTag);
						}
					}
					break;
				default:
					break;
			}
			
			curType = xmlParser.next();
		}
		xmlParser.close();
		
	}
	
	/**
	 * Returns null when no layout or no webview tag was parsed. Otherwise the view fills its
	 * parent minus four margins already scaled to pixels by SACWebView.
	 */
	public RalnevanWebView inflateWebView() {
		RalnevanWebView view = null;
		if (mLayout != null && mLayout.webview != null) {
			view = new RalnevanWebView(mContext);
			view.setScalesToFit(mLayout.webview.scalesToFit);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.TOP;
			params.leftMargin = mLayout.webview.left;
			params.topMargin = mLayout.webview.top;
			params.rightMargin = mLayout.webview.right;
			params.bottomMargin = mLayout.webview.bottom;
			view.setLayoutParams(params);
		}
		return view;
	}

	public void inflateCommunityButton() {
		NativeSDKWrapper.getInstance().inflateCommunityButton(mLayout);
	}
	
	/**
	 * Picks the first header whose name equals the argument, so name must be non-null. Returns
	 * null when no header matches.
	 */
	public FrameLayout inflateHeader(String name) {
		FrameLayout container = null;
		SACHeader header = null;
		Iterator<SACHeader> it = mLayout.headers.iterator();
		while(it.hasNext()) {
			SACHeader tmp = it.next();
			if(name.equals(tmp.name)) {
				header = tmp;
				break;
			}
		}
		
		
		if(header != null) {
			FrameLayout bgContainer = new FrameLayout(mContext);
			FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(header.width, header.height);
			bgParams.gravity = Gravity.TOP | Gravity.LEFT;
			bgParams.topMargin = header.top;
			bgParams.leftMargin = header.left;
			bgContainer.setLayoutParams(bgParams);
			// Consuming every touch on the background keeps taps on the header's empty area from
			// reaching views beneath it.
			bgContainer.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			// getIdentifier yields 0 for a missing drawable, and setBackgroundResource(0) leaves
			// the container with no background.
			if(!TextUtils.isEmpty(header.background)) {
				try {
					int bgId = mContext.getResources().getIdentifier(
								header.background,
								"drawable",
								mContext.getPackageName());
					bgContainer.setBackgroundResource(bgId);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// width, height の調整
			int join_width = header.width;
			int join_height = header.height;

			for(SACButton button : header.buttons) {
				if (join_width <= button.left + button.width) {
					join_width = button.left + button.width;
				}
				if (join_height <= button.top + button.height) {
					join_height = button.top + button.height;
				}
			}
			
			container = new FrameLayout(mContext);
			FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(join_width, join_height);
			containerParams.gravity = Gravity.TOP | Gravity.LEFT;
			containerParams.topMargin = header.top;
			containerParams.leftMargin = header.left;
			container.setLayoutParams(containerParams);
			// The background is added first so it draws beneath the buttons. Buttons whose normal
			// image is missing come back null and are left out.
			container.addView(bgContainer);
			for(SACButton button : header.buttons) {
				ImageButton btn = inflateButton(button, Gravity.TOP);
				if(btn != null) {
					container.addView(btn);
				}
			}
		}
		
		return container;
	}
	
	/**
	 * Inflates the footer returned by getFooter, the one named main. It mirrors inflateHeader but
	 * anchors to the bottom edge and uses bottom margins.
	 */
	public FrameLayout inflateFooter(String name) {
		FrameLayout container = null;
		SACFooter footer = getFooter();

		if(footer != null) {
			FrameLayout bgContainer = new FrameLayout(mContext);
			FrameLayout.LayoutParams bgparams = new FrameLayout.LayoutParams(footer.width, footer.height);
			bgparams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			bgparams.leftMargin = footer.left;
			bgparams.bottomMargin = footer.bottom;
			bgContainer.setLayoutParams(bgparams);
			// Returning false lets touches on the footer background pass through to the views
			// behind it, unlike the header.
			bgContainer.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			
			if(!TextUtils.isEmpty(footer.background)) {
				try {
					int bgId = getFooterBackgroundResourceId(footer);
					bgContainer.setBackgroundResource(bgId);
					bgContainer.setId(FOOTER_BG_TAG);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			int w = footer.width;
			int h = footer.height;
			// Footer buttons are measured from the bottom, so bottom plus height sets the needed
			// height. A 120 px footer with a button at bottom 100 and height 40 grows to 140.
			for(SACButton button : footer.buttons) {
				if (w <= button.left + button.width) {
					w = button.left + button.width;
				}
				if (h <= button.bottom + button.height) {
					h = button.bottom + button.height;
				}
			}
			
			container = new FrameLayout(mContext);
			FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(w, h);
			containerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			containerParams.bottomMargin = footer.bottom;
			containerParams.leftMargin = footer.left;
			container.setLayoutParams(containerParams);
			container.addView(bgContainer);
			for(SACButton button : footer.buttons) {
				ImageButton btn = inflateButton(button, Gravity.BOTTOM);
				if(btn != null) {
					container.addView(btn);
				}
			}
			
			container.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
		
		return container;
	}
	
	/**
	 * Returns null when the normal image is not given or not found (getIdentifier returns 0), or the
	 * lookup threw. A missing pressed image falls back to the normal one.
	 */
	private ImageButton inflateButton(SACButton shellAppButton, int gravity) {
		ImageButton btn = new ImageButton(mContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(shellAppButton.width, shellAppButton.height);
		params.gravity = gravity | Gravity.LEFT;
		params.topMargin = shellAppButton.top;
		params.leftMargin = shellAppButton.left;
		params.bottomMargin = shellAppButton.bottom;
		// Only the prod_service and prod_sandbox server types tag the button. Sandbox prefers
		// hrefSandbox and falls back to href when it is null; any other type leaves the tag unset.
		if(Config.getInstance().getServerType().equals("prod_service")) {
			btn.setTag(shellAppButton.href);
		}
		else if(Config.getInstance().getServerType().equals("prod_sandbox")){
			if (shellAppButton.hrefSandbox != null){
				btn.setTag(shellAppButton.hrefSandbox);
			}
			else {
				btn.setTag(shellAppButton.href);
			}
		}
		btn.setBackgroundColor(Color.TRANSPARENT);

		// The value stays -1 when a name is null or the lookup throws, and getIdentifier gives 0
		// for an unknown name. Both cases fall under the <= 0 checks below.
		int normalId = -1;
		int overId = -1;


		try {
			if(shellAppButton.normal != null) {normalId =mContext.getResources().getIdentifier(
					shellAppButton.normal,
					"drawable",
					mContext.getPackageName());
			}
			if(shellAppButton.over != null) {
				overId =mContext.getResources().getIdentifier(
						shellAppButton.over,
						"drawable",
						mContext.getPackageName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(normalId <= 0) {
			return null;
		}
		if(overId <= 0) {
			overId = normalId;
		}

		final int overId_ = overId;
		final int normalId_ = normalId;
		String soundeffect = shellAppButton.soundeffect;

		SACSound sound = SACSound.getInstance(mContext);


		// On press the button shows its pressed image. On release it restores the normal image,
		// fetches the current web view from the layout controller and runs a script there.
		// Returning false leaves the event to ImageButton's own handling, such as click listeners.
		btn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ImageButton button = (ImageButton)view;
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setImageResource(overId_);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					button.setImageResource(normalId_);
					ralnevanWebView = layoutController.getWebView();
					ralnevanWebView.evaluateJavascript("javascript:window.Game.shellAppSound.playButtonSE();",null);
				} else {
					// Ignore all other touch events
				}
				return false;
			}
		});
		
		btn.setImageResource(normalId);
		btn.setLayoutParams(params);
		btn.setScaleType(ImageView.ScaleType.FIT_XY);
		btn.setPadding(0, 0, 0, 0);
		return btn;
	}
	
	
	public SACLayout getLayout() {
		return this.mLayout;
	}

	public SACSound getSound() {
		return this.sound;
	}

	/**
	 * Returns the first footer named main, or null if there is none. mLayout must already exist.
	 */
	public SACFooter getFooter() {
		SACFooter footer = null;
		Iterator<SACFooter> it = mLayout.footers.iterator();
		while(it.hasNext()) {
			SACFooter tmp = it.next();
			if("main".equals(tmp.name)) {
				footer = tmp;
				break;
			}
		}
		return footer;
	}

	/**
	 * Subtracts a 12-unit margin, scaled from the 640-wide base to the display width, from the
	 * main footer height. Width 1080 gives ceil(12 × 1.6875) = 21, so a 200 px footer yields 179.
	 */
	public int getRalnevanFooterHeight() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int w_width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			w_width = mContext.getDisplay().getWidth();
		} else {
			w_width = wm.getDefaultDisplay().getWidth();
		}
		int ralnevan_marginbottom = SACLayout.getPix("12", w_width);
		int footer_hight = getFooter().height;
		int real_hight = footer_hight - ralnevan_marginbottom;
		return real_hight;
	}

	/**
	 * Looks up a drawable in this package by the footer's background name, returning 0 when none
	 * exists.
	 */
	public int getFooterBackgroundResourceId(SACFooter footer) {
		int background_id = mContext.getResources().getIdentifier(
				footer.background,
				"drawable",
				mContext.getPackageName());
		return background_id;
	}
}
