package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's language switch (ralnevan.shellapp.ChangeLanguage.exec) and the saved language.
 * The page sends, through window.prompt,
 * {"command": "set_language", "language": "ja" | "en", "callback_ok": name, "callback_ng": name}.
 * The language is applied and saved through the activity's setLocale; then callback_ok(language)
 * runs, or callback_ng() when the game or the device does not support it.
 */
public class LanguageBridge {
	public static final String LOG_TAG = "LanguageBridge";

	public static final String PREFERENCES_NAME = "language";
	public static final String PREFERENCES_KEY = "language";

	// JSON Tags
	public static final String TAG_COMMAND = "command";
	public static final String TAG_LANGUAGE = "language";
	public static final String TAG_CALLBACK_OK = "callback_ok";
	public static final String TAG_CALLBACK_NG = "callback_ng";
	public static final String TAG_COMMAND_SET = "set_language";

	/**
	 * Returns false when json is not a set_language command with both callbacks, so the next
	 * bridge may take it.
	 */
	public static boolean parseJson(WebView view, String json) {
		String language;
		String callbackOK;
		String callbackNG;
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (!TAG_COMMAND_SET.equals(jsonObj.getString(TAG_COMMAND))) {
				return false;
			}
			callbackOK = jsonObj.getString(TAG_CALLBACK_OK);
			callbackNG = jsonObj.getString(TAG_CALLBACK_NG);
			language = jsonObj.optString(TAG_LANGUAGE, "");
		} catch (JSONException e) {
			Log.i(LOG_TAG, "Not LanguageBridge command : " + json);
			return false;
		}

		Context context = view.getContext();
		if (context instanceof ShellAppClientActivity) {
			ShellAppClientActivity activity = (ShellAppClientActivity) context;
			if (activity.isGameSupportLanguage(language) && activity.setLocale(language)) {
				execJavascript(view, "javascript:" + callbackOK + "(\"" + language + "\");");
				return true;
			}
		}
		Log.e(LOG_TAG, "Err:language not supported: " + language);
		execJavascript(view, "javascript:" + callbackNG + "();");
		return true;
	}

	/**
	 * Keeps the language code for the next start.
	 */
	public static void save(Context context, String language) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		preferences.edit().putString(PREFERENCES_KEY, language).apply();
	}

	/**
	 * The saved language code, or null when none was saved.
	 */
	public static String read(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences.getString(PREFERENCES_KEY, null);
	}

	private static void execJavascript(WebView view, String js) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.evaluateJavascript(js, null);
		} else {
			view.loadUrl(js);
		}
	}
}
