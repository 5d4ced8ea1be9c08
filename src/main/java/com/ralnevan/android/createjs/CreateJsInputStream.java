package com.ralnevan.android.createjs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies everything read into a temporary file, which is moved to its final path on close once
// the stream was read to its end.
public class CreateJsInputStream extends BufferedInputStream
{
    private final OutputStream mOutput;
    private final File mPath;
    private final File mTemp;
    private boolean mEnded;
    
    public CreateJsInputStream(InputStream input, File path, File temp)
            throws IOException
    {
        super(input);
        
        mPath = path;
        mTemp = temp;
        mOutput = new BufferedOutputStream(new FileOutputStream(temp));
    }
    
    @Override
    public void close() throws IOException
    {
        // Both streams are closed before the move, so the temporary file is complete when renamed.
        super.close();
        mOutput.close();
        
        // Parent directories of the target are created if missing.
        final String name = mPath.getAbsolutePath();
        final int separator = name.lastIndexOf('/');
        if (separator >= 0)
        {
            final File parent = new File(name.substring(0, separator));
            if (parent.isDirectory() == false)
            {
                parent.mkdirs();
            }
        }
        
        // When the stream was not read to its end, or the move fails, the temporary copy is discarded.
        if (mEnded == false || mTemp.renameTo(mPath) == false)
        {
            mTemp.delete();
        }
    }
    
    @Override
    public int read() throws IOException
    {
        final int data = super.read();
        
        if (data >= 0)
        {
            mOutput.write(data);
        }
        else
        {
            mEnded = true;
        }
        
        return data;
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        final int data = super.read(buffer, offset, length);
        
        // Only bytes actually returned to the caller are copied. At end of stream, -1 writes
        // nothing.
        if (data > 0)
        {
            mOutput.write(buffer, offset, data);
        }
        else if (data < 0)
        {
            mEnded = true;
        }
        
        return data;
    }
}
