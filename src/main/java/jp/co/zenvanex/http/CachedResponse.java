/*
 * Response that serves GET requests from an on-disk cache and records fresh responses into it. On
 * the first performImpl, initBeforePerformImpl maps the request's host and relative URI to a file
 * under sCachePathRoot. If that file exists, its bytes are streamed straight to the client.
 * Otherwise a CachedResponseListener is attached so that the network response is written there for
 * later calls. Non-GET requests and the bare root URI produce no cache file and take the normal
 * Response path.
 */
package jp.co.zenvanex.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class CachedResponse extends Response {

    /**
     * Static, so one root is shared by every instance; it stays the relative "data" directory
     * until setCachePathRoot receives a non-null File.
     */
    private static File sCachePathRoot = new File( "data" );

    boolean _isInitializedBeforePerformImpl = false;
    CachedResponseListener _cacheListener;
    File _cacheFile;

    public CachedResponse( Request request ) {
        super( request );
    }

    protected String getCacheKey( Request request ) {

        // The key is host plus relative URI, stored as a nested path under the root; for example,
        // host h and URI /img/a.png give h/img/a.png. The bare "/" yields null, which disables
        // caching.
        String relaUri = request.getRelaUri();
        if ( ! relaUri.equals( "/" ) ) {
        	return _request.getRemoteHost() + relaUri;
        }
        return null;
    }

    private File getCacheFile( String key ) {
        if ( key == null || key.isEmpty() ) {
            return null;
        }
        File file = new File( sCachePathRoot, key );
        try {
            // Canonical paths resolve ".." and links, so a key such as h/../../x that lands
            // outside the root returns null. The added trailing separator keeps a sibling such as
            // data2 from matching the root data.
            String rootPath = sCachePathRoot.getCanonicalPath();
            if ( ! rootPath.endsWith( File.separator ) ) {
                rootPath += File.separator;
            }
            if ( ! file.getCanonicalPath().startsWith( rootPath ) ) {
                return null;
            }
        } catch ( IOException e ) {
            Dev.printStackTrace( e );
            return null;
        }
        return file;
    }

    public static void setCachePathRoot( File cachePathRoot ) {
        if ( cachePathRoot != null ) {
            sCachePathRoot = cachePathRoot;
        }
    }

    private void initBeforePerformImpl() {
        if ( _request.getRequestMethod() != Request.REQUEST_METHOD.GET ) {
            return;
        }
        if ( _isInitializedBeforePerformImpl ) {
            return;
        }

        _cacheFile = getCacheFile( getCacheKey( _request ) );
        if ( _cacheFile != null && ! _cacheFile.exists() ) {
            if ( ! _cacheFile.exists() ) {
                String path = _cacheFile.getAbsolutePath();
                int idx = path.lastIndexOf( '/' );
                if ( 0 <= idx ) {
                    File cacheDir = new File( path.substring( 0, idx ) );
                    // If the parent directory cannot be made, return before setting the flag so
                    // the next call tries again. No listener is attached, so this response is not
                    // cached.
                    if ( ! cacheDir.isDirectory() &&
                         ! cacheDir.mkdirs() )
                    {
                        // retried on the next call
                        return;
                    }
                }
                _cacheListener = new CachedResponseListener( sCachePathRoot, _cacheFile );
                addListener( _cacheListener );
            }
        }

        // An already existing cache file also reaches here without a listener, so later calls read
        // it instead of recording.
        _isInitializedBeforePerformImpl = true;
    }

    @Override
    protected boolean performImpl() {
        initBeforePerformImpl();
        return isCacheFileExists() ? performByCache() : super.performImpl();
    }

    private boolean isCacheFileExists() {
        return _cacheFile != null && _cacheFile.exists() && _cacheFile.isFile();
    }

    private boolean performByCache() {
        try ( RandomAccessFile file = new RandomAccessFile( _cacheFile, "r" ) ) {
            FileChannel chan = file.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate( 2048 );
            while ( chan.read( buffer ) > 0 ) {
                ((Buffer) buffer).flip();
                // A negative write result stops the copy. Otherwise the loop ends when the channel
                // read returns 0 or -1 at end of file.
                int wlen = _request.write( buffer );
                if ( wlen < 0 ) {
                    Dev.errln( "CachedResponse.performByCache() failed. _request.write(buffer) returned " + wlen );
                    break;
                }
                ((Buffer) buffer).clear();
            }
        } catch ( FileNotFoundException e ) {
            Dev.printStackTrace( e );
        } catch ( IOException e ) {
            Dev.printStackTrace( e );
        }
        // Returns false both after a full copy and after an IO error, which is only logged through
        // Dev.
        return false;
    }
}
