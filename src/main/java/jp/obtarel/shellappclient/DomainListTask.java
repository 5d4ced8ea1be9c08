/*
 * Fetches a list of allowed domains over HTTP and hands it to subclass callbacks on the main
 * thread. execute() shows a dialog and schedules a timeout; a plain thread then blocks on a
 * single-thread executor's fetch and posts the bytes back through the main-looper handler. A JSON
 * body with a "domains" array goes to doResponse, while a non-200 status, I/O error, unparsable
 * body or timeout ends in onFailed. Every path that reaches onPostExecute or onCanceled dismisses
 * the dialog.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.obtarel.shellappclient.local.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DomainListTask implements DialogInterface.OnCancelListener {
	private static final String WHITE_LIST_CACHE_DATE_FORMAT = "yyyyMMddHH";
	private static final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
	/**
	 * Read each time a timeout is scheduled, so a change affects only later executions; 20000 ms
	 * is 20 seconds.
	 */
	public static int TIMEOUT_mSEC = 20000;
	private boolean isCanceled = false;
	private AsyncRunnable runnable;

	private Throwable error;

	public DomainListTask(Context context) {
	}

	public void execute() {
		runnable = new AsyncRunnable();
		runnable.execute();
	}

	/**
	 * Requires execute() to have run first, since it dereferences runnable; the posted result is
	 * then routed to onCanceled instead of onPostExecute.
	 */
	public void onCancel(DialogInterface dialog) {
		isCanceled = true;
		runnable.cancel(true);
	}

	protected abstract void doResponse(ArrayList<String> domains);

	protected abstract void onFailed(Throwable error);

	protected abstract void showDialog();

	protected abstract void dismissDialog();

	private class AsyncRunnable {
		private Throwable error;
		private boolean isCanceled = false;
		boolean canceled = false;

		private byte[] result;

		void execute() {
			onPreExecute();
			// The wait for the network call runs off the main thread; the result is handed back to it.
			new Thread(
			new Runnable() {
				@Override
				public void run() {
					try {
						// get() blocks this thread until the HTTP callable returns; if it throws
						// or is interrupted, result stays null.
						result = doInBackground().get();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// The post happens on every outcome, and the canceled flag chooses between the
					// success and cancel paths on the main thread.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!canceled) {
								onPostExecute(result);
							} else {
								onCanceled();
							}
						}
					});
				}
			}).start();
		}

		void onPreExecute() {
			showDialog();
			// runnable is assigned before execute() is called, so the timeout is scheduled on each
			// execution; when it fires it marks the task canceled and fails it directly.
			if (runnable != null) {
				mainHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						isCanceled = true;
						cancel(true);
						onCanceled();
					}
				}, DomainListTask.TIMEOUT_mSEC);
			}
		}

		Future<byte[]> doInBackground() {
			// The single-slot array lets the anonymous callable write a value that the enclosing
			// code also returns.
			final byte[][] result = {null};

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<byte[]> future = executor.submit(
				new Callable<byte[]>() {
					@Override
					public byte[] call() throws Exception {
						HttpURLConnection connection = null;
						try {
							// hourly timestamp used as the white list cache key
							long time = System.currentTimeMillis();
							// The pattern gives ten digits down to the hour, so every request made
							// within the same hour sends the same t parameter.
							SimpleDateFormat format = new SimpleDateFormat(WHITE_LIST_CACHE_DATE_FORMAT);
							URL url = new URL(Config.getInstance().getWhiteListURL() + "?t=" + format.format(new Date(time)) + "&appid=" + Config.getInstance().getAppId());
							connection = (HttpURLConnection) url.openConnection();
							Log.v("DomainListTask", Integer.toString(connection.getResponseCode()));
							// A non-success status returns a null body and sets the cancel flags,
							// so the main thread takes the onCanceled path.
							if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
								isCanceled = true;
								cancel(true);
								return result[0];
							}
							try (ByteArrayOutputStream contents = new ByteArrayOutputStream()) {
								// A return of -1 from the copy is treated as a read failure and
								// handled like any other IOException.
								if (Utils.transferContents(connection.getInputStream(), contents) == -1) {
									throw new IOException();
								}

								result[0] = contents.toByteArray();
							}
						} catch (IOException e) {
							error = e;
							isCanceled = true;
							cancel(true);
						} finally {
							if (connection != null) {
								connection.disconnect();
							}
						}
						return result[0];
					}
				});
			// shutdown lets the submitted task finish and stops the executor's thread afterwards.
			executor.shutdown();

			return future;
		}

		void onPostExecute(byte[] body) {
			if (runnable != null) {
				// Clears the pending timeout so it cannot fire after results are delivered.
				mainHandler.removeCallbacksAndMessages(null);
			}

			ArrayList<String> domains = new ArrayList<String>();
			if (!isCanceled) {
				JSONArray arr = new JSONArray();
				try {
					JSONObject jsonobj = new JSONObject(new String(body));
					arr = jsonobj.getJSONArray("domains");
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not a white list is a failed fetch, not an empty list.
					onFailed(e);
					dismissDialog();
					return;
				}

				// An entry that fails to read as a string is logged and skipped; the remaining
				// domains are still delivered.
				for (int i=0; i<arr.length(); i++) {
					try {
						domains.add(arr.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				doResponse(domains);
			} else {
				onFailed(error);
			}
			dismissDialog();
		}

		/**
		 * Only records the flag; the running fetch is not interrupted.
		 */
		void cancel(boolean canceled) {
			this.canceled = canceled;
		}

		void onCanceled() {
			if (runnable != null) {
				mainHandler.removeCallbacksAndMessages(null);
			}

			dismissDialog();
			onFailed(error);
		}
	}
}
