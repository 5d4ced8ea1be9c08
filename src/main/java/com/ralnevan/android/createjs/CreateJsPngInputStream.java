/*
 * Wraps a PNG byte stream so that each chunk read through it is also fed to a native parser, which
 * decodes the image into a direct RGBA 4444 buffer as the data passes. The first non-empty chunk
 * gives the size and allocates the texture. Closing hands the texture, or null if none was made,
 * to the listener under the key and then frees the parser.
 */
package com.ralnevan.android.createjs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CreateJsPngInputStream extends FilterInputStream
{
    private final String mKey;
    private final CreateJsTexture.Listener mListener;

    private CreateJsTexture mTexture;

    /**
     * Native parser handle; -1 once destroyed, after which reads pass bytes through without
     * decoding.
     */
    private int mId;

    public CreateJsPngInputStream(InputStream in, int size, String key, CreateJsTexture.Listener listener)
    {
        super(in);
        mKey = key;
        mListener = listener;
        mId = CreateJsPngReader.createParser(0);
        mTexture = null;
    }

    @Override
    public void close() throws IOException
    {
        super.close();

        mListener.handleLoadTexture(mKey, mTexture);

        if (0 <= mId)
        {
            CreateJsPngReader.destroyParser(mId); mId = -1;
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException
    {
        int reallyRead = super.read(buffer, offset, length);

        if (0 < reallyRead && 0 <= mId)
        {
            if (null == mTexture)
            {
                // First call only reports the image size: width in the high 16 bits, height in the low 16 bits
                int info = CreateJsPngReader.parseData(mId, buffer, offset, reallyRead, null);

                // Example: info 0x00400020 gives width 64 and height 32, so the buffer takes 64 ×
                // 32 × 2 = 4096 bytes, two per pixel.
                int width  = info >> 16;
                int height = info & 0xFFFF;

                // A negative or zero-sized result drops the parser, so the listener later gets
                // null.
                if (0 > info || 0 == width || 0 == height)
                {
                    CreateJsPngReader.destroyParser(mId); mId = -1;
                    return reallyRead;
                }

                mTexture = new CreateJsTexture();

                mTexture.type   = CreateJsTexture.Type.RGBA_4444;
                mTexture.width  = width;
                mTexture.height = height;
                mTexture.buffer = ByteBuffer.allocateDirect(width * height * 2);
                mTexture.buffer.order(ByteOrder.nativeOrder());
            }
            CreateJsPngReader.parseData(mId, buffer, offset, reallyRead, mTexture.buffer);
        }

        return reallyRead;
    }
}
