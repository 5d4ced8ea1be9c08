package com.ralnevan.android.createjs;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds textures from the image data that canvas commands carry.
 */
public final class CreateJsTextureFactory
{
    private CreateJsTextureFactory() {}

    /**
     * Decodes base64 PNG data into an RGBA_4444 texture. The size is handed to the native parser.
     * Returns null when the data is no complete PNG.
     */
    public static final CreateJsTexture decodePngData(String data, int size)
    {
        final byte[] bytes;
        try
        {
            bytes = Base64.decode(data, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }

        final int id = CreateJsPngReader.createParser(size);
        if (id < 0)
        {
            return null;
        }

        CreateJsTexture texture = null;

        // Without a buffer the parser only reports the size: width in the high 16 bits, height in
        // the low 16 bits.
        final int info = CreateJsPngReader.parseData(id, bytes, 0, bytes.length, null);
        final int width = info >> 16;
        final int height = info & 0xFFFF;

        if (0 < info && 0 != width && 0 != height)
        {
            texture = new CreateJsTexture();
            texture.type = CreateJsTexture.Type.RGBA_4444;
            texture.width = width;
            texture.height = height;
            texture.buffer = ByteBuffer.allocateDirect(width * height * 2);
            texture.buffer.order(ByteOrder.nativeOrder());

            // With a buffer the parser returns 1 once the whole image is decoded into it.
            if (CreateJsPngReader.parseData(id, bytes, 0, bytes.length, texture.buffer) != 1)
            {
                texture = null;
            }
        }

        CreateJsPngReader.destroyParser(id);

        return texture;
    }
}
