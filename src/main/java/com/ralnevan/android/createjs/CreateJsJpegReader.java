/*
 * Declares native entry points for JPEG parsing: create a parser, feed it data by id, then destroy
 * it.
 */
package com.ralnevan.android.createjs;

import java.nio.ByteBuffer;

public final class CreateJsJpegReader
{
    public static native int createParser(int type);
    public static native int parseData(int id, byte[] data, int offset, int length, ByteBuffer buffer);
    public static native int destroyParser(int id, ByteBuffer buffer);

    public CreateJsJpegReader() {}
}
