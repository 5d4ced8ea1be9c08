package com.ralnevan.android.createjs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.shellappclient.Log;

/**
 * The layer under the game's WebView that the page's CreateJS commands drive.
 *
 * Stand-in: the drawing. On a device this is a renderer that paints the textures with the paint
 * commands; here it is a plain stand-in. onDraw only fills the view with one colour (nothing when
 * translucent), and the paint, view, scissor and mask commands draw nothing.
 *
 * Real: the textures (canvas data and decoded images, kept and dropped by id), the asset cache
 * (matching URLs served from the cache directory or fetched and copied into it, its cleanup and
 * update) and the sounds through CreateJsSound.
 */
public final class CreateJsView extends View
        implements CreateJsCommandParser.Delegate, CreateJsWebViewClient.Delegate, CreateJsTexture.Listener
{
    private static final String TAG = "CreateJsView";

    /**
     * The cache and the backup that updates move it to, as CreateJsCache expects them. Files being
     * fetched are written to the temporary directory and moved into the cache once read.
     */
    private static final String CACHE_DIRECTORY = "cache";
    private static final String BACKUP_DIRECTORY = "cache0";
    private static final String TEMPORARY_DIRECTORY = "cachetmp";

    private final boolean mTranslucent;
    private final Pattern mPattern;
    private final int mGroup;
    private final WebView mWebView;

    private final File mCacheDirectory;
    private final File mBackupDirectory;
    private final File mTemporaryDirectory;

    /**
     * Textures by id. Canvas textures arrive on the parser's worker thread and images on the
     * WebView's loading threads, so these maps are used under the lock of mTextures.
     */
    private final SparseArray<CreateJsTexture> mTextures;
    /**
     * Decoded images by cache key, until LOAD_IMAGE gives them an id.
     */
    private final HashMap<String, CreateJsTexture> mImages;
    /**
     * Ids by cache key for LOAD_IMAGE commands that came before their image was decoded.
     */
    private final HashMap<String, Integer> mPendingImages;

    private boolean mPaused;

    /**
     * @param context the context
     * @param translucent true to draw nothing under the WebView
     * @param regex the pattern of URLs to cache
     * @param group the group of the pattern that is the cache key (the path in the cache)
     * @param webView the WebView the page runs in
     */
    public CreateJsView(Context context, boolean translucent, String regex, int group, WebView webView)
    {
        super(context);

        mTranslucent = translucent;
        mPattern = Pattern.compile(regex);
        mGroup = group;
        mWebView = webView;

        File root = context.getExternalFilesDir(null);
        if (null == root)
        {
            root = context.getFilesDir();
        }
        mCacheDirectory = new File(root, CACHE_DIRECTORY);
        mBackupDirectory = new File(root, BACKUP_DIRECTORY);
        mTemporaryDirectory = new File(root, TEMPORARY_DIRECTORY);

        mTextures = new SparseArray<CreateJsTexture>();
        mImages = new HashMap<String, CreateJsTexture>();
        mPendingImages = new HashMap<String, Integer>();
        mPaused = false;

        CreateJsSound.initialize(webView);
    }

    public final void onPause()
    {
        mPaused = true;
    }

    public final void onResume()
    {
        mPaused = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Renderer stand-in: one plain fill.
        if (!mTranslucent)
        {
            canvas.drawColor(Color.BLACK);
        }
    }

    /**
     * The texture with the id, or null.
     */
    final CreateJsTexture getTexture(int id)
    {
        synchronized (mTextures)
        {
            return mTextures.get(id);
        }
    }

    /**
     * The cache key of a URL matching the pattern; any other value is taken as the key itself.
     */
    private final String getKey(String value)
    {
        final Matcher matcher = mPattern.matcher(value);
        return matcher.find() ? matcher.group(mGroup) : value;
    }

    // CreateJsWebViewClient.Delegate

    @Override
    public WebResourceResponse getResponse(String url)
    {
        final Matcher matcher = mPattern.matcher(url);
        if (!matcher.find())
        {
            return null;
        }

        final String key = matcher.group(mGroup);
        final int type = CreateJsFile.getFileType(key);
        if (type < 0)
        {
            return null;
        }

        final File file = new File(mCacheDirectory, key);
        InputStream stream;
        int size;
        try
        {
            if (file.isFile())
            {
                CreateJsCache.setAccessTime(file.getAbsolutePath());
                stream = new FileInputStream(file);
                size = (int)file.length();
            }
            else
            {
                // The data is copied into the cache while the WebView reads it.
                final URLConnection connection = new URL(url).openConnection();
                final InputStream input = connection.getInputStream();
                try
                {
                    mTemporaryDirectory.mkdirs();
                    stream = new CreateJsInputStream(input, file, File.createTempFile("cjs", null, mTemporaryDirectory));
                }
                catch (IOException e)
                {
                    input.close();
                    throw e;
                }
                size = connection.getContentLength();
            }
        }
        catch (IOException e)
        {
            // The WebView loads the URL itself.
            Log.w(TAG, "getResponse failed: " + url + " " + e);
            return null;
        }

        // Images are decoded on the way and handed to handleLoadTexture.
        if (type == (CreateJsFile.Type.PNG | CreateJsFile.Media.IMAGE))
        {
            stream = new CreateJsPngInputStream(stream, size, key, this);
        }
        else if (type == (CreateJsFile.Type.JPEG | CreateJsFile.Media.IMAGE))
        {
            stream = new CreateJsJpegInputStream(stream, size, key, this);
        }

        return CreateJsWebResourceResponseFactory.getResponse(type, stream);
    }

    // CreateJsTexture.Listener

    @Override
    public void handleLoadTexture(String key, CreateJsTexture texture)
    {
        synchronized (mTextures)
        {
            final Integer id = mPendingImages.remove(key);
            if (null == texture)
            {
                mImages.remove(key);
            }
            else if (null != id)
            {
                mTextures.put(id, texture);
            }
            else
            {
                mImages.put(key, texture);
            }
        }
    }

    // CreateJsCommandParser.Delegate: textures

    @Override
    public void resetView(int id)
    {
        synchronized (mTextures)
        {
            mTextures.clear();
            mPendingImages.clear();
        }
    }

    @Override
    public void loadCanvas(int id, int format, int width, int height, Buffer data)
    {
        final CreateJsTexture texture = new CreateJsTexture();
        texture.type = format;
        texture.width = width;
        texture.height = height;
        texture.buffer = (ByteBuffer)data;

        synchronized (mTextures)
        {
            mTextures.put(id, texture);
        }
    }

    @Override
    public void loadImage(int id, String value)
    {
        final String key = getKey(value);

        synchronized (mTextures)
        {
            final CreateJsTexture texture = mImages.remove(key);
            if (null != texture)
            {
                mTextures.put(id, texture);
            }
            else
            {
                mPendingImages.put(key, id);
            }
        }
    }

    @Override
    public void unloadTexture(int id)
    {
        synchronized (mTextures)
        {
            mTextures.remove(id);
            mPendingImages.values().remove(id);
        }
    }

    // CreateJsCommandParser.Delegate: drawing (renderer stand-in, nothing is drawn)

    @Override
    public void initializeView(int device) {}

    @Override
    public void beginPaint(int type) {}

    @Override
    public void endPaint(int mask)
    {
        if (!mPaused)
        {
            postInvalidate();
        }
    }

    @Override
    public void setAlpha(float alpha) {}

    @Override
    public void setComposition(int type) {}

    @Override
    public void setTransform(float m1, float m2, float m3, float m4, float dx, float dy) {}

    @Override
    public void drawImage(int id, float dx, float dy, float width, float height) {}

    @Override
    public void drawPartialImage(int id, float dx, float dy, float width, float height, float sx, float sy, float swidth, float sheight) {}

    @Override
    public void setView(int x, int y, int width, int height, int device) {}

    @Override
    public void setPixelRatio(int width, int height, int ratio) {}

    @Override
    public void setPosition(int x, int y) {}

    @Override
    public void updateScissor(int x, int y, int width, int height) {}

    @Override
    public void destroyScissor() {}

    @Override
    public void getMask() {}

    @Override
    public void drawMask(int type) {}

    @Override
    public void setProgress(int current, int total) {}

    // CreateJsCommandParser.Delegate: cache

    /**
     * Removes files not accessed within the period (days), then the least recently used ones until
     * the cache is under the quota (MB).
     */
    @Override
    public void clearCache(int quota, int period)
    {
        CreateJsCache.deleteFiles(mCacheDirectory, quota, period, mWebView);
    }

    /**
     * Keeps the cached files the manifest does not list as newer than them.
     */
    @Override
    public void updateCache(int lastTime, String manifest)
    {
        CreateJsCache.update(mCacheDirectory, mBackupDirectory, lastTime, manifest, mWebView);
    }

    // CreateJsCommandParser.Delegate: sounds

    @Override
    public void loadSound(int id, String value)
    {
        // The sound file is the one the cache writes for the URL.
        CreateJsSound.loadSound(id, new File(mCacheDirectory, getKey(value)));
    }

    @Override
    public void unloadSound(int id)
    {
        CreateJsSound.unload(id);
    }

    @Override
    public void playSound(int id, int volume, int loop)
    {
        CreateJsSound.setVolume(id, volume);
        // A loop of 0 plays the sound once.
        CreateJsSound.playSound(id, loop, 0);
    }

    @Override
    public void stopSound(int id)
    {
        CreateJsSound.stop(id);
    }

    @Override
    public void setVolume(int id, int volume)
    {
        CreateJsSound.setVolume(id, volume);
    }
}
