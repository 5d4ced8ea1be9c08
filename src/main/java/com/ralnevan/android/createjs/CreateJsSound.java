/*
 * Bridges a WebView page to a native sound player. initialize creates the player and stores the
 * view. loadSound loads a file on a background task, then calls window.cjsDispatch in the page
 * with the sound id and the duration. playSound picks either a play with a length or a one-shot
 * play. Each load task captures the view stored at the time of its call, so initialize must run
 * before loadSound; destroy clears the view and tears down the player.
 */
package com.ralnevan.android.createjs;

import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.File;

public final class CreateJsSound
{
	private static WebView mWebView;

	/*
	 * Loads a sound file in the background and notifies the page once it is ready.
	 */
	private static final class LoadTask extends AsyncTask<Void, Void, Void>
	{
		private WebView	mView;
		private int		mSoundId;
		private File	mFile;
		private int		mDuration;

	    public LoadTask(WebView view, int id, File file)
	    {
	    	mView = view;
	    	mSoundId = id;
	    	mFile = file;
	    	mDuration = 0;
	    }
	    protected final Void doInBackground(Void... params)
	    {
	    	final int MAX_COUNT = 10;
	    	final long INTERVAL = 100L;
	    	boolean isInterrupted = false;
	    	// The loop below sleeps at most 10 times (count 9 down to 0), about one second in
	    	// total. The load is attempted whether or not the file appeared.
	    	int count = MAX_COUNT;

	    	// Wait a little for the file to appear.
	    	while (!mFile.exists() && !isInterrupted && --count >= 0)
	    	{
	    		try
				{
					Thread.sleep(INTERVAL);
				}
	    		catch (InterruptedException e)
				{
					isInterrupted = true;
				}
	    	}

	    	if (0 == load(mSoundId, mFile.getAbsolutePath()))
	    	{
	    		// The duration stays 0 when load returns nonzero, so the page is still notified,
	    		// with duration 0.
	    		mDuration = CreateJsSound.wait(mSoundId, 0);
	    	}
	        return null;
	    }
	    protected final void onPostExecute(Void result)
	    {
	    	// Runs on the UI thread after doInBackground; the page does nothing if
	    	// window.cjsDispatch is undefined.
	    	mView.loadUrl("javascript:" +
							"if (window.cjsDispatch) {" +
								"window.cjsDispatch(" +
									mSoundId + "," + // sound id
									"0," +
									mDuration +
								");" +
							"}");
		}
	}

	public static final void initialize(WebView view)
	{
		createPlayer();

		mWebView = view;
	}

	public static final void destroy()
	{
		mWebView = null;

		destroyPlayer();
	}

	public static final void loadSound(int id, File file)
	{
		new LoadTask(mWebView, id, file).execute();
	}

	public static final void playSound(int id, int length, int delay)
	{
		// A length of 0 selects the one-shot call; any other value, negative included, goes to
		// play.
		if (0 != length)
		{
			play(id, length, delay);
		}
		else
		{
			// One-shot
			playOnce(id, delay);
		}
	}

	public static final void reset(int id)
	{
		resetPlayer(id);
	}

	public static native void createPlayer();
	public static native void destroyPlayer();
	public static native int load(int id, String file_name);
	public static native int wait(int id, int length);
	public static native int play(int id, int length, int delay);
	public static native int playOnce(int id, int delay);
	public static native int stop(int id);
	public static native int setVolume(int id, int volume);
	public static native int unload(int id);
	public static native void resetPlayer(int id);
}
