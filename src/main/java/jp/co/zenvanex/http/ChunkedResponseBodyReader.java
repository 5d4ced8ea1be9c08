/*
 * Decodes an HTTP chunked transfer-encoded body incrementally as bytes arrive from an InputStream.
 * read takes whatever is available and passes it to parseChunk, a byte-driven state machine. Its
 * state, partial size digits and running byte counts persist across calls, so a size line or
 * payload may be split over several reads. Each registered DataHandler sees every raw slice before
 * parsing and each decoded payload slice as it is found. isCompleted becomes true once the
 * zero-size chunk and its closing CRLF pair have been consumed.
 */
package jp.co.zenvanex.http;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class ChunkedResponseBodyReader {
    
    /**
     * The states follow the wire layout "size CRLF data CRLF" repeated, then "0 CRLF CRLF". NONE
     * and MAX have no case of their own and fall to the switch's default.
     */
    enum CHUNKED_PARSING_STATE {
        NONE_CHUNKED_PARSING_STATE,
        PARSING_CHUNK_SIZE,
        WAITING_CHUNK_SIZE_LF,
        PARSING_CHUNK_DATA,
        WAITING_CHUNK_DATA_CR,
        WAITING_CHUNK_DATA_LF,
        WAITING_LAST_CHUNK_LF,
        WAITING_END_CR,
        WAITING_END_LF,
        MAX_CHUNKED_PARSING_STATE
    }

    /**
     * Capacity of _buf, which collects the hex digits of a size line across reads; writeBuf drops
     * any append that would exceed it.
     */
    static final int BUFSIZE = 256;
    public interface DataHandler {
        public void onRawData( byte[] data, int offset, int size );
        public void onData( byte[] data, int offset, int size );
    }

    InputStream _is;
    boolean _isReceivedCompletedResponseBody;
    /**
     * _contentLength is the sum of all chunk sizes seen so far and _receivedResponseBytes is the
     * payload delivered. Their difference is what remains of the current chunk.
     */
    int _receivedResponseBytes;
    int _contentLength;
    CHUNKED_PARSING_STATE _currChunkedParsingState = CHUNKED_PARSING_STATE.PARSING_CHUNK_SIZE;
    StringBuilder _buffer;
    byte[] _buf = new byte[BUFSIZE];
    int _bufLen;
    ArrayList<DataHandler> _dataHandlers = new ArrayList<DataHandler>();

    public ChunkedResponseBodyReader( InputStream is ) {
        _is = is;
    }

    public void addDataHandler( DataHandler dataHandler ) {
        if ( dataHandler != null && _dataHandlers != null ) {
            _dataHandlers.add( dataHandler );
        }
    }

    /**
     * Returns 0 without reading when available() reports nothing, and -1 at end of stream or once
     * the body is complete. Otherwise it returns the count read into data, all of which is parsed.
     */
    public int read( byte[] data ) throws IOException {
        if ( _isReceivedCompletedResponseBody ) {
            return -1;
        }
        int a = _is.available();
        int len = 0;
        if ( a > 0 ) {
            len = _is.read( data );
            if ( len < 0 ) {
                return -1;
            }
            parseChunk( data, 0, len );
        }
        return len;
    }

    void parseChunk( byte[] data, int offset, int maxOffset ) {
        // maxOffset is an exclusive end index, not a length. An empty or out-of-range span throws
        // InvalidParameterException.
        if ( data == null || offset < 0 || maxOffset > data.length || offset >= maxOffset ) {
            throw new InvalidParameterException();
        }
        for ( DataHandler dataHandler : _dataHandlers ) {
            dataHandler.onRawData( data, offset, maxOffset );
        }

        int idx, remaining;
        int i = offset;
        while ( i < maxOffset ) {

            // For example, "5\r\nhello\r\n0\r\n\r\n" in one call reads size 5 at index 0, LF at 2,
            // hello at 3 to 7, and CRLF at 8 and 9. It then reads size 0 at 10, its LF at 12, CR
            // at 13, and the LF at 14 completes the body.
            switch ( _currChunkedParsingState ) {
            case PARSING_CHUNK_SIZE:
                // Digits before the CR are appended to any saved from earlier reads and parsed as
                // hex, so 1a gives 26. A size line that is not plain hex makes parseInt throw
                // NumberFormatException. i is left on the CR so the loop's i++ lands on the
                // expected LF.
                if ( 0 <= (idx = memchr( data, i, maxOffset, '\r' )) ) {
                    writeBuf( data, i, idx - i ); // idxまでコピー
                    String chunkedSizeString = new String( _buf, 0, _bufLen );
                    int chunkSize = Integer.parseInt( chunkedSizeString, 16 );

                    boolean isLast = (chunkSize == 0);
                    clearBuffer();
                    i = idx;
                    _contentLength += chunkSize;
                    if ( isLast ) {
                        _currChunkedParsingState = CHUNKED_PARSING_STATE.WAITING_LAST_CHUNK_LF;
                    } else {
                        _currChunkedParsingState = CHUNKED_PARSING_STATE.WAITING_CHUNK_SIZE_LF;
                    }
                } else {
                    // No CR yet, so the partial digits are kept in _buf and the method waits for
                    // the next call.
                    writeBuf( data, i, maxOffset - i );
                    return; // 次のdataを待つために,loopを抜ける
                }
                break;
            case WAITING_CHUNK_SIZE_LF:
                // An unexpected byte is logged and skipped without changing state, so the parser
                // keeps looking for the LF; the other CR and LF states below do the same.
                if ( data[i] != '\n' ) {
                    if ( Dev.isEnableLog() ) {
                        Dev.errln( "ERROR: waiting for chunk size LF, while received " + (int)data[i] );
                    }
                } else {
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.PARSING_CHUNK_DATA;
                }
                break;
            case PARSING_CHUNK_DATA:
                remaining = _contentLength - _receivedResponseBytes;
                // When fewer bytes are here than the chunk still needs, all of them are delivered
                // and the state stays the same. For example, a 10-byte chunk with 4 bytes here
                // delivers 4 and leaves 6 for the next call.
                if ( maxOffset - i < remaining ) {
                    // 次に来るパケットも含めて処理する
                    _receivedResponseBytes += maxOffset - i;
                    for ( DataHandler dataHandler : _dataHandlers ) {
                        dataHandler.onData( data, i, maxOffset-i );
                    }
                    return;
                } else {
                    // 本Offsetだけで処理できる
                    _receivedResponseBytes = _contentLength;
                    for ( DataHandler dataHandler : _dataHandlers ) {
                        dataHandler.onData( data, i, remaining );
                    }
                    // In the example above, the payload starts at 3 with 5 remaining, so i becomes
                    // 8, the CR. The continue skips the loop's i++ so that byte is checked.
                    i += remaining;
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.WAITING_CHUNK_DATA_CR;
                    // i already points at the byte after the chunk data
                    continue;
                }
            case WAITING_CHUNK_DATA_CR:
                if ( data[i] != '\r' ) {
                    if ( Dev.isEnableLog() ) {
                        Dev.errln( "ERROR: waiting for chunk data CR, while received " + (int)data[i] );
                    }
                } else {
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.WAITING_CHUNK_DATA_LF;
                }
                break;
            case WAITING_CHUNK_DATA_LF:
                if ( data[i] != '\n' ) {
                    if ( Dev.isEnableLog() ) {
                        Dev.errln( "ERROR: waiting for chunk data LF, while received " + (int)data[i] );
                    }
                } else {
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.PARSING_CHUNK_SIZE;
                }
                break;
            case WAITING_LAST_CHUNK_LF:
                if ( data[i] != '\n' ) {
                    if ( Dev.isEnableLog() ) {
                        Dev.errln( "ERROR: waiting for last-chunk LF, while received " + (int)data[i] );
                    }
                } else {
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.WAITING_END_CR;
                }
                break;
            case WAITING_END_CR:
                if ( data[i] != '\r' ) {
                    if ( Dev.isEnableLog() ) {
                        Dev.errln( "ERROR: waiting for end CR, while received " + (int)data[i] );
                    }
                } else {
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.WAITING_END_LF;
                }
                break;
            case WAITING_END_LF:
                if ( data[i] != '\n' ) {
                    if ( Dev.isEnableLog() ) {
                        Dev.errln( "ERROR: waiting for end LF, while received " + (int)data[i] );
                    }
                } else {
                    _currChunkedParsingState = CHUNKED_PARSING_STATE.NONE_CHUNKED_PARSING_STATE;
                    // From now on read returns -1 without touching the stream.
                    _isReceivedCompletedResponseBody = true;
                    i += 2;
                    if ( i < maxOffset ) {
                        if ( Dev.isEnableLog() ) {
                            Dev.errln( "ERROR: received more data than chunk needs" );
                        }
                    }
                    return; // 終わり
                }
                break;
            default:
                if ( Dev.isEnableLog() ) {
                    Dev.errln( "Wrong _currChunkedParsingState : " + _currChunkedParsingState );
                }
                // Any other state stops parsing this buffer without advancing.
                return; // 壊れているので回収不能。
            }
            i++;
        }
    }

    /**
     * Returns the index of the first ch in the range from offset up to maxOffset, or -1 if it is
     * absent or the range is empty.
     */
    private int memchr( byte[] data, int offset, int maxOffset, char ch ) {
        if ( data == null || offset < 0 || offset >= maxOffset ) {
            return -1;
        }
        for ( int i = offset; i < maxOffset; i++ ) {
            if ( data[i] == ch ) {
                return i;
            }
        }
        return -1;
    }

    public boolean isCompleted() {
        return _isReceivedCompletedResponseBody;
    }

    public int getContentLength() {
        return _contentLength;
    }

    private void clearBuffer() {
        _bufLen = 0;
    }

    /**
     * Appends len bytes after the saved digits. It returns false and copies nothing for a zero
     * length, an out-of-range span, or data that would overflow the 256-byte buffer.
     */
    private boolean writeBuf( byte[] data, int offset, int len ) {
        if ( data == null || _buf == null || offset < 0 || len <= 0 ||
             offset + len > data.length ||
             _bufLen < 0 ||
             _bufLen + len > _buf.length )
        {
            return false;
        }
        System.arraycopy( data, offset, _buf, _bufLen, len );
        _bufLen += len;
        return true;
    }
}
