/*
 * Serves photo commands sent from page JavaScript as JSON prompt messages and answers by running
 * the JavaScript callbacks named in each message. parseJson carries out the size-limit, file-size,
 * base64 and loadUrl commands at once. The have, get and take commands store the WebView,
 * callbacks, key and mode in static fields. sendResultToWebView, sendErrorToWebView and
 * saveLastPath read those fields later, so they only work after such a command. saveLastPath keeps
 * one path per key in a JSON pool file, and a have command hands that path out once.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPhotoFile {

	public final static String LOG_TAG = "SelectPhotoFile";

	public final static String PHOTOFILEPOOL_FILENAME = "photofilepool";
    public final static String PHOTOFILEINFO_FILENAME = "photofileinfo";
	public final static String PHOTO_DIRNAME = "photo";		// folder of the picked and taken photos (Context.getDir)

	public final static int ERR_CANCEL = 0;
	public final static int ERR_UNKNOWN = 1;
	public final static int ERR_TOOLARGE = 2;

	// JSON Tags
	public final static String TAG_COMMAND = "command";
	public final static String TAG_KEY = "key";

	public final static String TAG_CALLBACK_OK = "callback_ok";
	public final static String TAG_CALLBACK_NG = "callback_ng";

	/**
	 * Photo commands are a verb, "_" and a mode; e.g. "take_picture_file" is verb 2 with mode 0.
	 */
	public final static String TAG_VERBs[] = { "have", "get", "take" };
	public final static String TAG_MODEs[] = { "picture_file", "picture_path" };
	public final static String TAG_EXTRACMDs[] = { "set_maxfilesize", "get_maxfilesize", "get_filesize", "encode_base64", "force_selectphoto_loadurl" };

	public final static String DEFAULT_KEY = "default";
	/**
	 * 12582912 bytes is 12 × 1024 × 1024, i.e. 12 MiB; this value is used whenever no positive
	 * limit is stored.
	 */
	public final static int DEFAULT_MAX_FILE_SIZE = 12582912;
	public final static String TAG_B = "_";
	public final static String TAG_INFO_PATH = "path";
	public final static String TAG_INFO_SIZE = "size";

	private static boolean _bForceLoadUrl = false;			// run JavaScript through loadUrl instead of evaluateJavascript

	private static WebView _wview = null;					// webView;
	private static String _strOKcmd = "";
	private static String _strNGcmd = "";
	private static String _strKey = "";
	/**
	 * -1 means no pending command; the send methods refuse to run until a command sets 0 or 1.
	 */
	private static int _iMode = -1;							// 0 - Generate byte^code, 1 - Generate file_path
	private static int MAX_FILE_SIZE = DEFAULT_MAX_FILE_SIZE;

	private static void clearStatics()
	{
		_strOKcmd = "";
		_strNGcmd = "";
		_wview = null;
		_strKey = "";
		_iMode = -1;
	}

	//  Parse json to get ID / Key.
	public static boolean parseJson(WebView view, String strJsonString)
	{
		JSONObject json;
		String strCommand = "";

		try
		{
			// Non-JSON text or a missing command returns false, so the prompt handler can try its
			// next bridge.
			json = new JSONObject(strJsonString);
			strCommand = json.getString(TAG_COMMAND);
		} catch (JSONException e) {
			Log.i(LOG_TAG, "Not SelectPhotoFile command : " + strJsonString);
			e.printStackTrace();
			return false;
		}

		String callbackOK;
		String callbackNG;

		try
		{
			// Every command needs both callback names; without them, pending state is cleared and
			// the message is refused.
			callbackNG = json.getString(TAG_CALLBACK_NG);
			callbackOK = json.getString(TAG_CALLBACK_OK);
		}
		catch (JSONException e)
		{
			clearStatics();
			Log.e(LOG_TAG, "Err:callback not set");
			e.printStackTrace();
			return false;
		}

		// ExtraCMD
		if (strCommand.equals(TAG_EXTRACMDs[0]))
		{
			// Set max file size
			int size = DEFAULT_MAX_FILE_SIZE;
			// A missing, non-numeric or non-positive size stores the default; e.g. "size":"0"
			// stores 12582912.
			try
			{
				int _size = Integer.parseInt(json.getString(TAG_INFO_SIZE));
				if (_size > 0)
					size = _size;
			}
			catch (JSONException | NumberFormatException e)
			{
				// NOP, set default
			}
			// Read-modify-write keeps the other keys of the setting file; the cached limit changes
			// only after the write succeeds.
			JSONObject jsonSetting = Utils.readJson(view.getContext(), PHOTOFILEINFO_FILENAME);
			try
			{
				jsonSetting.put(TAG_INFO_SIZE, size);
			}
			catch (JSONException e)
			{
				execJavascript(view,"javascript:" + callbackNG + "();");
				return true;
			}
			if (!Utils.writeJson(view.getContext(), PHOTOFILEINFO_FILENAME, jsonSetting))
			{
				execJavascript(view,"javascript:" + callbackNG + "();");
				return true;
			}
			execJavascript(view,"javascript:" + callbackOK + "();");
			MAX_FILE_SIZE = size;
			return true;
		}

		else if (strCommand.equals(TAG_EXTRACMDs[1]))
		{
			// Get max file size
			int size = getMaxFileSetting(view.getContext());
			execJavascript(view,"javascript:" + callbackOK + "(\"" + Integer.toString(size) + "\");");
			MAX_FILE_SIZE = size;
			return true;
		}

		else if (strCommand.equals(TAG_EXTRACMDs[2]))
		{
			// Get file size
			return returnFilesizeToWebView(view, json, callbackOK, callbackNG);
		}

		else if (strCommand.equals(TAG_EXTRACMDs[3]))
		{
			// Send BASE64 string to WebView from file path
			String path;
			try
			{
				path = json.getString(TAG_INFO_PATH);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Err:path not set");
				e.printStackTrace();
				execJavascript(view,"javascript:" + callbackNG + "();");
				return true;
			}
			// Only a file lying directly in the app's private photo folder is encoded; any other
			// path gets the NG callback.
			if (!isPhotoFile(view.getContext(), path))
			{
				Log.e(LOG_TAG, "Err:path not in photo folder");
				execJavascript(view,"javascript:" + callbackNG + "();");
				return true;
			}
			// The four-argument send reads the WebView from _wview, so it is set here, and it
			// stays set afterwards.
			_wview = view;
			// A missing, empty or unreadable file makes the send return false without calling
			// back; only a too-large file reaches the NG callback.
			if (!sendResultToWebView(view.getContext(), path, callbackOK, callbackNG))
			{
				Log.e(LOG_TAG, "Alert: return BASE64");
			}
			return true;
		}

		else if( strCommand.equals(TAG_EXTRACMDs[4]) )
		{
			// loadUrlの利用/不可切り替え
			String keyval;

			try
			{
				keyval = json.getString(TAG_KEY);
			}
			catch( JSONException e)
			{
				keyval = DEFAULT_KEY;
			}

			String strJS;
			// Any key other than "on", including a missing one, turns forcing off and answers "0".
			if( keyval.equals( "on" ) )
			{
				_bForceLoadUrl = true;
				strJS = "javascript:" + callbackOK + "(\"1\");";
			}
			else
			{
				_bForceLoadUrl = false;
				strJS = "javascript:" + callbackOK + "(\"0\");";
			}

			execJavascript(view,strJS);
			return true;
		}

		_wview = null;
		_strOKcmd = "";
		_strNGcmd = "";
		_strKey = "";
		_iMode = -1;

		// Verbs are tried by prefix, then modes by exact match; e.g. "get_picture_path" stops at v
		// 1, m 1.
		for (int v = 0; v < TAG_VERBs.length; v++)
		{
			String strCommandLHS = TAG_VERBs[v] + TAG_B;
			if (strCommand.startsWith(strCommandLHS))
			{
				for (int m = 0; m < TAG_MODEs.length; m++)
				{
					String strCommandRHS = TAG_MODEs[m];
					if (strCommand.equals(strCommandLHS + strCommandRHS))
					{
						// 識別パラメータ
						_wview = view;
						try
						{
							_strKey = json.getString(TAG_KEY);
						}
						catch (JSONException e)
						{
							_strKey = DEFAULT_KEY;
						}
						_iMode = m;

						if (v == 0)
						{
							// コマンドスタック
							_strOKcmd = callbackOK;
							_strNGcmd = callbackNG;
							// 有無をチェック
							JSONObject jsonPhotoFilePool = Utils.readJson(view.getContext(), PHOTOFILEPOOL_FILENAME);
							String strJS = "javascript:" + _strOKcmd + "(\"\",\"\",\"" + _strKey + "\");";
							if (jsonPhotoFilePool.has(_strKey))
							{
								String path;
								try
								{
									path = jsonPhotoFilePool.getString(_strKey);
								}
								catch (JSONException e)
								{
									Log.e(LOG_TAG, "Err:json getString Key");
									execJavascript(view,strJS);
									return true;
								}
								// The entry is removed before sending, so each saved path is
								// delivered once; the write result is not checked.
								jsonPhotoFilePool.remove(_strKey);
								Utils.writeJson(view.getContext(), PHOTOFILEPOOL_FILENAME, jsonPhotoFilePool);

								// Uses the statics just set: mode 0 answers ok(base64, path, key),
								// and mode 1 answers ok(path, key).
								sendResultToWebView(view.getContext(), path);
							}
							else
							{
								execJavascript(view,strJS);
							}
							return true;
						}
						else if (v == 1)
						{
							// Get and take only store the callbacks and start an activity intent;
							// the reply must come through a later send call that uses this stored
							// state.
							_strOKcmd = callbackOK;
							_strNGcmd = callbackNG;
							((ShellAppClientActivity)view.getContext()).startSelectPhotoIntent();
							return true;
						}
						else if (v == 2)
						{
							_strOKcmd = callbackOK;
							_strNGcmd = callbackNG;
							((ShellAppClientActivity)view.getContext()).startTakePhotoIntent();
							return true;
						}
					}
				}
				// Once a verb prefix matches, other verbs are not tried, and a wrong mode falls
				// through to false.
				break;
			}
		}
		_wview = null;
		return false;
	}

	/**
	 * Replies to the pending command: mode 0 checks the size against the stored limit, reads the
	 * whole file and sends it as base64, while mode 1 sends only the path. Missing state or a
	 * missing file returns false without any callback.
	 */
	public static boolean sendResultToWebView(Context context, String path)
	{
		if (_wview == null)
		{
			Log.e(LOG_TAG, "Err:WebView");
			return false;
		}
		if (path.isEmpty())
		{
			Log.e(LOG_TAG, "Err:path is empty");
			return false;
		}
		if (_strOKcmd.isEmpty() || _strKey.isEmpty() || !(_iMode >= 0 && TAG_MODEs.length > _iMode))
		{
			Log.e(LOG_TAG, "Err:settings");
			return false;
		}

		String strJS;
		if (_iMode == 0)
		{
			// Return Bit^Code
			int size = getFileSize(path);

			if (size <= 0)
			{
				return false;
			}

			// A too-large file goes to the NG callback with ERR_TOOLARGE and still counts as
			// handled.
			if (getMaxFileSetting(context) < size)
			{
				sendErrorToWebView(ERR_TOOLARGE);
				return true;
			}

			byte[] buffer;
			try
			{
				File file = new File(path);
				try (FileInputStream fin = new FileInputStream (file))
				{
					buffer = new byte[size];
					fin.read(buffer);
				}
			}
			catch (FileNotFoundException e)
			{
				Log.e(LOG_TAG, "Err:file not found");
				e.printStackTrace();
				return false;
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Err:can not read file");
				e.printStackTrace();
				return false;
			}
			// NO_WRAP keeps the base64 on one line so it fits in a JavaScript string literal; a 12
			// MiB file becomes 16777216 characters.
			String str = Base64.encodeToString(buffer, Base64.NO_WRAP);
			strJS = "javascript:" + _strOKcmd + "(" + "\"" + str + "\",\"" + path + "\",\"" + _strKey + "\");";
		} else
		{
			// Return file path
			strJS = "javascript:" + _strOKcmd + "(" + "\"" + path + "\",\"" + _strKey + "\");";
		}
		execJavascript(_wview,strJS);
		return true;
	}

	/**
	 * Runs a one-off mode 0 reply with the given callbacks and key "key". It saves and restores
	 * the callbacks, key and mode so that a pending get or take survives; _wview is not restored.
	 */
	public static boolean sendResultToWebView(Context context, String path, String callbackOK, String callbackNG)
	{
		String bkOK = _strOKcmd;
		String bkNG = _strNGcmd;
		String bkKey = _strKey;
		int bkiMode = _iMode;

		// コマンドスタック
		_strOKcmd = callbackOK;
		_strNGcmd = callbackNG;
		_strKey = "key";
		_iMode = 0;

		boolean ret = sendResultToWebView(context, path);

		_strOKcmd = bkOK;
		_strNGcmd = bkNG;
		_strKey = bkKey;
		_iMode = bkiMode;
		return ret;
	}

	/**
	 * Calls NG with the code and the key, e.g. ng(2,"default") for a too-large file; it needs the
	 * full pending state and returns false even after sending.
	 */
	public static boolean sendErrorToWebView(int errno)
	{
		if (_strOKcmd.isEmpty() || _strNGcmd.isEmpty() || _strKey.isEmpty() || !(_iMode >= 0 && TAG_MODEs.length > _iMode))
		{
			Log.e(LOG_TAG, "Err:settings");
			return false;
		}
		String strJS = "javascript:" + _strNGcmd + "(" + Integer.toString(errno) + ",\"" + _strKey + "\");";
		execJavascript(_wview,strJS);
		return false;
	}

	/**
	 * Stores the path under the pending key in the pool file, so a later have command with that
	 * key can deliver it; it fails when no key is pending.
	 */
	public static boolean saveLastPath(Context context, String path)
	{
		if (path.isEmpty() || _strKey.isEmpty())
		{
			Log.e(LOG_TAG,
					"Err:_strKey is empty @ saveLastPath"
					);
			return false;
		}

		JSONObject jsonPhotoFilePool = Utils.readJson(context, PHOTOFILEPOOL_FILENAME);

		try
		{
			jsonPhotoFilePool.put(_strKey, path);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG,
					"Err:can not add path to json @ saveLastPath"
					);
			e.printStackTrace();
			return false;
		}

		return Utils.writeJson(context, PHOTOFILEPOOL_FILENAME, jsonPhotoFilePool);
	}

	/**
	 * evaluateJavascript exists from KitKat on; older platforms, or forced mode, run the code as a
	 * javascript: URL through loadUrl.
	 */
	private static void execJavascript(final WebView view, final String js)
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && _bForceLoadUrl == false )
		{
			view.evaluateJavascript(js, null );
		}
		else
		{
			view.loadUrl(js);
		}
	}

	/**
	 * Takes available() on a fresh stream as the size: 0 for an empty file, -1 for a null or empty
	 * path, -2 for a missing file and -3 for other read errors.
	 */
	public static int getFileSize(final String filepath)
	{
		if (filepath == null || filepath.length() <= 0)
		{
			Log.e(LOG_TAG, "getFileSize : incorrect arg");
			return -1;
		}

		try
		{
			File file = new File(filepath);
			try (FileInputStream fin = new FileInputStream (file))
			{
				return fin.available();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(LOG_TAG, "getFileSize : file not exist (" + filepath + ")");
			return -2;
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "getFileSize : IOException (" + filepath + ")");
			e.printStackTrace();
			return -3;
		}
	}

	/**
	 * Answers get_filesize with ok("<size>"), or with ng() and no arguments; a false result, even
	 * after ng() ran, makes parseJson report the message as not handled.
	 */
	public static boolean returnFilesizeToWebView(WebView view, JSONObject jsonPhotoFile, String callbackOK, String callbackNG)
	{
		String strJS;

		String path;
		try
		{
			path = jsonPhotoFile.getString(TAG_INFO_PATH);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Err:PATH not set");
			strJS = "javascript:" + callbackNG + "();";
			execJavascript(view, strJS);
			return false;
		}

		int iSize = getFileSize(path);

		if (iSize <= 0)
		{
			strJS = "javascript:" + callbackNG + "();";
			execJavascript(view, strJS);
			return false;
		}

		strJS = "javascript:" + callbackOK + "(" + "\"" + Integer.toString(iSize) + "\");";
		execJavascript(view, strJS);

		return true;
	}

	// Only the photos the app keeps in its photo folder are handed to the page
	private static boolean isPhotoFile(Context context, String path)
	{
		try
		{
			// Canonical paths resolve ".." and links, so "photo/../x" fails; only files directly
			// in the folder pass, not files in its subfolders.
			File dir = context.getDir(PHOTO_DIRNAME, Context.MODE_PRIVATE).getCanonicalFile();
			return dir.equals(new File(path).getCanonicalFile().getParentFile());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads the stored limit and falls back to 12 MiB when none is stored or the stored value is
	 * not positive.
	 */
	private static int getMaxFileSetting(Context context)
	{
		JSONObject jsonSetting = Utils.readJson(context, PHOTOFILEINFO_FILENAME);
		int size = DEFAULT_MAX_FILE_SIZE;

		try
		{
			int _size = Integer.parseInt(jsonSetting.getString(TAG_INFO_SIZE));

			if (_size > 0)
				size = _size;
		} catch (JSONException e){}
		return size;
	}
}
