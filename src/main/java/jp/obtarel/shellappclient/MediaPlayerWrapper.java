/*
 * Plays voice clips through a ring of up to three Android MediaPlayer slots, so a new clip can
 * start while the previous two keep playing. Slot i is described by the same index in three
 * parallel arrays: the player, its tracked state and the path it plays. start moves the ring index
 * forward and prepares that slot asynchronously. The prepared callback starts playback only if the
 * slot is still PREPARED, which lets a pause that arrives during preparation take effect. pause,
 * resume, stop and release walk every slot, and a finished clip notifies the listener and then
 * tears down its slot.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerWrapper {
	private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

	// 保持するMediaPlayerの数
	public static final int MAX_NUM_PLAYERS = 3;

	// MediaPlayerの状態
	private enum MediaPlayerState {
		/**
		 * IDLE slots are skipped by setVolume, pause and resume, and a torn-down slot always
		 * returns here.
		 */
		IDLE,
		PREPARED,	// 初期化完了・再生開始可能
		STARTED,	// 再生中
		PAUSED,
		PREPARING_PAUSED	// 初期化中に一時停止 (初期化完了でPAUSED、再開でPREPARED)
	}

	// 再生の完了を通知するコールバック
	public interface OnVoiceCompletionListener {
		void onCompletion(String path);
	}

	// 再生の完了を通知するコールバック
	private OnVoiceCompletionListener listener = null;
	/**
	 * Only one listener is held: a later call replaces the earlier one, and null turns
	 * notification off.
	 */
	public void setOnVoiceCompletionListener(OnVoiceCompletionListener l) {
		listener = l;
	}

	/**
	 * A null entry means the slot was never used or was torn down by stop or release; its state is
	 * then IDLE.
	 */
	private MediaPlayer[] players = new MediaPlayer[MAX_NUM_PLAYERS];
	private MediaPlayerState[] playerStates = new MediaPlayerState[MAX_NUM_PLAYERS];
	private String[] fileNames = new String[MAX_NUM_PLAYERS];
	/**
	 * Slot used by the latest start; begins at 0, so the first start plays in slot 1. stop and
	 * release set it back to 0.
	 */
	private int currentPlayerIndex = 0;

	private boolean isIdle(int playerIndex){return playerStates[playerIndex] == MediaPlayerState.IDLE;}
	private boolean isPrepared(int playerIndex){return playerStates[playerIndex] == MediaPlayerState.PREPARED;}
	private boolean isStarted(int playerIndex){return playerStates[playerIndex] == MediaPlayerState.STARTED;}
	private boolean isPaused(int playerIndex){return playerStates[playerIndex] == MediaPlayerState.PAUSED;}
	private boolean isPreparingPaused(int playerIndex){return playerStates[playerIndex] == MediaPlayerState.PREPARING_PAUSED;}

	public MediaPlayerWrapper(){
		for (int i = 0; i < MAX_NUM_PLAYERS; i++) {
			players[i] = null;
			playerStates[i] = MediaPlayerState.IDLE;
		}
		currentPlayerIndex = 0;

	}

	// 再生
	public synchronized void start(Context context, String path) {
		// Ring step example: 0 to 1, 1 to 2, 2 back to 0, so the fourth start after a stop reuses
		// slot 1 and cuts off whatever it still plays.
		currentPlayerIndex = (currentPlayerIndex+1)% MAX_NUM_PLAYERS;	// 0~2の値をとる
		// Recorded before playing so the completion callback can report which file ended.
		fileNames[currentPlayerIndex] = path;
		start(currentPlayerIndex, context, path);
	}

	// 指定プレイヤーで再生
	private synchronized void start(int playerIndex, Context context, String path) {
		Log.d("ShellAppSound", "start No." + Integer.toString(playerIndex) + " path:"+path);
		MediaPlayer player = players[playerIndex];
		// Slots are filled lazily; stop and release null the slot, so a fresh MediaPlayer is
		// created after either.
		if (player == null) {
			player = new MediaPlayer();
			players[playerIndex] = player;
		}
		start(player, context,  path);
	}

	// 指定MediaPlayerで再生
	private synchronized void start(MediaPlayer mp, Context context, String path){
		Log.i(TAG, path + "\u3092\u518d\u751f\u3057\u307e\u3059\u3002");
		final MediaPlayerWrapper self = this;
		// Captured now so the callbacks below keep referring to this slot even after later starts
		// move currentPlayerIndex.
		final int playerIndex = currentPlayerIndex;
		try{
			// プレイヤーがもしすでになにかプレイしていれば、とめる
			mp.reset();
			// この時点でidle
			playerStates[currentPlayerIndex] = MediaPlayerState.IDLE;

			// A path naming an existing local file is read through its descriptor; anything else
			// is handed to MediaPlayer as a URI.
			File file = new File(path);
			if (file.exists()){
				//ローカルファイル
				final FileInputStream fis = new FileInputStream(file);
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public synchronized void onPrepared(MediaPlayer mp) {
						try {
							// The stream opened for setDataSource is closed only once preparation
							// has finished.
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// A pause during preparation set PREPARING_PAUSED; that settles to PAUSED
						// here, so a later resume is what calls start.
						if (isPrepared(playerIndex)) {
							mp.start();
							playerStates[playerIndex] = MediaPlayerState.STARTED;
						} else if (isPreparingPaused(playerIndex)) {
							playerStates[playerIndex] = MediaPlayerState.PAUSED;
						}
					}
				});
				mp.setDataSource(fis.getFD());
				mp.prepareAsync();
				// Set as soon as preparation is requested, so PREPARED means "start when ready",
				// which pause and the prepared callback both test.
				playerStates[playerIndex] = MediaPlayerState.PREPARED;
			} else {
				//http
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public synchronized void onPrepared(MediaPlayer mp) {
						// Same state handling as the local case, without a stream to close.
						if (isPrepared(playerIndex)) {
							mp.start();
							playerStates[playerIndex] = MediaPlayerState.STARTED;
						} else if (isPreparingPaused(playerIndex)) {
							playerStates[playerIndex] = MediaPlayerState.PAUSED;
						}
					}
				});
				mp.setDataSource(context, Uri.parse(path));
				mp.prepareAsync();
				playerStates[playerIndex] = MediaPlayerState.PREPARED;
			}

			// The listener gets the path stored for this slot. The slot is then stopped and its
			// player released, so the next start into this slot builds a new player.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public synchronized void onCompletion(MediaPlayer mp) {
					Log.d("ShellAppSound", "onCompletion : " + fileNames[playerIndex]);
					if (listener != null) listener.onCompletion(fileNames[playerIndex]);
					else Log.d("ShellAppSound", "listener == null");

					self.stop(playerIndex);
				}
			});

			// Only logs the codes by name. Returning false tells MediaPlayer the error was not
			// handled, so its completion listener also runs and the slot is torn down.
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					String whatStr = "";
					String extraStr = "";

					switch (what) {
						case MediaPlayer.MEDIA_ERROR_UNKNOWN:
							whatStr = "MediaPlayer.MEDIA_ERROR_UNKNOWN";
							break;
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
							whatStr = "MediaPlayer.MEDIA_ERROR_SERVER_DIED";
							break;

						default:
							whatStr = "default("+Integer.toString(what)+")";
							break;

					}

					switch (extra) {
						case MediaPlayer.MEDIA_ERROR_IO:
							extraStr = "MediaPlayer.MEDIA_ERROR_IO";
							break;
						case MediaPlayer.MEDIA_ERROR_MALFORMED:
							extraStr = "MediaPlayer.MEDIA_ERROR_MALFORMED";
							break;
						case MediaPlayer.MEDIA_ERROR_SYSTEM :
							extraStr = "MEDIA_ERROR_SYSTEM";
							break;
						case MediaPlayer.MEDIA_ERROR_TIMED_OUT :
							extraStr = "MediaPlayer.MEDIA_ERROR_TIMED_OUT";
							break;
						case MediaPlayer.MEDIA_ERROR_UNSUPPORTED :
							extraStr = "MediaPlayer.MEDIA_ERROR_UNSUPPORTED";
							break;
						default:
							extraStr = "default(" + Integer.toString(extra) + ")";
							break;
					}

					Log.d("ShellAppSound", "ERROR!  what : " + whatStr + ", extra : " + extraStr);
					return false;
				}
			});
		} catch (Exception ex){
			// Covers failures in reset, opening the file or setDataSource; the slot is left as it
			// was when the failure happened.
			ex.printStackTrace();
			// 再生できないので、完了として通知する
			if (listener != null) listener.onCompletion(path);
		}
		
	}

	// すべてのmpを停止
	public synchronized void stop() {
		// Every slot is torn down and the index reset, so the next start uses slot 1 again.
		Log.d("ShellAppSound", "stop");
		for (int i = 0; i < MAX_NUM_PLAYERS; i++) {
			stop(i);
		}
		currentPlayerIndex = 0;
	}

	// 再生を中止
	private synchronized void stop(int playerIndex) {
		// Only a started or paused player is stopped before release; a slot still preparing is
		// released directly.
		if (isStarted(playerIndex) || isPaused(playerIndex)) {
			// すでに再生中ならば停止
			playerStates[playerIndex] = MediaPlayerState.IDLE;
			MediaPlayer player = players[playerIndex];
			if(player!=null) stop(player);
		} else if (players[playerIndex] != null) {
			// 初期化中・再生前のプレイヤーは停止せずに解放
			release(players[playerIndex]);
		}

		// Whatever branch ran, the slot ends with no player, IDLE state and an empty path.
		fileNames[playerIndex] = "";
		players[playerIndex] = null;
		playerStates[playerIndex] = MediaPlayerState.IDLE;
	}

	// 再生を中止
	private synchronized void stop(MediaPlayer player) {
		// Stop, detach the completion listener, then release; a released player cannot be reused,
		// which is why callers null the slot.
		player.stop();
		player.setOnCompletionListener(null);
		player.release();
	}

	// 再生を一時停止
	public synchronized void pause() {
		for (int i = 0; i < MAX_NUM_PLAYERS; i++) {
			pause(i);
		}
	}

	/**
	 * A started slot pauses at once; a slot still preparing is only marked, and its prepared
	 * callback then leaves it paused.
	 */
	private synchronized void pause(int playerIndex) {
		if (isStarted(playerIndex)) {
			MediaPlayer player = players[playerIndex];
			if(player!=null) pause(player);
			playerStates[playerIndex] = MediaPlayerState.PAUSED;
		} else if (isPrepared(playerIndex)){
			playerStates[playerIndex] = MediaPlayerState.PREPARING_PAUSED;
		}
	}

	// 再生を一時停止
	private synchronized void pause(MediaPlayer player) {
		player.pause();
	}

	// 再生再開
	public synchronized void resume() {
		for (int i = 0; i < MAX_NUM_PLAYERS; i++) {
			resume(i);
		}
	}

	// 再生再開
	private synchronized void resume(int playerIndex) {
		// Mirrors pause: a paused slot restarts at once, while a slot paused during preparation
		// goes back to PREPARED.
		if (isPaused(playerIndex)) {
			MediaPlayer player = players[playerIndex];
			if(player!=null) resume(player);
			playerStates[playerIndex] = MediaPlayerState.STARTED;
		} else if (isPreparingPaused(playerIndex)) {
			// 初期化完了前なら、onPreparedで再生させる
			playerStates[playerIndex] = MediaPlayerState.PREPARED;
		}
	}

	// 再生再開
	private synchronized void resume(MediaPlayer player) {
		player.start();
	}

	// 再生終了
	public synchronized void release() {
		// Unlike stop, players are released without stop() and fileNames are left as they are.
		for (int i = 0; i < MAX_NUM_PLAYERS; i++) {
			release(i);
		}
		currentPlayerIndex = 0;
	}

	private synchronized void release(int playerIndex) {
		MediaPlayer player = players[playerIndex];
		if(player!=null) release(player);
		players[playerIndex] = null;
		playerStates[playerIndex] = MediaPlayerState.IDLE;
	}

	// 再生終了
	private synchronized void release(MediaPlayer player) {
		player.setOnCompletionListener(null);
		player.release();
	}
	
	// 再生音量を設定
	public synchronized void setVolume(float left, float right) {
		// Affects only the slot of the latest start; clips still playing in other slots keep their
		// volume.
		setVolume(currentPlayerIndex, left, right);
	}

	// 各プレイヤーの音量を設定
	public synchronized void setVolume(int playerIndex, float left, float right) {
		// IDLE slots and slots without a player are skipped.
		if(! isIdle(playerIndex)){
			MediaPlayer player = players[playerIndex];
			if (player != null) {
				setVolume(player, left, right);
			}
		}
	}

	// 指定mpの再生音量を設定
	private synchronized void setVolume(MediaPlayer player, float left, float right) {
		player.setVolume(left, right);
	}

}
