/*
 * Response listener that records one 200 response into a temporary file inside the cache root and
 * renames it to the destination when the request finishes. The header callback opens the temporary
 * file and writes the header text without Date. Raw-body callbacks append the undecoded bytes, and
 * onPerformFinished closes the stream and renames the file. An IO error while writing, or a failed
 * rename, deletes the temporary file.
 */
package jp.co.zenvanex.http;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class CachedResponseListener implements Response.ResponseListener {

    /**
     * Set only after the header is written; it gates body writes and the final rename.
     */
    boolean _isNeedCache = false;
    File _cachePathRoot;
    File _tmpFile;
    File _tmpHeader;
    File _dstFile;
    OutputStream _output;

    public CachedResponseListener( File cachePathRoot, File dstFile ) {
        _cachePathRoot = cachePathRoot;
        _dstFile = dstFile;
    }

    @Override
    public void onReceivedResponseHeader( Response r ) {
        if ( r._statusCode != 200 ) {
            // 200 以外のレスポンスはキャッシュしない
            return;
        }
        try {
            // The temporary file is created directly in the cache root, not in the destination's
            // folder, so renameTo moves it between directories within the root.
            _tmpFile = File.createTempFile( "cache", null, _cachePathRoot );
            if ( _output != null ) {
                _output.close();
            }
            _output = new BufferedOutputStream( new FileOutputStream( _tmpFile ) );
            // Removing Date first keeps the cached header from carrying the time of the original
            // fetch.
            r.removeHeader( "Date" );
            _output.write( r.createHeaderString().getBytes() );
            _isNeedCache = true;
        } catch ( IOException e ) {
            if ( _tmpFile != null ) {
                _tmpFile.delete();
            }
        }
    }

    @Override
    public void onReceivedResponseBody( ByteBuffer buffer ) {
    }

    @Override
    public void onReceivedResponseRawBody( ByteBuffer buffer ) {
        if ( _isNeedCache && _output != null ) {
            try {
                // Writes the remaining bytes from the backing array without moving the buffer's
                // position; array() needs an array-backed buffer.
                _output.write( buffer.array(), buffer.position(), buffer.remaining() );
            } catch ( IOException e ) {
                Dev.printStackTrace( e );
                if ( _tmpFile != null ) {
                    _tmpFile.delete();
                }
                _isNeedCache = false;
            }
        }
    }

    @Override
    public void onPerformFinished() {
        if ( ! _isNeedCache ) {
            return;
        }
        try {
            if ( _output != null ) {
                _output.close();
                _output = null;
            }
            // A true result leaves the finished file at the cache path. A false result falls
            // through to delete the temporary file.
            if ( _tmpFile.renameTo( _dstFile ) ) {
                return;
            }
        } catch ( IOException e ) {
            Dev.printStackTrace( e );
        }
        if ( _tmpFile != null ) {
            _tmpFile.delete();
        }
    }

    @Override
    public void finalize() {
        if ( _output != null ) {
            try {
                _output.close();
            } catch ( IOException e ) {
                Dev.printStackTrace( e );
            }
        }
        if ( _tmpFile != null && _tmpFile.exists() ) {
            _tmpFile.delete();
        }
    }
}
