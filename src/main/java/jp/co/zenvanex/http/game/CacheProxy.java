/*
 * Runs one local proxy server that answers requests from a cache on external storage, and
 * maintains that cache on commands from web content. enableGameProxy must come first: it stores
 * the filter pattern, installs the chrome client and, on its first call, creates the cache folders
 * and starts the server. onJsCommand then updates or trims those folders, and only logs an error
 * if no server exists.
 */
package jp.co.zenvanex.http.game;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.ralnevan.android.createjs.CreateJsCache;

import java.io.File;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import jp.co.zenvanex.http.CachedResponse;
import jp.co.zenvanex.http.Dev;
import jp.co.zenvanex.http.HProxy;
import jp.co.zenvanex.http.MyServer;
import jp.co.zenvanex.http.Request;
import jp.co.zenvanex.http.Response;
import jp.obtarel.shellappclient.Log;

public class CacheProxy {
	private CacheProxy() {
	}

	static void onJsCommand(WebView view, String command) {
	    // Commands are handled only on API level 10 or lower and only for a non-empty command;
	    // otherwise the call does nothing.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && view != null && command != null && !command.isEmpty()) {
	        if (sMyServer == null) {
	            Log.e("android_cache_proxy", "proxy start failed");
	        } else {
	            // For example "clearCache,100,7" gives quota 100 and period 7; any other part
	            // count is ignored, and a non-numeric number throws NumberFormatException.
	            String[] arg = command.split(",");
	            if ("clearCache".equals(arg[0])) {
	                if (arg.length == 3) {
	                    int quota = Integer.parseInt(arg[1]);
	                    int period = Integer.parseInt(arg[2]);
	                    clearCache(quota, period);
	                }
	            } else if ("updateCache".equals(arg[0])) {
	                if (arg.length == 3) {
	                    int lastTime = Integer.parseInt(arg[1]);
	                    // The manifest is the third comma-separated part, so a manifest containing
	                    // commas yields more than three parts and the update is skipped.
	                    String manifest = arg[2];
	                    updateCache(lastTime, manifest);
	                }
	            }
	        }
	    }
	}

	private static void setCacheRootDir(File dir) {
		if(dir != null) {
			sCacheRootDir = dir;
			sCacheDir = new File(sCacheRootDir, "cache");
			sBackupDir = new File(sCacheRootDir, "cache0");

			CachedResponse.setCachePathRoot(sCacheDir);
		}
	}

	public static void enableGameProxy(WebView view, String cachePattern) {
	    // A null pattern clears any earlier one; the running server reads this static field on
	    // every request, so later calls change its filtering.
	    mCache = cachePattern != null ? Pattern.compile(cachePattern) : null;
	    view.setWebChromeClient(new CacheProxyWebChromeClient());

	    if(sMyServer == null) {
	        Context vc = view.getContext();
			if(vc != null) {
                File dir = vc.getExternalFilesDir(null);
				if (dir != null) {
					int port = startCacheServer(dir, 0);
					if (port > 0) {
						Dev.pln("startCacheServer returned port " + port);
					} else {
						Dev.errln("startCacheServer returned invalid port " + port);
					}
				}
			}
		}
	}

	private static int startCacheServer(File dir, int port) {
		int result = -1;

		if(dir != null) {
			setCacheRootDir(dir);

			// Both folders are set by setCacheRootDir just above; the server is created only if
			// none exists yet.
			if (sCacheDir != null && sBackupDir != null && sMyServer == null) {
				sMyServer = new MyServer();
				sMyServer.setRequestHandler(new HProxy() {
					@Override
					protected Response getResponse(Request request) {
						try {
							// If the URI cannot be parsed, the original request is kept.
							request = new CacheRequest(request);
						} catch (URISyntaxException e) {
							Dev.printStackTrace(e);
						}
						return new GameCachedResponse(request, mCache);
					}
				});

				result = sMyServer.start(port);
			}
		}

		return result;
	}

	private static void updateCache(int lastTime, String manifest) {
		CreateJsCache.update(sCacheDir, sBackupDir, lastTime, manifest,
				null);
	}

	private static void clearCache(int quota, int period) {
		CreateJsCache.deleteFiles(sCacheDir, quota, period, null);
	}

	public static int getServerPort() {
		// Returns -1 before a server has been created.
		return sMyServer != null ? sMyServer.getPort() : -1;
	}

	private static File sCacheRootDir;

	private static File sCacheDir;

	private static File sBackupDir;

	private static Pattern mCache;

	private static MyServer sMyServer;
}
