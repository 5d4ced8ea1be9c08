package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's native sound: background music, sound effects and voices, driven by the page's
 * shellapp:// sound commands and by the activity's lifecycle. getInstance always gives the one
 * instance: the layout (SACInflater) and the web view's voice completion listener hold it from the
 * start, so release() frees its players and puts it back to its start rather than dropping it.
 *
 * Sounds are named by id. An id is looked up as a file, as given or with one of the extensions
 * .m4a, .ogg, .mp3 or .wav, first in the download directory (the app's files dir, where
 * downloaded archives are extracted), then in the download cache directory; failing that, as a
 * raw resource of the app with the id's file name. Music ids are first mapped to a file by the
 * {@code <music id="…" file="…"/>} entries of shellapp.xml; an id without an entry is used as the
 * file name itself.
 *
 * Volumes run from 0 to 1. A mute flag (all sound, or one kind) silences playing music and voice
 * without stopping them, and keeps new sound effects and voices from starting. Fade durations are
 * in seconds.
 */
public class SACSound {
	private static final String TAG = "SACSound";

	// <music> attributes
	private static final String MUSIC_ID = "id";
	private static final String MUSIC_FILE = "file";

	private static final String[] SOUND_EXTENSIONS = { "", ".m4a", ".ogg", ".mp3", ".wav" };
	private static final String RESOURCE_SCHEME = "android.resource://";
	private static final long FADE_INTERVAL_MSEC = 50;

	private static SACSound sInstance = null;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mMute = false;
	private boolean mMusicMute = false;
	private boolean mSEMute = false;
	private boolean mVoiceMute = false;
	private float mMusicVolume = 1.0f;
	private float mSEVolume = 1.0f;
	private float mVoiceVolume = 1.0f;

	/** Music id to file name, from shellapp.xml. */
	private final HashMap<String, String> mMusicFiles = new HashMap<String, String>();
	private MediaPlayer mMusicPlayer = null;
	private String mMusicId = null;
	private boolean mMusicPrepared = false;
	/** Paused by the page (MUSIC_PAUSE) until it resumes it. */
	private boolean mMusicPausedByPage = false;
	/** Paused by the activity's onPause until focus returns (deepResumeMusic). */
	private boolean mMusicPausedBySystem = false;
	/** Fade level multiplied into the music volume, 0 to 1. */
	private float mFadeLevel = 1.0f;
	private Runnable mFadeRunnable = null;

	private final MediaPlayerWrapper mVoicePlayer = new MediaPlayerWrapper();
	/** Voice id to sound path, filled by loadVoice. */
	private final HashMap<String, String> mVoicePaths = new HashMap<String, String>();
	private boolean mVoiceIgnoresMute = false;

	private final ArrayList<MediaPlayer> mSEPlayers = new ArrayList<MediaPlayer>();

	private SACSound(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized SACSound getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SACSound(context);
		}
		return sInstance;
	}

	/**
	 * Stops and frees every player and forgets loaded voices, mute flags and volumes; the music
	 * entries of shellapp.xml stay.
	 */
	public static synchronized void release() {
		if (sInstance != null) {
			sInstance.releasePlayers();
		}
	}

	/**
	 * Adds one {@code <music id="…" file="…"/>} entry. Entries without id are ignored; without
	 * file, the id is the file name.
	 */
	public synchronized void addMusic(Map<String, String> attrs) {
		String id = attrs.get(MUSIC_ID);
		if (TextUtils.isEmpty(id)) {
			Log.e(TAG, "music without id");
			return;
		}
		String file = attrs.get(MUSIC_FILE);
		mMusicFiles.put(id, TextUtils.isEmpty(file) ? id : file);
	}

	// ---- mute flags and volumes

	public synchronized void setMute(boolean mute) {
		mMute = mute;
		applyMusicVolume();
		applyVoiceVolume();
	}

	public synchronized void setMusicMute(boolean mute) {
		mMusicMute = mute;
		applyMusicVolume();
	}

	public synchronized void setSEMute(boolean mute) {
		mSEMute = mute;
	}

	public synchronized void setVoiceMute(boolean mute) {
		mVoiceMute = mute;
		applyVoiceVolume();
	}

	public synchronized void setMusicVolume(float volume) {
		mMusicVolume = clampVolume(volume);
		applyMusicVolume();
	}

	public synchronized void setSEVolume(float volume) {
		mSEVolume = clampVolume(volume);
	}

	public synchronized void setVoiceVolume(float volume) {
		mVoiceVolume = clampVolume(volume);
		applyVoiceVolume();
	}

	// ---- sound effects

	/**
	 * Plays a sound effect once, alongside any others. Nothing plays while all sound or sound
	 * effects are muted, or when the id names no sound.
	 */
	public synchronized void playSE(String soundId) {
		if (mMute || mSEMute) {
			return;
		}
		String path = findSound(soundId);
		if (path == null) {
			Log.e(TAG, "sound effect not found: " + soundId);
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			setDataSource(player, path);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "sound effect can not play: " + path + ": " + e);
			player.release();
			return;
		}
		player.setVolume(mSEVolume, mSEVolume);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		MediaPlayer.OnCompletionListener done = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				releaseSE(mp);
			}
		};
		player.setOnCompletionListener(done);
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "sound effect error " + what + "/" + extra);
				releaseSE(mp);
				return true;
			}
		});
		mSEPlayers.add(player);
		player.prepareAsync();
	}

	private synchronized void releaseSE(MediaPlayer player) {
		if (mSEPlayers.remove(player)) {
			player.release();
		}
	}

	// ---- voice

	/**
	 * The voice player; the web view listens on it for the end of each voice.
	 */
	public MediaPlayerWrapper getVoiceMediaPlayerWrapper() {
		return mVoicePlayer;
	}

	/**
	 * Looks the voice up ahead of playVoice, which then uses what was found.
	 */
	public synchronized void loadVoice(String voiceId) {
		String path = findSound(voiceId);
		if (path == null) {
			Log.e(TAG, "voice not found: " + voiceId);
			return;
		}
		mVoicePaths.put(voiceId, path);
	}

	/**
	 * Starts the voice on the next of the voice player's channels. While all sound or voice is
	 * muted nothing starts, unless isIgnoreMuteFlag is set, which plays it at the voice volume.
	 */
	public synchronized void playVoice(String voiceId, boolean isIgnoreMuteFlag) {
		if (!isIgnoreMuteFlag && (mMute || mVoiceMute)) {
			return;
		}
		String path = mVoicePaths.get(voiceId);
		if (path == null) {
			path = findSound(voiceId);
		}
		if (path == null) {
			Log.e(TAG, "voice not found: " + voiceId);
			return;
		}
		mVoiceIgnoresMute = isIgnoreMuteFlag;
		mVoicePlayer.start(mContext, path);
		applyVoiceVolume();
	}

	public synchronized void stopVoice() {
		mVoicePlayer.stop();
	}

	public synchronized void pauseVoice() {
		mVoicePlayer.pause();
	}

	public synchronized void resumeVoice() {
		mVoicePlayer.resume();
	}

	// ---- music

	/**
	 * Starts the music, fading in over duration seconds, looping when loop is set. The music
	 * already playing is stopped at once, except that asking again for the music that is playing
	 * changes nothing. While the activity is paused the music waits for deepResumeMusic.
	 */
	public synchronized void playMusic(String musicId, float duration, boolean loop) {
		if (TextUtils.isEmpty(musicId)) {
			return;
		}
		if (musicId.equals(mMusicId) && mMusicPlayer != null) {
			return;
		}
		stopMusic(0f);

		String file = mMusicFiles.containsKey(musicId) ? mMusicFiles.get(musicId) : musicId;
		String path = findSound(file);
		if (path == null) {
			Log.e(TAG, "music not found: " + musicId);
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			setDataSource(player, path);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "music can not play: " + path + ": " + e);
			player.release();
			return;
		}
		player.setLooping(loop);
		mMusicPlayer = player;
		mMusicId = musicId;
		mMusicPrepared = false;
		mMusicPausedByPage = false;
		mFadeLevel = (duration > 0) ? 0.0f : 1.0f;
		applyMusicVolume();

		final float fadeDuration = duration;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onMusicPrepared(mp, fadeDuration);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onMusicEnded(mp);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "music error " + what + "/" + extra);
				onMusicEnded(mp);
				return true;
			}
		});
		player.prepareAsync();
	}

	private synchronized void onMusicPrepared(MediaPlayer player, float duration) {
		if (player != mMusicPlayer) {
			return;
		}
		mMusicPrepared = true;
		if (!mMusicPausedByPage && !mMusicPausedBySystem) {
			player.start();
		}
		fadeMusic(1.0f, duration, false);
	}

	private synchronized void onMusicEnded(MediaPlayer player) {
		if (player == mMusicPlayer) {
			releaseMusic();
		}
	}

	/**
	 * Stops the music, fading out over duration seconds first when it is playing; 0 stops at
	 * once.
	 */
	public synchronized void stopMusic(float duration) {
		mMusicPausedByPage = false;
		if (mMusicPlayer == null) {
			return;
		}
		mMusicId = null;
		if (duration > 0 && mMusicPrepared && mMusicPlayer.isPlaying()) {
			fadeMusic(0.0f, duration, true);
		} else {
			releaseMusic();
		}
	}

	/**
	 * Pauses the music until resumeMusic.
	 */
	public synchronized void pauseMusic() {
		mMusicPausedByPage = true;
		if (mMusicPlayer != null && mMusicPrepared && mMusicPlayer.isPlaying()) {
			mMusicPlayer.pause();
		}
	}

	/**
	 * Resumes music paused by pauseMusic, unless the activity has it paused too.
	 */
	public synchronized void resumeMusic() {
		if (!mMusicPausedByPage) {
			return;
		}
		mMusicPausedByPage = false;
		startMusicIfAllowed();
	}

	/**
	 * Called when the activity has focus again after onPause: resumes the music onPause paused,
	 * unless the page has it paused.
	 */
	public synchronized void deepResumeMusic() {
		if (!mMusicPausedBySystem) {
			return;
		}
		mMusicPausedBySystem = false;
		startMusicIfAllowed();
	}

	/**
	 * The activity is leaving the screen: pauses the music and the voices.
	 */
	public synchronized void onPause() {
		mMusicPausedBySystem = true;
		if (mMusicPlayer != null && mMusicPrepared && mMusicPlayer.isPlaying()) {
			mMusicPlayer.pause();
		}
		mVoicePlayer.pause();
	}

	private void startMusicIfAllowed() {
		if (mMusicPlayer != null && mMusicPrepared && !mMusicPausedByPage && !mMusicPausedBySystem
				&& !mMusicPlayer.isPlaying()) {
			mMusicPlayer.start();
		}
	}

	/**
	 * Moves the fade level to target over duration seconds in steps on the main thread, then
	 * frees the music when stopAtEnd is set. A later fade or stop replaces it.
	 */
	private void fadeMusic(final float target, float duration, final boolean stopAtEnd) {
		cancelFade();
		if (duration <= 0) {
			mFadeLevel = target;
			applyMusicVolume();
			if (stopAtEnd) {
				releaseMusic();
			}
			return;
		}
		final MediaPlayer player = mMusicPlayer;
		final float from = mFadeLevel;
		final long start = SystemClock.uptimeMillis();
		final long total = (long) (duration * 1000);
		mFadeRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (SACSound.this) {
					if (player != mMusicPlayer || mFadeRunnable != this) {
						return;
					}
					long elapsed = SystemClock.uptimeMillis() - start;
					if (elapsed >= total) {
						mFadeRunnable = null;
						mFadeLevel = target;
						applyMusicVolume();
						if (stopAtEnd) {
							releaseMusic();
						}
						return;
					}
					mFadeLevel = from + (target - from) * elapsed / total;
					applyMusicVolume();
					mHandler.postDelayed(this, FADE_INTERVAL_MSEC);
				}
			}
		};
		mHandler.post(mFadeRunnable);
	}

	private void cancelFade() {
		if (mFadeRunnable != null) {
			mHandler.removeCallbacks(mFadeRunnable);
			mFadeRunnable = null;
		}
	}

	private void releaseMusic() {
		cancelFade();
		if (mMusicPlayer != null) {
			mMusicPlayer.setOnPreparedListener(null);
			mMusicPlayer.setOnCompletionListener(null);
			mMusicPlayer.setOnErrorListener(null);
			mMusicPlayer.release();
		}
		mMusicPlayer = null;
		mMusicId = null;
		mMusicPrepared = false;
		mFadeLevel = 1.0f;
	}

	private synchronized void releasePlayers() {
		releaseMusic();
		mMusicPausedByPage = false;
		mVoicePlayer.release();
		for (MediaPlayer player : mSEPlayers) {
			player.release();
		}
		mSEPlayers.clear();
		mVoicePaths.clear();
		mMute = mMusicMute = mSEMute = mVoiceMute = mVoiceIgnoresMute = false;
		mMusicVolume = mSEVolume = mVoiceVolume = 1.0f;
	}

	private void applyMusicVolume() {
		if (mMusicPlayer != null) {
			float volume = (mMute || mMusicMute) ? 0.0f : mMusicVolume * mFadeLevel;
			mMusicPlayer.setVolume(volume, volume);
		}
	}

	private void applyVoiceVolume() {
		float volume = (!mVoiceIgnoresMute && (mMute || mVoiceMute)) ? 0.0f : mVoiceVolume;
		mVoicePlayer.setVolume(volume, volume);
	}

	private static float clampVolume(float volume) {
		return Math.max(0.0f, Math.min(1.0f, volume));
	}

	// ---- sound files

	/**
	 * The file path, or android.resource URI for a raw resource, of the sound named name; null
	 * when there is none.
	 */
	private String findSound(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		File[] directories = {
			DownloadUtil.getDownloadDirectory(mContext),
			DownloadUtil.getCacheDirectory(mContext)
		};
		for (File directory : directories) {
			for (String extension : SOUND_EXTENSIONS) {
				File file = new File(directory, name + extension);
				if (file.isFile()) {
					return file.getPath();
				}
			}
		}
		String resourceName = Utils.stripExtensionFromFileName(Utils.getFilenameFromPath(name));
		int id = mContext.getResources().getIdentifier(resourceName, "raw", mContext.getPackageName());
		if (id != 0) {
			return RESOURCE_SCHEME + mContext.getPackageName() + "/" + id;
		}
		return null;
	}

	private void setDataSource(MediaPlayer player, String path) throws IOException {
		if (path.startsWith(RESOURCE_SCHEME)) {
			player.setDataSource(mContext, Uri.parse(path));
		} else {
			player.setDataSource(path);
		}
	}
}
