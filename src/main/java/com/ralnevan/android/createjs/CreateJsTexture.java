/*
 * Describes a decoded image by its GLES20 pixel type, its size and its pixel bytes, and declares
 * the callback that receives a finished texture under a string key.
 */
package com.ralnevan.android.createjs;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class CreateJsTexture
{
    public static class Type
    {
        static final int RGBA_8888 = GLES20.GL_UNSIGNED_BYTE;           // 0x1401 = 5121
        static final int RGBA_5551 = GLES20.GL_UNSIGNED_SHORT_5_5_5_1;  // 0x8034 = 32820
        static final int RGBA_565  = GLES20.GL_UNSIGNED_SHORT_5_6_5;    // 0x8363 = 33635
        static final int RGBA_4444 = GLES20.GL_UNSIGNED_SHORT_4_4_4_4;  // 0x8033 = 32819
    };

    public int type;
    public int width;
    public int height;
    /**
     * Pixel data; the PNG stream fills a direct, native-ordered buffer with two bytes per pixel.
     */
    public ByteBuffer buffer;
    
    public interface Listener
    {
        public void handleLoadTexture(String key, CreateJsTexture texture);
    }
}
