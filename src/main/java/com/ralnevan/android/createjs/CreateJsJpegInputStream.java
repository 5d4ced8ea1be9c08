/*
 * Feeds JPEG bytes to a native incremental parser as they pass through the stream. Once the parser
 * reports the image size, a direct buffer is allocated and filled by later parse calls. On close,
 * the listener receives the texture, or null if decoding never got past the header or failed. The
 * parser is then destroyed by id.
 */
package com.ralnevan.android.createjs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Decodes JPEG data into a texture while the stream is being read.
public final class CreateJsJpegInputStream extends FilterInputStream
{
    private final CreateJsTexture.Listener mListener;
    private final String mPath;
    
    private CreateJsTexture mTexture;
    
    private int mId;
    
    public CreateJsJpegInputStream(InputStream input, int size, String path, CreateJsTexture.Listener listener)
    {
        super(input);
        
        mPath = path;
        mListener = listener;
        
        // A negative id marks that no parser is active; every later native call checks for this
        // first.
        mId = CreateJsJpegReader.createParser(0);
        mTexture = null;
    }
    
    @Override
    public void close() throws IOException
    {
        super.close();
        
        // The listener is notified before the parser is released, and it may receive null.
        mListener.handleLoadTexture(mPath, mTexture);
        
        if (mId >= 0)
        {
            ByteBuffer buffer = (mTexture != null) ? mTexture.buffer : null;
            
            CreateJsJpegReader.destroyParser(mId, buffer);
            
            // Clearing the id makes a repeated close skip destroyParser.
            mId = -1;
        }
    }
    
    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException
    {
        final int data = super.read(buffer, offset, length);
        
        if (data > 0 && mId >= 0)
        {
            if (mTexture == null)
            {
                // The parser reports the image size as (width << 16) | height once the header is known.
                final int size = CreateJsJpegReader.parseData(mId, buffer, offset, data, null);
                // A negative result stops decoding for the rest of the stream, while the bytes are
                // still returned to the reader.
                if (size < 0)
                {
                    CreateJsJpegReader.destroyParser(mId, null);
                    mId = -1;
                    return data;
                }
                else if (size == 0)
                {
                    return data;
                }
                else
                {
                    // Example: 0x01000080 gives a width of 256 and a height of 128, so the buffer
                    // is allocated at 256 * 128 * 4 = 131072 bytes.
                    final int width = size >> 16;
                    final int height = size & 0xFFFF;
                    if (width != 0 && height != 0)
                    {
                        mTexture = new CreateJsTexture();
                        mTexture.type = CreateJsTexture.Type.RGBA_8888;
                        mTexture.width = width;
                        mTexture.height = height;
                        mTexture.buffer = ByteBuffer.allocateDirect(width * height * 4);
                        mTexture.buffer.order(ByteOrder.nativeOrder());
                    }
                    else
                    {
                        CreateJsJpegReader.destroyParser(mId, null);
                        mId = -1;
                        return data;
                    }
                }
            }
            
            // The chunk is passed to the parser together with the pixel buffer, including the
            // chunk that produced the size. The result of this call is not checked.
            CreateJsJpegReader.parseData(mId, buffer, offset, data, mTexture.buffer);
        }
        
        return data;
    }
}
