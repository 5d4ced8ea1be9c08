package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.common.Service.OnDialogComplete;

import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import jp.obtarel.shellappclient.local.NativeSDKWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridgePolicy {
	private static final String TAG = WebViewBridgePolicy.class.getSimpleName();

	/**
	 * Every command URL starts with this scheme; handleUrl returns false for any other URL, so the
	 * WebView loads it normally.
	 */
	public static final String CUSTOM_COMMAND_PREFIX = "shellapp://";
	
	/**
	 * First path segment of every command URL; handleCommand only runs when segment 0 equals this.
	 */
	private static final String COMMAND_SHELLAPP = "shellapp";
	/**
	 * JavaScript produces this text when an undefined argument is concatenated into a query, as
	 * with setLayout() called with no name; such a name hides the header or footer.
	 */
	private static final String JAVASCRIPT_UNDEFINED = "undefined";
	/**
	 * Query key read from a launch URI, and also a path segment of the POST URL built in
	 * createJSWithOpenUri.
	 */
	private static final String OPEN_URL_QUERY_COLLABORATION_KEY = "collaboration";

	/**
	 * Each constant's name is written into the injected script (an enum's toString gives its name)
	 * and parsed back with valueOf, so the script and handleCommand always use the same spelling.
	 */
	private enum Command {
		SET_HEADER_LAYOUT,
		SET_FOOTER_LAYOUT,
		SHOW_FOOTER_BACKGROUND,
		HIDE_FOOTER_BACKGROUND,
		SHOW_BANK_UI,
		OPEN_DOCUMENT,
		SHOW_LOGOUT_DIALOG,
		OPEN_USER_PROFILE,
		OPEN_URL_WITH_BROWSER,
		SET_SOUND_MUTE,
		SET_SOUND_MUSIC_MUTE,
		SET_SOUND_SE_MUTE,
		SET_SOUND_VOICE_MUTE,
		SET_SOUND_MUSIC_VOLUME,
		SET_SOUND_SE_VOLUME,
		SET_SOUND_VOICE_VOLUME,
		SOUNDEFFECT_PLAY,
		VOICE_LOAD,
		VOICE_PLAY,
		VOICE_STOP,
		VOICE_PAUSE,
		VOICE_RESUME,
		MUSIC_PLAY,
		MUSIC_STOP,
		MUSIC_PAUSE,
		MUSIC_RESUME,
		SET_FULL_SCREEN,
		SHOW_COMMUNITY_UI,
		ANALYTICS_ADJUST_SET_ID,
		ANALYTICS_ADJUST_EVENT,
		RESET
	}
	
	private static final String JS_FORMAT =
	"javascript: var ralnevan = {};" +
	  "ralnevan.shellapp = {};" +
      "ralnevan.shellapp.invokeNative = function(com) {" +
	  		"  var iframe = document.createElement('IFRAME');" +
	  		"  iframe.setAttribute('src', com);" +
	  		"  document.documentElement.appendChild(iframe);" +
	  		"  iframe.parentNode.removeChild(iframe);" +
	  		"  iframe = null;" +
	  "};" +
	  "ralnevan.shellapp.Header = new function() { " + 
	    "  this.setLayout = function(name) {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_HEADER_LAYOUT + "?name='+name);" +
	    "  };" +
	  "};" +
	  
	  "ralnevan.shellapp.Footer = new function() { " + 
	    "  this.setLayout = function(name) {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_FOOTER_LAYOUT + "?name='+name);" +
	    "  };" +
	    "  this.showBackground = function() {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_FOOTER_BACKGROUND + "');" +
	    "  };" +
	    "  this.hideBackground = function() {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.HIDE_FOOTER_BACKGROUND + "');" +
	    "  };" +
	  "};" +
	  
	  "ralnevan.shellapp.Service = new function() { " +
	    "  this.showBankUI = function() {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_BANK_UI + "');" +
	    "  };" +
	    "  this.openDocument = function(pageType) {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.OPEN_DOCUMENT + "?pageType='+pageType);" +
	    "  };" +
	    "  this.showLogoutDialog = function() {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_LOGOUT_DIALOG + "');" +
	    "  };" +
	    "  this.openUserProfile = function(userId) {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.OPEN_USER_PROFILE + "?userId='+userId);" +
	    "  };" +
	    "  this.showCommunityUI = function() {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SHOW_COMMUNITY_UI + "');" +
	    "  };" +
	    "  this.DocType = new function() {" +
	      "     this.CONTACT = 'contact';" +
	      "    this.LEGAL = 'legal';" +
	      "    this.AGREEMENT = 'agreement';" +
	    "  };" +
	  "};" +
	  
	  "ralnevan.shellapp.WebView = new function() { " + 
	  	"  this.getHeight = function() {" +
	  			"     return %s;" +
	  	"  };" +
	  	"  this.getWidth = function() {" +
	  			"     return %s;" +
	  	"  };" +
	    "  this.setFullScreen = function(isFullScreen) {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_FULL_SCREEN + "?isFullScreen='+(!!isFullScreen));" +
	    "  };" +
	  "};" +  
      
      "ralnevan.shellapp.App = new function() { " +
      		"  this.getVersionName = function() {" +
      				"     return '%s';" +
      		"  };" +
      		"  this.getVersionCode = function() {" +
      				"     return %s;" +
      		"  };" +
      		"  this.getMarketCode = function() {" +
      				"     return '%s';" +
      		"  };" +
      "};" +
      
      "ralnevan.shellapp.Device = new function() { " + 
      		"  this.getUniqueId = function() {" +
      				"     return '%s';" +
      		"  };" +
      		"  this.openURLWithBrowser = function(url) {" +
	    		"     ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.OPEN_URL_WITH_BROWSER + "?url='+encodeURIComponent(url));" +
      		"  };" +
      "};" +
      
      "ralnevan.shellapp.RemoteNotification = new function() { " + 
      		"  this.getPayload = function() {" +
      				  "       var object =" +
      		        "       %s" +
      		        "       return object;" +
      		"  };" +
      "};" +

      "ralnevan.shellapp.Notification = new function() { " +
	      "  this.sendAlert = function(strjson) {" +
	      		  "       window.prompt(strjson,'');" +
	    	  "  };" +
      "};" +    
      
      "ralnevan.shellapp.PseudoLocalStorage = new function() { " +
	      "  this.exec = function(strjson) {" +
	      		  "       window.prompt(strjson,'');" +
	    	  "  };" +
      "};" +  
      
      "ralnevan.shellapp.ChangeLanguage = new function() { " +
      "  this.exec = function(strjson) {" +
      		  "       window.prompt(strjson,'');" +
    	  "  };" +
	  "};" +
      
      "ralnevan.shellapp.Sound = new function() { " + 
      		"  this.setMute = function(flag) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_MUTE + "?flag='+flag);" +
      		"  };" +
      		
      		"  this.setMusicMute = function(flag) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_MUSIC_MUTE + "?flag='+flag);" +
      		"  };" +
      		
      		"  this.setSEMute = function(flag) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_SE_MUTE + "?flag='+flag);" +
      		"  };" +
      		
      		"  this.setVoiceMute = function(flag) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_VOICE_MUTE + "?flag='+flag);" +
      		"  };" +

      		"  this.setMusicVolume = function(volume) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_MUSIC_VOLUME + "?volume='+volume);" +
      		"  };" +
      		
      		"  this.setSEVolume = function(volume) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_SE_VOLUME + "?volume='+volume);" +
      		"  };" +
      		
      		"  this.setVoiceVolume = function(volume) {" +
      				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SET_SOUND_VOICE_VOLUME + "?volume='+volume);" +
      		"  };" +
     "};" + 
     
     "ralnevan.shellapp.SoundEffect = new function() { " + 
     		"  this.play = function(soundId) {" +
     				  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.SOUNDEFFECT_PLAY + "?soundId='+soundId);" +
     		"  };" +
     "};" +
     
     "ralnevan.shellapp.Voice = new function() { " +
	     	"  this.load = function(voiceId) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.VOICE_LOAD + "?voiceId='+voiceId);" +
	     	"  };" +
	     	
	     	"  this.play = function(voiceId, isIgnoreMuteFlag) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.VOICE_PLAY + "?voiceId='+voiceId+'&isIgnoreMuteFlag='+!!isIgnoreMuteFlag);" +
	     	"  };" +
	     	
	     	"  this.stop = function(voiceId) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.VOICE_STOP + "');" +
	     	"  };" +
	     	
	     	"  this.pause = function(voiceId) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.VOICE_PAUSE + "');" +
	     	"  };" +
	     	
	     	"  this.resume = function(voiceId) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.VOICE_RESUME + "');" +
	     	"  };" +
	    "};" +
     
     "ralnevan.shellapp.Music = new function() { " +
	     	"  this.play = function(musicId, duration, loop) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_PLAY + "?musicId='+musicId+'&duration='+duration+'&loop='+loop);" +
	     	"  };" +
	     	
	     	"  this.stop = function(duration) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_STOP + "?duration='+duration);" +
	     	"  };" +
	     	
	     	"  this.pause = function(duration) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_PAUSE + "?duration='+duration);" +
	     	"  };" +
	     	
	     	"  this.resume = function(duration) {" +
	     			  "       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.MUSIC_RESUME + "?duration='+duration);" +
	     	"  };" +
	    "};" +
      
      "ralnevan.shellapp.Analytics = new function() { " +
		    "  this.Adjust = new function() {" +
		    	    "     this.setGameId = function(gameId) {" +
		    		    	"       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.ANALYTICS_ADJUST_SET_ID + "?gameId='+gameId);" +
		    	    "    };" +
		    	    "    this.sendEvent = function(token) {" +
		    		    	"       ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.ANALYTICS_ADJUST_EVENT + "?token='+token);" +
		    	    "    };" +
		    "  };" +
      "};" +
      
      "ralnevan.shellapp.reset = function(flag) {" +
            "  ralnevan.shellapp.invokeNative('" + CUSTOM_COMMAND_PREFIX + "/" + COMMAND_SHELLAPP + "/" + Command.RESET + "?flag='+flag);" +
      "};" + 
      
      "var gbfLocalPushNotification = 1;" +
      
	  "if (!ralnevan.shellapp.ready) {" +
	    "  ralnevan.shellapp.ready = true;" +
	    "   ralnevan.shellapp.event = document.createEvent('Event');" +
	    "  ralnevan.shellapp.event.initEvent('onShellAppReady', true, true);" +
	    "  document.dispatchEvent(ralnevan.shellapp.event);" +
	  "}";

	/**
	 * Serialized into RemoteNotification.getPayload by initJS; when it is null, that function
	 * returns null.
	 */
	private RemoteNotificationPayload payload = null;
	/**
	 * Receives the layout and sound commands and supplies the WebView size for the script.
	 */
	private LayoutController mLayoutController = null;
	/**
	 * Starts the browser intent and is cast to ShellAppClientActivity for pause checks;
	 * getInstance may replace it.
	 */
	private Context mContext;
	/**
	 * These four are filled once by the constructor and keep their empty defaults if the package
	 * lookup fails.
	 */
	private String mVersionName = "";
	private String mVersionCode = "";
	private String mUniqueId = "";
	private String mMarketCode = "";
	/**
	 * Last script built by initJS; it stays empty until a layout is available.
	 */
	private String mJS = "";
	/**
	 * Only stored and returned; createJSWithOpenUri takes its URI as an argument instead.
	 */
	private Uri mOpenUri = null;
	/**
	 * Shared instance behind getInstance; destoryInstance clears it.
	 */
	private static WebViewBridgePolicy webViewBridgePolicy = null;
	
	/**
	 * Reads the package's version name and code, then the device ID and market code. If
	 * getPackageInfo throws, the exception is printed and all four fields keep their empty
	 * defaults.
	 */
	private WebViewBridgePolicy(Context context) {
		mContext = context;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        	// String.valueOf turns a null versionName into the text null rather than throwing.
        	mVersionName = String.valueOf(info.versionName);
        	mVersionCode = String.valueOf(info.versionCode);
        	mUniqueId = getUniqueId(context);
        	mMarketCode = NativeSDKWrapper.getInstance().getMarketCode();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Creates the shared instance on the first call with the given context. Later calls return
	 * that same instance; when refreshFlag is true, they only swap in the new context. Version
	 * data and the device ID are not re-read, so a refresh only changes the context used for the
	 * browser intent and the activity casts.
	 */
	static WebViewBridgePolicy getInstance(Context context, boolean refreshFlag) {
		if (webViewBridgePolicy == null) {
			webViewBridgePolicy = new WebViewBridgePolicy(context);
		} else {
			if (refreshFlag) {
				webViewBridgePolicy.mContext = context;
			}
		}
		
		return webViewBridgePolicy;
	}
	
	/**
	 * Drops the shared instance, so the next getInstance builds a new one and re-reads the package
	 * data. The layout controller, payload and open URI set on the old instance are lost with it.
	 */
	static void destoryInstance() {
		webViewBridgePolicy = null;
	}
	
	/**
	 * Prefers the Wi-Fi MAC address. When that is null or the fixed placeholder, it falls back to
	 * ANDROID_ID, and it returns the constant string only if both are null. The result is quoted
	 * into Device.getUniqueId in the script.
	 */
	private String getUniqueId(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiMgr.getConnectionInfo();
		String sWifiId = info.getMacAddress();
		if (sWifiId == null || sWifiId.equals("02:00:00:00:00:00")) { // the MAC every app sees since Android 6
			sWifiId = getAndroidId(context);
		}
		if (sWifiId != null ){
			return sWifiId;
		}
		Log.e(TAG, "Device has no Telephony or Wifi ID");
		return new String("DEADBEEF");
	}
    
    /**
     * Reads Settings.Secure.ANDROID_ID through the context's content resolver; the value may be
     * null, which getUniqueId handles.
     */
    public String getAndroidId(Context context){
        String android_id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        return android_id;
    }
    
    /**
     * Rebuilds the script on every call, so the current payload and layout size are used.
     * setLayoutController must have been called first; if the layout is null, the previously built
     * script or an empty string is returned.
     */
    public String getPresetJS() {
    	initJS();
    	return mJS;
    }
    
    /**
     * Setting the controller rebuilds the script right away, since the WebView size comes from the
     * controller's layout.
     */
    public void setLayoutController(LayoutController layoutController) {
    	this.mLayoutController = layoutController;
    	initJS();
    }
    
    public LayoutController getLayoutController() {
    	return mLayoutController;
    }
    
    //Initial JS
    private void initJS() {
		// Default with no payload: the template's getPayload then reads var object = null; return
		// object;.
		String json = "null;";
		if (payload != null) {
			// Writes message, collapseKey, style and iconUrl; JSONObject.put with a null value
			// removes the key, so a null field is left out. Extras are added only when non-empty,
			// as a nested object of strings, e.g. extras {a=1} give "extras":{"a":"1"}.
			JSONObject obj = new JSONObject();
	    	try {
				obj.put("message", payload.getMessage());
				obj.put("collapseKey", payload.getCollapseKey());
				obj.put("style", payload.getStyle());
				obj.put("iconUrl", payload.getIconUrl());
				
				if (!payload.getExtras().isEmpty()) {
					JSONObject obj1 = new JSONObject();
		    	    Iterator<Entry<String, String>> iter = payload.getExtras().entrySet().iterator();
		    	    while (iter.hasNext()) {
		    	    	Entry<String, String> entry = iter.next();
		    	    	obj1.put(entry.getKey(), entry.getValue());
		    	    }
		    	    obj.put("extras", obj1);
				}
				
				// The trailing semicolon ends the var object = ... statement in the template. If
				// any put throws, json stays null; and the page sees no payload.
				json = obj.toString() + ";";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Requires mLayoutController to be set; when its layout is null, mJS keeps its previous
		// value.
		SACLayout layout = mLayoutController.getSACLayout();
		if (layout != null) {
			// Argument order must match the seven slots in JS_FORMAT. Height, width, version code
			// and payload are inserted unquoted; the version name, market code and ID go inside
			// quotes.
			mJS = String.format(JS_FORMAT, layout.webview.height, layout.webview.width, mVersionName, mVersionCode, mMarketCode, mUniqueId, json);
		}
    }
    
	//Handler custom URL
	public boolean handleUrl(Context context, WebView view, String url) {
		// Any URL with the command prefix returns true, which stops the WebView from loading it,
		// even when the URL is malformed, unknown or its handler throws.
		if (url.startsWith(CUSTOM_COMMAND_PREFIX)) {
		    try {
		    	Uri commandUri = Uri.parse(url);
		    	List<String> params = commandUri.getPathSegments();
		    	if (params.size() < 2) { //Two elements, [0] is COMMAND_SHELLAPP, and [1] is commandCode
		    		return true;
		    	}
		    	
		    	// A URL whose first segment is anything else is consumed with no action. The
		    	// return value of handleCommand is not used.
		    	if (COMMAND_SHELLAPP.equals(params.get(0))) {
		    		String commandCode = params.get(1);
		    		handleCommand(context, commandCode, commandUri);
		    	}
		        return true;
		    } catch (Exception e) {
		    	// Also catches runtime errors from command handlers, such as NumberFormatException
		    	// from volume or duration parsing, so a bad page argument is only logged.
		    	e.printStackTrace();
		    }
		    return true;
		}
		
		return false;
	}

	/**
	 * Runs one command by name and is synchronized, so commands on the shared instance run one at
	 * a time. It returns false for unknown names and after a handled command, and true only on the
	 * early exits of the layout branch. getQueryParameter has already percent-decoded the values,
	 * and JavaScript turns a missing argument into the text undefined.
	 */
	private synchronized boolean handleCommand(Context context, String commandCode, final Uri commandUri) {
		Command command = null;
		try {
			// valueOf needs the exact, case-sensitive constant name; any other name returns false
			// with no effect.
			command = Command.valueOf(commandCode);
		} catch (IllegalArgumentException e) {
			return false;
		}

		switch (command) {
			case SET_HEADER_LAYOUT:
			case SET_FOOTER_LAYOUT: {
				// Without a controller, the header and footer commands are only logged and
				// ignored.
				if (mLayoutController == null) {
					Log.i(TAG, "No layout controller!!");
					return true;
				}
				
				String name = commandUri.getQueryParameter("name");
				// An empty name or the text undefined hides the bar; any other name goes to
				// showHeader or showFooter.
				if (!TextUtils.isEmpty(name)) {
					try {
						if (command == Command.SET_HEADER_LAYOUT) {
							if (name.equals(JAVASCRIPT_UNDEFINED)) {
								mLayoutController.hideHeader();
							} else {
								mLayoutController.showHeader(name);
							}
						} else {
							if (name.equals(JAVASCRIPT_UNDEFINED)) {
								mLayoutController.hideFooter();
							} else {
								mLayoutController.showFooter(name);
							}
						}
					} catch (Exception e) {
						// A failure in show or hide is logged and ends the command with true.
						e.printStackTrace();
						return true;
					}
				} else {
					if (command == Command.SET_HEADER_LAYOUT) {
						mLayoutController.hideHeader();
					} else {
						mLayoutController.hideFooter();
					}
				}
				break;
			}
			case SHOW_FOOTER_BACKGROUND: {
				// The flag is the inverse of the command: SHOW passes false to
				// setFooterBackgroundHidden.
				mLayoutController.setFooterBackgroundHidden(false);
				break;
			}
			case HIDE_FOOTER_BACKGROUND: {
				mLayoutController.setFooterBackgroundHidden(true);
				break;
			}
			case SHOW_BANK_UI: {
				// Opens the Service bank dialog; its dismissal is only logged.
				Service.showBankUi(new OnDialogComplete() {
					@Override
					public void onDismiss() {
						Log.i(TAG, "showBankUi onDismiss click");
					}
				});
				break;
			}
			case OPEN_DOCUMENT: {
				String pageType = commandUri.getQueryParameter("pageType");
				// pageType is passed on as received and may be null or the text undefined; the
				// page's DocType values are contact, legal and agreement.
				NativeSDKWrapper.getInstance().openDocument(pageType);
				break;
			}
			case SHOW_LOGOUT_DIALOG: {
				// Both logout callbacks are empty, so nothing here reacts to the outcome.
				Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
					@Override
					public void onSuccess() {
					}
	
					@Override
					public void onCancel() {
					}
				});
				break;				
			}
			case OPEN_USER_PROFILE: {
				String userId = commandUri.getQueryParameter("userId");
				// Keeps the text after the last colon, e.g. prefix:12345 becomes 12345. Without a
				// colon, lastIndexOf gives -1, +1 gives 0, and the whole string is kept.
				userId = userId.substring(userId.lastIndexOf(":")+1);
				if (!TextUtils.isEmpty(userId)) {
					Service.openUserProfile(userId, new OnDialogComplete() {
						@Override
						public void onDismiss() {
							Log.i(TAG, "openUserProfile onDismiss click");
						}
					});
				}
				break;
			}

			case OPEN_URL_WITH_BROWSER: {
				// The page encodes the URL with encodeURIComponent, and getQueryParameter decodes
				// it back.
				String url = commandUri.getQueryParameter("url");
				// Rejects empty values and javascript: URLs in any letter case before building the
				// intent.
				if (!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("javascript:")) {
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    intent.addCategory(Intent.CATEGORY_BROWSABLE);
				    // NEW_TASK makes the browser open in its own task.
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    // Uses the stored mContext, not the context argument.
				    mContext.startActivity(intent);
				}
				break;
			}
			
			case SET_SOUND_MUTE:
			{
				String flag = commandUri.getQueryParameter("flag");
				// Only the exact strings 1 and 0 change the mute state; anything else, including
				// true or false, is ignored. The three mute commands below follow the same rule.
				if (flag != null && !TextUtils.isEmpty(flag)) {
					if (flag.equals("1")) {
						mLayoutController.getSACSound().setMute(true);
					} else if (flag.equals("0")) {
						mLayoutController.getSACSound().setMute(false);
					}
				}
				break;
			}
			case SET_SOUND_MUSIC_MUTE:
			{
				String flag = commandUri.getQueryParameter("flag");
				if (flag != null && !TextUtils.isEmpty(flag)) {
					if (flag.equals("1")) {
						mLayoutController.getSACSound().setMusicMute(true);
					} else if (flag.equals("0")) {
						mLayoutController.getSACSound().setMusicMute(false);
					}
				}
				break;
			}
			case SET_SOUND_SE_MUTE:
			{
				String flag = commandUri.getQueryParameter("flag");
				if (flag != null && !TextUtils.isEmpty(flag)) {
					if (flag.equals("1")) {
						mLayoutController.getSACSound().setSEMute(true);
					} else if (flag.equals("0")) {
						mLayoutController.getSACSound().setSEMute(false);
					}
				}
				break;
			}
			case SET_SOUND_VOICE_MUTE:
			{
				String flag = commandUri.getQueryParameter("flag");
				if (flag != null && !TextUtils.isEmpty(flag)) {
					if (flag.equals("1")) {
						mLayoutController.getSACSound().setVoiceMute(true);
					} else if (flag.equals("0")) {
						mLayoutController.getSACSound().setVoiceMute(false);
					}
				}
				break;
			}
			
			case SET_SOUND_MUSIC_VOLUME:
			{
				String volumestring = commandUri.getQueryParameter("volume");
				if (volumestring != null && !TextUtils.isEmpty(volumestring)) {
					// A value that is not a float throws NumberFormatException, which handleUrl
					// catches; the SE and voice volume branches follow the same rule. No range
					// check is done here.
					float volume = Float.parseFloat(volumestring);
					mLayoutController.getSACSound().setMusicVolume(volume);
				}
				break;
			}
			case SET_SOUND_SE_VOLUME:
			{
				String volumestring = commandUri.getQueryParameter("volume");
				if (volumestring != null && !TextUtils.isEmpty(volumestring)) {
					float volume = Float.parseFloat(volumestring);
					mLayoutController.getSACSound().setSEVolume(volume);
				}
				break;
			}
			case SET_SOUND_VOICE_VOLUME:
			{
				String volumestring = commandUri.getQueryParameter("volume");
				if (volumestring != null && !TextUtils.isEmpty(volumestring)) {
					float volume = Float.parseFloat(volumestring);
					mLayoutController.getSACSound().setVoiceVolume(volume);
				}
				break;
			}
			case SOUNDEFFECT_PLAY:
			{
				String soundId = commandUri.getQueryParameter("soundId");
				// The extension is stripped before the null and empty check, so that check applies
				// to the stripped ID.
				soundId = Utils.stripExtensionFromFileName(soundId);
				if (soundId != null && !TextUtils.isEmpty(soundId)) {
					mLayoutController.getSACSound().playSE(soundId);
				}
				break;
			}
			case VOICE_LOAD:
			{
				String voiceId = commandUri.getQueryParameter("voiceId");
				voiceId = Utils.stripExtensionFromFileName(voiceId);
				if (voiceId != null && !TextUtils.isEmpty(voiceId)) {
					mLayoutController.getSACSound().loadVoice(voiceId);
				}
				break;
			}
			case VOICE_PLAY:
			{
				String voiceId = commandUri.getQueryParameter("voiceId");
				voiceId = Utils.stripExtensionFromFileName(voiceId);
				// The page sends !!isIgnoreMuteFlag, so the value is true or false; a missing
				// parameter parses as false.
				boolean isIgnoreMuteFlag = Boolean.parseBoolean(commandUri.getQueryParameter("isIgnoreMuteFlag"));
				if (voiceId != null && !TextUtils.isEmpty(voiceId)) {
					mLayoutController.getSACSound().playVoice(voiceId, isIgnoreMuteFlag);
					// If the activity is in its paused state, the voice is started and then paused
					// at once. The cast requires mContext to be a ShellAppClientActivity.
					if (((ShellAppClientActivity)mContext).getIsStatusPause()) {
						mLayoutController.getSACSound().pauseVoice();
					}
				}
				break;
			}
			case VOICE_STOP:
			{
				// The page's voiceId argument is not part of the stop, pause or resume command
				// URLs, so these three take no parameters.
				mLayoutController.getSACSound().stopVoice();
				break;
			}
			case VOICE_PAUSE:
			
			{
				mLayoutController.getSACSound().pauseVoice();
				break;
			}
			case VOICE_RESUME:
			{
				mLayoutController.getSACSound().resumeVoice();
				break;
			}
			
			case MUSIC_PLAY:
			{
				// A duration of undefined or null becomes 0f, and a non-numeric duration throws
				// NumberFormatException, which handleUrl catches. musicId goes through unchanged.
				// loop is true only for the text true, in any letter case.
				String durationstring = parseJavaScriptString(commandUri.getQueryParameter("duration"));
				mLayoutController.getSACSound().playMusic(commandUri.getQueryParameter("musicId"),
						durationstring != null ? Float.valueOf(durationstring) : 0f,
						Boolean.parseBoolean(commandUri.getQueryParameter("loop")));
				break;
			}
			case MUSIC_STOP:
			{
				String durationstring = parseJavaScriptString(commandUri.getQueryParameter("duration"));
				// Same duration rule as MUSIC_PLAY.
				Float durationFloat = durationstring != null ? Float.valueOf(durationstring) : 0f;
				mLayoutController.getSACSound().stopMusic(durationFloat);
				break;
			}
			case MUSIC_PAUSE:
			{
				// The duration the page sends is not read here or in MUSIC_RESUME.
				mLayoutController.getSACSound().pauseMusic();
				break;
			}
			case MUSIC_RESUME:
			{
				// Music is not resumed while the activity reports the paused state; like
				// VOICE_PLAY, this casts mContext to ShellAppClientActivity.
				if (!((ShellAppClientActivity)mContext).getIsStatusPause()) {
					mLayoutController.getSACSound().resumeMusic();
				}
				break;
			}
			
			case SET_FULL_SCREEN:
			{
				String fullscreenString = commandUri.getQueryParameter("isFullScreen");
				// Only the exact text true enables full screen; the page sends !!isFullScreen, so
				// the value is true or false.
				boolean isFullScreen = ("true".equals(fullscreenString)) ? true : false;
				mLayoutController.setFullScreen(isFullScreen);
				break;
			}
			
			case SHOW_COMMUNITY_UI: {
				Service.showCommunityUI(new OnDialogComplete() {
					@Override
					public void onDismiss() {
						Log.i(TAG, "showCommunityUI onDismiss click");
					}
				});
				break;
			}
			
			case ANALYTICS_ADJUST_SET_ID: {
				String value = commandUri.getQueryParameter("gameId");
				value = parseJavaScriptString(value);
				if (value != null) {
					// Removing first replaces any earlier game_id global callback parameter
					// instead of adding a second one; null or undefined leaves it unchanged.
					Adjust.removeGlobalCallbackParameter("game_id");
					Adjust.addGlobalCallbackParameter("game_id", value);
				}
				break;
			}
			case ANALYTICS_ADJUST_EVENT: {
				String token = commandUri.getQueryParameter("token");
				token = parseJavaScriptString(token);
				if (token != null) {
					// Tracks one Adjust event per call with the page's token; a missing token is
					// skipped.
					AdjustEvent event = new AdjustEvent(token);
					Adjust.trackEvent(event);
				}
				break;
			}
			
			case RESET: {
				Log.d(TAG, "RESET:");
				// Calls the static SACSound.release; the page's flag parameter is not read.
				SACSound.release();
				break;
			}
			
			default:
				break;
		}
		
		return false;
	}
	
	
	/**
	 * Maps a real null and JavaScript's stringified null and undefined to null, so callers treat
	 * all three as absent. An empty string is returned unchanged.
	 */
	private String parseJavaScriptString(String value) {
		if (value != null && !"null".equals(value) && !"undefined".equals(value)) {
			return value;
		}
		return null;
	}
	
    /**
     * The payload reaches the page only the next time initJS runs, through getPresetJS or
     * setLayoutController.
     */
    public void setRemoteNotificationPayload(RemoteNotificationPayload payload) {
    	this.payload = payload;
	}
    
    /**
     * Later scripts then return null from RemoteNotification.getPayload.
     */
    public void deleteRemoteNotificationPayload() {
    	this.payload = null;
	}
    
    public Uri getOpenUri() {
    	return mOpenUri;
    }
    
    /**
     * Only stored for other callers; nothing in this class reads it.
     */
    public void setOpenUri(Uri uri) {
    	mOpenUri = uri;
    }
    
    /**
     * Returns null when uri is null or has no collaboration query. Otherwise it returns a
     * javascript: URL that, once loaded, POSTs the URI's whole query to a fixed server path ending
     * in collaboration/ plus the encoded value.
     */
    public String createJSWithOpenUri(Uri uri) {
    	if (uri == null) {
    		return null;
    	}
    	
    	String collaboration = uri.getQueryParameter(OPEN_URL_QUERY_COLLABORATION_KEY);
    	if (collaboration == null) {
    		return null;
    	}
    	
    	// Encode as one path segment, then escape for a single-quoted JavaScript string literal
    	collaboration = Uri.encode(collaboration);
    	// Backslashes are doubled before quotes are escaped; the other order would double the
    	// backslash just placed in front of each quote. Uri.encode leaves the apostrophe
    	// unencoded, so it still needs escaping.
    	collaboration = collaboration.replace("\\", "\\\\");
    	collaboration = collaboration.replace("'", "\\'");
    	// getQuery returns the decoded query, e.g. collaboration=ev1&x=2, which becomes the form
    	// body after the same escaping.
    	String param = uri.getQuery();
    	if (param != null) {
    		param = param.replace("\\", "\\\\");
    		param = param.replace("'", "\\'");
    	}

    	// Five slots: the server base, the collaboration key, the encoded value, the current time
    	// in milliseconds, then the body.
    	String fstr = "var xhr = new XMLHttpRequest();"
    			+ "xhr.open('POST','%s/%s/%s?_=%d');"
    			+ "xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
    			+ "xhr.send('%s');";
    	
    	// The millisecond timestamp in _= gives each request a different URL.
    	String xhr = String.format(fstr, "https://game-server.example", OPEN_URL_QUERY_COLLABORATION_KEY, collaboration, System.currentTimeMillis(), param);
    	// Wrapping the code in an immediately invoked function keeps xhr out of the page's global
    	// scope.
    	String js = String.format("javascript: (function() { %s })();", xhr);
    	
		return js;
    }
}
