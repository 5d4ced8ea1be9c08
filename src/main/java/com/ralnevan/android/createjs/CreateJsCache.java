/*
 * Keeps an on-disk web cache for a WebView, doing all disk and network work on one background
 * worker thread. reset wipes the cache, update prunes it against a downloaded CSV manifest, and
 * deleteFiles expires old files and trims the rest to a size quota. Each job is a CacheTask on one
 * shared executor, so jobs run one after another. Each job posts a start event into the page
 * before its work and an end event carrying cacheSize in KiB after it. initialize must run before
 * any other method, because it creates the executor and the busy flags.
 */
package com.ralnevan.android.createjs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CreateJsCache {
	/**
	 * Cache size in KiB, rounded up; -1 until a task sets it. It is volatile because the worker
	 * writes it and the main-thread PostExecuteTask reads it.
	 */
	public static volatile int cacheSize = -1;
	/**
	 * Substrings of cache-relative paths that UpdateTask never carries over into the rebuilt
	 * cache.
	 */
	public static String[] nonPersistentFiles;

    /**
     * Returns a file's access time in seconds, which DeleteTask compares against a threshold also
     * in seconds.
     */
    public static native int getAccessTime(String path);
    public static native int setAccessTime(String path);
	
	public static final void initialize() {
		// With zero core threads, a one-thread maximum and an unbounded queue, a single worker
		// runs tasks in submission order. It exits after one idle second and is recreated on the
		// next execute.
		mThreadPoolExecutor = new ThreadPoolExecutor(
			CORE_POOL_SIZE,
			MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_SECONDS,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
		mThreadPoolExecutor.allowCoreThreadTimeOut(true);
		mResetBusy = new AtomicBoolean();
		mDeleteBusy = new AtomicBoolean();
	}
	
	public static final void postTask(final CacheTask task) {
		mThreadPoolExecutor.execute(task);
	}
	
	public static final void reset(final File cache, final File backup, final WebView view) {
		mLastTime = System.currentTimeMillis();
		// Only one reset can be queued or running; a call while the flag is set is dropped, and
		// CacheTask.run clears the flag afterwards.
		if (mResetBusy.compareAndSet(false, true)) {
			postTask(new ResetTask(cache, backup, view, mResetBusy));
		}
	}

	public static final void update(final File cache, final File backup, final int lastTime, final String manifest, final WebView view) {
		// Stamping mLastTime here also stops deleteFiles from running within the next hour.
		// Updates pass no busy flag, so every call is queued.
		mLastTime = System.currentTimeMillis();
		postTask(new UpdateTask(cache, backup, lastTime, manifest, view));
	}
	
	public static final void deleteFiles(final File cache, final int quota, final int period, final WebView view) {
		final long curTime = System.currentTimeMillis();
		// Skipped if less than an hour (3,600,000 ms) has passed since the last reset, update or
		// delete. mLastTime starts at 0, so the first call passes.
		if (curTime - mLastTime < 60L * 60L * 1000L) {
			return;
		}
		if (mDeleteBusy.compareAndSet(false, true)) {
			mLastTime = curTime;
			postTask(new DeleteTask(cache, quota, period, view, mDeleteBusy));
		}
	}
	
	public static final void setNonPersistentFiles(final String[] files) {
		nonPersistentFiles = files;
	}
	
	private static final int CORE_POOL_SIZE = 0;
	private static final int MAXIMUM_POOL_SIZE = 1;
	private static final int KEEP_ALIVE_SECONDS = 1;
	private static ThreadPoolExecutor mThreadPoolExecutor;
	private static long mLastTime;
	private static AtomicBoolean mResetBusy;
	private static AtomicBoolean mDeleteBusy;
	
	private static final class DeleteTask extends CacheTask {
		public DeleteTask(final File cache, final int quota, final int period, final WebView view, final AtomicBoolean status) {
			super(view, status);
			mCache = cache;
			// Days to seconds, e.g. 7 becomes 604800.
			mPeriod = period * 24 * 60 * 60;
			// MiB to bytes, e.g. 50 becomes 52428800.
			mQuota = quota * 1024L * 1024L;
			mTotal = 0;
			mRoot = new Node(null, "", 0);
			mFiles = null;
			mCount = 0;
			mSize = 0;
		}
		
		@Override
		protected final void doInBackground() {
			if (!mCache.isDirectory()) {
				return;
			}
			// Files last accessed before now minus mPeriod seconds are deleted during enumeration.
			final int threshold = ((int)(System.currentTimeMillis() / 1000L)) - mPeriod;
			enumerateFiles(mCache, mRoot, 1, threshold);
			final CacheFile[] files = mFiles;
			final long quota = mQuota;
			if (mTotal <= quota) {
				// Rounds up to KiB: 1500 bytes gives (1500 + 1023) >> 10 = 2.
				cacheSize = (int)((mTotal + 1024L - 1) >> 10);
				return;
			}
			final int total = mCount;
			// Oldest access time first, so the least recently used files are deleted first.
			Arrays.sort(files, 0, total);
			// Deletes until the total is strictly below the quota, since the loop keeps going
			// while mTotal >= quota.
			for (int i = 0; i < total && mTotal >= quota; i++) {
				final CacheFile file = files[i];
				// The path is relative to the cache directory.
				new File(mCache, file.getPath()).delete();
				mTotal -= file.getSize();
			}
			cacheSize = (int)((mTotal + 1024L - 1) >> 10);
		}

		private final void enumerateFiles(final File cache, final Node node, final int depth, final int time) {
			final File[] files = cache.listFiles();
			final int length = files.length;
			if (length == 0) {
				return;
			}
			for (int i = 0; i < length; i++) {
				final File file = files[i];
				final Node child = new Node(node, file.getName(), depth);
				if (file.isDirectory()) {
					enumerateFiles(file, child, depth + 1, time);
					continue;
				}
				final int atime = getAccessTime(file.getAbsolutePath());
				if (atime < time) {
					file.delete();
					continue;
				}
				// The array grows in steps of UNIT (256) entries, so mSize is capacity and mCount
				// is the number used.
				if (mCount >= mSize) {
					final int newSize = mSize + UNIT;
					final CacheFile[] newArray = new CacheFile[newSize];
					if (mFiles != null) {
						System.arraycopy(mFiles, 0, newArray, 0, mSize);
					}
					mFiles = newArray;
					mSize = newSize;
				}
				final int size = (int)file.length();
				mFiles[mCount++] = new CacheFile(child, atime, size);
				mTotal += size;
			}
		}
		
		private final File mCache;
		private final int mPeriod;
		private final long mQuota;
		private long mTotal;
		
		private Node mRoot;

	    private CacheFile[] mFiles;
	    private int mCount;
	    private int mSize;

	    private static final int UNIT = 256;
	    
	    /**
	     * A surviving file, recorded by its path node, access time in seconds, and size in bytes.
	     */
	    private static final class CacheFile implements Comparable {
	    	public CacheFile(final Node node, final int time, final int size) {
	    		mNode = node;
	    		mAccessTime = time;
	    		mSize = size;
	    	}

	    	public final String getPath() {
	    		return mNode.getPath();
	    	}
	    	
	    	public final long getAccessTime() {
	    		return mAccessTime * 1000L;
	    	}

	    	public final int getSize() {
	    		return mSize;
	    	}
	    	
			@Override
			public final int compareTo(Object o) {
				// Plain int subtraction; ascending access time gives oldest first.
				return mAccessTime - ((CacheFile)o).mAccessTime;
			}
			
	    	private final Node mNode;
	    	private final int mAccessTime;
	    	private final int mSize;
	    }
	    
	    /**
	     * A path segment linked to its parent, so each file stores only its own name. The root has
	     * depth 0 and an empty name and is left out of paths.
	     */
	    private static final class Node {
	    	public Node(final Node parent, final String name, final int depth) {
	    		mParent = parent;
	    		mLength = name.length();
	    		mName = new byte[mLength];
	    		for (int i = 0; i < mLength; i++) {
	                // Each char is kept as its low 8 bits only.
	                mName[i] = (byte)name.charAt(i);
	    		}
	    		mDepth = depth;
	    	}
	    	
	    	public final String getPath() {
	    		// Collects this node and its mDepth - 1 ancestors, from leaf to the child of the
	    		// root.
	    		final Node[] nodes = new Node[mDepth];
	    		Node node = this;
	    		int length = 0;
	    		for (int i = 0; i < mDepth; i++) {
	    			nodes[i] = node;
	    			length += node.mLength + 1;
	    			node = node.mParent;
	    		}
	    		// The buffer is at least UNIT bytes; length counts one extra byte per segment for
	    		// separators.
	    		final byte[] path = new byte[length < UNIT ? UNIT : length];
	    		int offset = 0;
	    		// Joins the segments from the top down with '/', e.g. depth 2 nodes "img" and
	    		// "a.png" give "img/a.png".
	    		for (int i = mDepth - 1; i >= 0; i--) {
	    			final Node current = nodes[i];
	    			if (offset > 0) {
	    				path[offset++] = '/';
	    			}
	    			for (int j = 0; j < current.mLength; j++) {
	    				path[offset++] = current.mName[j];
	    			}
	    		}
	    		return new String(path, 0, offset);
	    	}
	    	
	    	private final Node mParent;
	    	private final int mLength;
	    	private final byte[] mName;
	    	private final int mDepth;
	    }
	}
	
	private static final class ResetTask extends CacheTask {
		public ResetTask(final File cache, final File backup, final WebView view, final AtomicBoolean status) {
			super(view, status);
			mCache = cache;
			mBackup = backup;
		}
		
		@Override
		protected final void doInBackground() {
			if (mCache.isDirectory()) {
				if (mBackup.exists()) {
					deleteFiles(mBackup);
				}
				// Renaming first moves the whole tree off the cache path in one step; the old
				// backup is deleted beforehand so the rename has a free target.
				mCache.renameTo(mBackup);
				deleteFiles(mBackup);
			}
			// Set even when there was no cache directory, so the end event reports 0.
			cacheSize = 0;
		}
		
		private final File mCache;
		private final File mBackup;
	}
	
	private static final class UpdateTask extends CacheTask {
		public UpdateTask(final File cache, final File backup, final int lastTime, final String manifest, final WebView view) {
			super(view, null);
			mCache = cache;
			mBackup = backup;
			mLastTime = lastTime;
			mManifest = manifest;
			mTotal = 0;
		}
		
		@Override
		protected final void doInBackground() {
			if (!mCache.isDirectory()) {
				return;
			}
			if (mBackup.exists()) {
				deleteFiles(mBackup);
			}
			// The old cache becomes the backup; surviving files are moved back into a fresh cache
			// directory at the end of the stream.
			mCache.renameTo(mBackup);
			try (final InputStream in = new BufferedInputStream((new URL(mManifest)).openConnection().getInputStream())) {
				final byte[] buffer = new byte[1024];
				// The header line starts at field 1, so its leading digits are the manifest's
				// timestamp. Every later line starts at field 0 (name), then field 1 (seconds).
				int field = 1;
				boolean isNoCache = false;
				int nameLength = 0;
				int lastModified = 0;
				int count = 0;
				while (true) {
					final int c = in.read();
					// The loop ends when read returns -1 at end of stream, or on a zero byte.
					if (c > 0) {
						if (c == ',') {
							field++;
							continue;
						} else if (c == '\n') {
							if (count == 0) { // header line
								// If the stored lastTime is not newer than the header timestamp,
								// the whole backup is dropped and the cache stays empty.
								if (mLastTime <= lastModified) {
									deleteFiles(mBackup);
									cacheSize = 0;
									return;
								}
							} else {
								final File file = new File(mBackup, new String(buffer, 0, nameLength));
								// E.g. the line "img/a.png?v=2,1500" deletes backup/img/a.png if
								// it was modified before 1,500,000 ms. The containment check keeps
								// manifest names from reaching outside the backup.
								if (isInside(mBackup, file) && file.exists() && file.lastModified() < lastModified * 1000L) {
									file.delete();
								}
							}
							field = 0;
							isNoCache = false;
							nameLength = 0;
							lastModified = 0;
							count++;
							continue;
						}
						// parse the comma separated file: name first, then the last modified time
						if (field == 0) {
							if (!isNoCache) {
								// Everything from '?' to the comma is ignored, so query strings
								// don't form part of the file name.
								if (c == '?') {
									isNoCache = true;
									continue;
								}
								// Names longer than 1024 bytes are cut to the first 1024.
								if (nameLength < buffer.length) {
									buffer[nameLength++] = (byte)c;
								}
							}
						} else if (field == 1 && c >= '0' && c <= '9') {
							lastModified = lastModified * 10 + (c - '0');
						}
					} else {
						// Passing the backup path length makes each moved name relative to the
						// backup, starting with a separator.
						moveFiles(mBackup, mBackup.getAbsolutePath().length());
						mBackup.delete();
						cacheSize = (int)((mTotal + 1024L - 1) >> 10);
						break;
					}
				}
			} catch (IOException e) {
				// Covers network, read and canonical-path failures. Since the cache was already
				// renamed away, the cache ends up empty.
				deleteFiles(mBackup);
				cacheSize = 0;
			}
		}
		
		private static boolean isInside(final File base, final File file) throws IOException {
			final String basePath = base.getCanonicalPath();
			final String path = file.getCanonicalPath();
			// Appending the separator stops a sibling such as "backup2" from matching base
			// "backup".
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		
		/**
		 * Moves the files that are kept into mCache at the same relative path, and deletes
		 * everything else. A directory falls through to delete once its contents have been
		 * handled.
		 */
		private final void moveFiles(final File cache, final int length) {
			final File[] files = cache.listFiles();
			boolean isFirst = true;
			for (int i = 0; i < files.length; i++) {
				final File file = files[i];
				if (file.isDirectory()) {
					moveFiles(file, length);
				} else {
					final String name = file.getAbsolutePath().substring(length);
					final int type = CreateJsFile.getFileType(name);
					// CSS and JavaScript files are never carried over.
					boolean isValid = type != (CreateJsFile.Type.CSS | CreateJsFile.Media.TEXT) && type != (CreateJsFile.Type.JAVASCRIPT | CreateJsFile.Media.TEXT);
					if (isValid && nonPersistentFiles != null) {
						for (int j = 0; j < nonPersistentFiles.length; j++) {
							if (name.indexOf(nonPersistentFiles[j]) >= 0) {
								isValid = false;
								break;
							}
						}
					}
					if (isValid) {
						final File newFile = new File(mCache, name);
						// A file already present in the new cache wins; the backup copy is
						// deleted.
						if (!newFile.exists()) {
							if (isFirst) {
								// The target directory is created once per directory, before the
								// first file moved from it.
								new File(mCache, cache.getAbsolutePath().substring(length)).mkdirs();
								isFirst = false;
							}
							// Only moved bytes count toward the new cacheSize.
							mTotal += file.length();
							file.renameTo(newFile);
							continue;
						}
					}
				}
				file.delete();
			}
		}
		
		private final File mCache;
		private final File mBackup;
		private final int mLastTime;
		private final String mManifest;
		private long mTotal;
	}
	
	private static abstract class CacheTask implements Runnable {
		public CacheTask(final WebView view, final AtomicBoolean status) {
			// The handler is bound to the main looper, so page events are sent on the UI thread
			// while doInBackground runs on the pool thread.
			mHandler = new Handler(Looper.getMainLooper());
			// The WebView is held weakly; if it has been collected when run starts, no events are
			// posted.
			mView = new WeakReference<WebView>(view);
			mBusy = status;
		}
		
		@Override
		public final void run() {
			final WebView view = mView.get();
			if (view != null) {
				mHandler.post(new PreExecuteTask(view));
			}
			doInBackground();
			if (view != null) {
				// Posted after the work, so the end event reads the cacheSize this task set.
				mHandler.post(new PostExecuteTask(view));
			}
			if (mBusy != null) {
				// Cleared only after the work, so a second reset or delete can't queue while one
				// is in flight.
				mBusy.set(false);
			}
		}

		/**
		 * Depth-first: children are removed before their directory, because delete fails on a
		 * non-empty directory.
		 */
		protected final void deleteFiles(final File cache) {
			if (cache.isDirectory()) {
				final File[] files = cache.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFiles(files[i]);
				}
			}
			cache.delete();
		}
		
		protected abstract void doInBackground();
		
		private final Handler mHandler;
		private final WeakReference<WebView> mView;
		private final AtomicBoolean mBusy;
    }
	
	private static final class PreExecuteTask implements Runnable {
		public PreExecuteTask(final WebView view) {
			mView = new WeakReference<WebView>(view);
		}
		
		@Override
		public final void run() {
			final WebView view = mView.get();
			if (view != null) {
				final String js = "javascript:(function() {var e=document.createEvent('Event');e.initEvent('cjsCacheStart',!0,!0);document.dispatchEvent(e);})()";
				view.loadUrl(js);
			}
		}
		
		private final WeakReference<WebView> mView;
	}

	private static final class PostExecuteTask implements Runnable {
		public PostExecuteTask(final WebView view) {
			mView = new WeakReference<WebView>(view);
		}
		
		@Override
		public final void run() {
			final WebView view = mView.get();
			if (view != null) {
				// Locale.US keeps the number in ASCII digits for the script; the page reads
				// window.cjsCacheSize when cjsCacheEnd fires.
				view.loadUrl(String.format(Locale.US, "javascript:(function() {window.cjsCacheSize=%d;var e=document.createEvent('Event');e.initEvent('cjsCacheEnd',!0,!0);document.dispatchEvent(e);})()", cacheSize));
			}
		}
		
		private final WeakReference<WebView> mView;
	}
}
