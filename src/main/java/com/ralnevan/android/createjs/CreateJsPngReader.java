/*
 * Declares native calls to create, feed and destroy PNG parsers, each addressed by an integer id.
 */
package com.ralnevan.android.createjs;

import java.nio.ByteBuffer;

public final class CreateJsPngReader
{
    public static native int createParser(int size);
    public static native int destroyParser(int id);
    public static native int parseData(int id, byte[] data, int offset, int size, ByteBuffer buffer);
}
