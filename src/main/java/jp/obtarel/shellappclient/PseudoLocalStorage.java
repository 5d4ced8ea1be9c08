/*
 * Emulates a key/value store for a WebView page. Each key is kept in its own file under a
 * pseudopool folder of the app's files directory, and each file holds one JSON object that maps
 * the key to its value. parseJson reads a JSON command with a command, a key and two callback
 * names, checks the key, and dispatches to save, read, delete, listing, total-size or call-mode
 * handling. It answers by running JavaScript that calls the ok callback, or the ng callback with
 * an error number. The static currentAllSize caches the total bytes stored, with -1 meaning not
 * yet counted, and writes and deletes keep it current.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PseudoLocalStorage
{

    public static final String LOG_TAG = "PseudoLocalStorage";
    /**
     * Selects the base directory for getPathDir: the internal files directory when true, otherwise
     * the app's external files directory.
     */
    private static boolean usingInternalStorage = true;

    public static final String PSEUDOLOCALSTORAGE_DIRNAME = "pseudopool";
    public static final String TAG_COMMAND = "command";
    public static final String TAG_CALLBACK_OK = "callback_ok";
    public static final String TAG_CALLBACK_NG = "callback_ng";
    public static final String TAG_VALUE = "value";
    public static final String TAG_KEY = "key";
    public static final String TAG_KEYS = "keys";
    public static final String TAG_SIZE = "size";

    // specifications size limits
    public static final int MAX_ALL_SIZE = 8388608;
    /**
     * Limit on the value length, counted in Java chars rather than encoded bytes, checked before
     * any save.
     */
    public static final int MAX_VALUE_LEN = 2097152;
    /**
     * Keys longer than this get ERR_TOOLARGE before the character check runs.
     */
    public static final int MAX_KEY_LEN = 12;
    /**
     * Allowance added to the key and value lengths when estimating the size of a new file before
     * it is written.
     */
    private static final int KEY_FILE_DIFF_SIZE = 8;

    // error numbers
    public static final int ERR_UNKNOWN = 0b00000000;
    /**
     * These numbers reach the page as decimal strings: ERR_TOOLARGE is passed to the ng callback
     * as "4" and ERR_WRONGKEY as "5".
     */
    public static final int ERR_INVALID_JSON = 0b00000001;
    public static final int ERR_SAVE = 0b00000010;
    public static final int ERR_LOAD = 0b00000011;
    public static final int ERR_TOOLARGE = 0b00000100;
    public static final int ERR_WRONGKEY = 0b00000101;
    public static final int ERR_DELETE = 0b00000110;

    // command names
    public static final String[] TAG_CMDs = { "set_plocalstorage",
            "get_plocalstorage", "get_pls_keysizelist", "del_pls_key",
            "get_pls_allsize", "force_pls_loadurl" };

    /**
     * Cached sum of the file sizes in the storage folder, where -1 means not yet counted.
     * getAllSize fills it, delKey subtracts a file's length before removing it, and setKeyValue
     * adds the new file's length after writing.
     */
    private static long currentAllSize = -1L;

    /**
     * When true, execJavascript runs scripts through loadUrl, otherwise through
     * evaluateJavascript; only the force_pls_loadurl command sets it.
     */
    private static boolean forceLoadUrl = false;

    /**
     * Returns false when the string is not valid JSON, lacks any of callback_ng, callback_ok, key
     * or command, or names an unknown command, so the caller can treat it as something else. Every
     * recognised command returns true and answers through a callback, even on failure. All four
     * fields are required for every command, so listing and size requests must also carry a key
     * that passes the key checks.
     */
    public static boolean parseJson( WebView view, String jsonStr )
    {
        // not checked argument data. caller check it.

        // read local data if currentAllSize is unknown.
        if ( currentAllSize < 0 )
        {
            // The first call primes the size cache so that later saves can be checked against
            // MAX_ALL_SIZE; if counting fails, the cache starts at 0.
            try
            {
                currentAllSize = PseudoLocalStorage.getAllSize( view.getContext() );
            }
            catch ( JSONException e )
            {
                Log.e(LOG_TAG, "Err: get size");
                currentAllSize = 0;
            }
        }

        // check TAG_KEY, TAG_CALLBACK_OK, TAG_CALLBACK_NG, TAG_COMMAND
        JSONObject json = null;
        String callbackNg = null;
        String callbackOk = null;
        String key = null;
        String command = null;
        try
        {
            json = new JSONObject(jsonStr);
        }
        catch ( JSONException e )
        {
            Log.e(LOG_TAG, "Alert: parse json");
            e.printStackTrace();
            return false;
        }
        try
        {
            callbackNg = json.getString(TAG_CALLBACK_NG);
            callbackOk = json.getString(TAG_CALLBACK_OK);
            key = json.getString(TAG_KEY);
            command = json.getString(TAG_COMMAND);
        }
        catch ( JSONException e )
        {
            Log.i(LOG_TAG, "Not PseudoLocalStorage command : " + jsonStr);
            e.printStackTrace();
            return false;
        }

        // Key checks run only for known commands; an unknown command skips them and falls through
        // to the final else, which returns false.
        if ( Arrays.asList(PseudoLocalStorage.TAG_CMDs).contains( command ) )
        {
            // Length is tested first so that an overlong key gets ERR_TOOLARGE rather than
            // ERR_WRONGKEY, although checkKeyString would also reject it.
            if ( PseudoLocalStorage.MAX_KEY_LEN < key.length() )
            {
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(PseudoLocalStorage.ERR_TOOLARGE)
                        + "\");");
                return true;
            }
            // Only lowercase letters, digits and underscores are allowed, and because the key
            // becomes a file name inside the storage folder, this rules out path separators in
            // that name.
            if ( !PseudoLocalStorage.checkKeyString(key) )
            {
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(PseudoLocalStorage.ERR_WRONGKEY)
                        + "\");");
                return true;
            }
        }
        if ( command.equals( PseudoLocalStorage.TAG_CMDs[0] ) )
        {
            // 保存
            String value;
            try
            {
                value = json.getString(TAG_VALUE);
            }
            catch ( JSONException e )
            {
                Log.e(LOG_TAG, "Err:value not set");
                e.printStackTrace();
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_INVALID_JSON) + "\");");
                return true;
            }
            // A value of 2097153 chars is refused with ERR_TOOLARGE without touching the disk.
            if ( MAX_VALUE_LEN < value.length() )
            {
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_TOOLARGE) + "\");");
                return true;
            }
            // setKeyValue fails for an empty value, a full store, or any delete or write error,
            // and all of these map to ERR_SAVE.
            if ( !setKeyValue(view.getContext(), key, value) )
            {
                Log.e(LOG_TAG, "Err:can not save");
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_SAVE) + "\");");
                return true;
            }
            else
            {
                execJavascript(view, "javascript:" + callbackOk + "();");
                Log.d(LOG_TAG, "success set");
            }
            return true; // 成功
        }
        else if ( command.equals( PseudoLocalStorage.TAG_CMDs[1] ) )
        {
            // 取得
            String result;
            try
            {
                // getValue throws FileNotFoundException when the key has no file, but both
                // branches report ERR_LOAD, so the page cannot tell a missing key from a read
                // error.
                result = getValue(view.getContext(), key);
            }
            catch ( FileNotFoundException e )
            {
                Log.e(LOG_TAG, "Err:can not read");
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_LOAD) + "\");");
                return true;
            }
            catch ( IOException e )
            {
                Log.e(LOG_TAG, "Err:unknown");
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_LOAD) + "\");");
                return true;
            }
            // quote turns the value into a JavaScript string literal with quotes and escapes, so
            // it reaches the callback as a single string argument.
            execJavascript(view, "javascript:" + callbackOk + "("
                    + JSONObject.quote(result) + ");");
            Log.d(LOG_TAG, "success get");
            return true;
        }
        else if ( command.equals( PseudoLocalStorage.TAG_CMDs[2] ) )
        {
            // キーリストの取得
            JSONObject obj = getFileListJSON(view.getContext());
            // The listing is serialised and then quoted, so the callback gets JSON text such as
            // {"keys":[{"key":"abc","size":14}]} as one string and must parse it itself.
            execJavascript(view, "javascript:" + callbackOk + "("
                    + JSONObject.quote(obj.toString()) + ");");
            Log.d(LOG_TAG, "success get keylist");
            return true;
        }
        else if ( command.equals( PseudoLocalStorage.TAG_CMDs[3] ) )
        {
            // キーの削除
            if ( !delKey(view.getContext(), key) )
            {
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_DELETE) + "\");");
                return true;
            }

            // Deleting a key that has no file still succeeds, because delKey returns true when
            // there is nothing to remove.
            execJavascript(view, "javascript:" + callbackOk + "();");
            return true;
        }
        else if ( command.equals( PseudoLocalStorage.TAG_CMDs[4] ) )
        {
            // 容量取得
            long allSize;
            try
            {
                allSize = PseudoLocalStorage
                        .getAllSize(view.getContext());
            }
            catch ( JSONException e )
            {
                execJavascript(view, "javascript:" + callbackNg + "(\""
                        + Integer.toString(ERR_UNKNOWN) + "\");");
                return true;
            }
            // The total is sent as a decimal string rather than a number, for example "1024".
            execJavascript(view, "javascript:" + callbackOk + "(\""
                    + Long.toString(allSize) + "\");");
            return true;
        }
        else if ( command.equals( PseudoLocalStorage.TAG_CMDs[5] ) )
        {
            // set force_loadurl flag.
            String script;
            // Only the key "on" enables loadUrl mode; any other valid key turns it off, and the
            // callback receives "1" or "0" for the new state.
            if ( "on".equals( key ) )
            {
                forceLoadUrl = true;
                script = "javascript:" + callbackOk + "(\"1\");";
            }
            else
            {
                forceLoadUrl = false;
                script = "javascript:" + callbackOk + "(\"0\");";
            }
            execJavascript(view, script);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Scripts keep their "javascript:" prefix in both modes; under evaluateJavascript the prefix
     * parses as a statement label, so the same string works either way.
     */
    private static void execJavascript( WebView view, String script )
    {
        if ( forceLoadUrl )
        {
            view.loadUrl( script );
        }
        else
        {
            view.evaluateJavascript( script, null );
        }
    }

    // local private method
    private static boolean setKeyValue( Context context, String key,
            String value )
    {
        // key check and value length check are implemented by caller.

        if ( !PseudoLocalStorage.genFolder(context) )
        {
            return false;
        }

        // Makes sure the size check below works on a counted total rather than the -1 marker.
        if ( currentAllSize < 0 )
        {
            // this case, total size is not known yet.
            try
            {
                currentAllSize = PseudoLocalStorage.getAllSize( context );
                // the file access path(PseudoLocalStorage.getAllSize -> getFileListJSON)
            }
            catch ( JSONException e )
            {
                Log.e(LOG_TAG, "Err: get size");
                currentAllSize = 0;
            }
        }

        // A null or empty key or value is refused, so saving an empty string through parseJson is
        // reported as ERR_SAVE.
        if ( key != null && value != null && 0 < key.length()
                && 0 < value.length() )
        {
            // pass
        }
        else
        {
            return false;
        }

        // Overwriting a key frees the old file's bytes first. For example, with 8388000 bytes
        // stored, an old 100-byte file for key abc and an 800-char value, the estimate is 3 + 800
        // + 8 = 811. Since 8388000 - 100 + 811 = 8388711 reaches the limit, the save is refused;
        // the total must stay strictly below MAX_ALL_SIZE.
        long deletedSize = PseudoLocalStorage.getKeyFileSize( context, key );
        long addingSize = key.length() + value.length() + KEY_FILE_DIFF_SIZE;
        if ( MAX_ALL_SIZE <= currentAllSize - deletedSize + addingSize )
        {
            // this implementation check after checking current data.(key
            // overwrite will allowed)
            Log.e(LOG_TAG, "Err: size over");
            return false;
        }

        // delete old file if already exist.

        if ( !PseudoLocalStorage.delKey( context, key ) )
        {
            return false;
        }

        // By this point delKey has removed any old file and subtracted its length from the cache,
        // so the length added after the write is not counted twice.
        String filePath = PseudoLocalStorage.getPathDir( context ) + "/" + key;

        // org.json escapes control characters such as newlines when serialising, so the file is a
        // single line, which getValue relies on by reading only the first line.
        JSONObject json = new JSONObject();
        try
        {
            json.put( key, value );
        }
        catch ( JSONException e )
        {
            Log.e(LOG_TAG, "Err:can add data to json");
            return false;
        }

        try
        {
            FileOutputStream fos = new FileOutputStream( filePath );
            OutputStreamWriter osw = new OutputStreamWriter( fos, "UTF-8" );
            PrintWriter pw = new PrintWriter( osw );

            pw.write( json.toString() );
            pw.close();
            osw.close();
            fos.close();

        }
        catch ( FileNotFoundException e )
        {
            Log.d(LOG_TAG, "write: file not found?");
            return false;
        }
        catch ( UnsupportedEncodingException e )
        {
            Log.d(LOG_TAG, "write: encode");
            return false;
        }
        catch ( IOException e )
        {
            Log.d(LOG_TAG, "write: close");
            return false;
        }

        // The real byte length of the written file, not the earlier estimate, is added to the
        // cached total.
        long diffSize = PseudoLocalStorage.getKeyFileSize( context, key );
        PseudoLocalStorage.currentAllSize += diffSize;

        return true;
    }

    // local private method
    private static String getValue( Context context, String key )
            throws FileNotFoundException, IOException
    {

        // Creates the storage folder if it is absent; a failure surfaces as IOException and so as
        // ERR_LOAD in parseJson.
        if ( !genFolder( context ) )
        {
            throw new IOException("can not mkdir.");
        }
        if ( key == null || key.length() <= 0 )
        {
            throw new IOException("args");
        }
        String filePath = getPathDir( context ) + "/" + key;

        File jsonFile = new File( filePath );
        if ( !jsonFile.exists() )
        {
            String message = "not exist " + filePath;
            throw new FileNotFoundException( message );
        }

        JSONObject json;
        try ( FileInputStream fis = new FileInputStream( filePath ) )
        {
            InputStreamReader ir = new InputStreamReader( fis, "UTF-8" );
            BufferedReader br = new BufferedReader( ir );
            // Reads only the first line, matching the single-line format that setKeyValue writes;
            // an empty file yields null and is treated as a read error.
            String jsonText = br.readLine();
            if ( jsonText == null )
            {
                br.close();
                ir.close();
                fis.close();
                throw new IOException("file read error");
            }
            try
            {
                json = new JSONObject( jsonText );
            }
            catch ( JSONException e )
            {
                br.close();
                ir.close();
                fis.close();
                throw new IOException("file parse error");
            }
            br.close();
            ir.close();
            fis.close();

        }
        catch ( FileNotFoundException e )
        {
            // this except is not need.(already check existing)
            e.printStackTrace();
            throw new IOException("unknown (2nd FileNotFound)");
        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
            throw new IOException("encode");
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            throw new IOException( "unknown IO" );
        }
        try
        {
            // The value is looked up under the same key the file is named after; a file whose
            // object lacks that key fails as IOException.
            return json.getString( key );
        }
        catch ( JSONException e )
        {
            throw new IOException( "can not get data from json file" );
        }
    }

    // local private method
    private static boolean genFolder( Context context )
    {

        // Returns true when the path already exists or when mkdirs creates it along with any
        // missing parents.
        String folderPath = PseudoLocalStorage.getPathDir( context );
        File file = new File( folderPath );
        if ( !file.exists() )
        {
            if ( !file.mkdirs() )
            {
                Log.e(LOG_TAG, "Err:can not gen folder");
                return false;
            }
        }

        return true;
    }

    /**
     * Produces, for example, <files dir>/pseudopool; key files are named directly after the key
     * inside it.
     */
    private static String getPathDir( Context context )
    {
        File appDataDir;
        if ( PseudoLocalStorage.usingInternalStorage )
        {
            appDataDir = context.getFilesDir();
        }
        else
        {
            appDataDir = context.getExternalFilesDir( null );
        }
        return appDataDir.getPath() + "/"
                + PseudoLocalStorage.PSEUDOLOCALSTORAGE_DIRNAME;
    }

    // local private method
    private static boolean checkKeyString( String key )
    {

        // Null, empty and over-12-char keys are rejected before the pattern runs.
        if ( key == null || key.length() <= 0
                || PseudoLocalStorage.MAX_KEY_LEN < key.length() )
        {
            return false;
        }
        // The pattern is anchored at both ends, so find succeeds only if the whole key matches:
        // "user_01" passes and "User-1" fails.
        Pattern pattern = Pattern.compile("^[a-z0-9_]+$");
        Matcher matcher = pattern.matcher(key);
        if ( matcher.find() )
        {
            return true;
        }
        return false;
    }

    // local private method
    private static boolean delKey( Context context, String key )
    {
        String filePath = PseudoLocalStorage.getPathDir( context ) + "/" + key;

        File jsonFile = new File( filePath );
        // A missing file counts as success, so setKeyValue can call this to clear any previous
        // value before writing.
        if ( jsonFile.exists() )
        {
            long deletedSize = PseudoLocalStorage.getKeyFileSize( context, key );
            PseudoLocalStorage.currentAllSize -= deletedSize;
            if ( !jsonFile.delete() )
            {
                Log.e(LOG_TAG, "Err:can not delete old file");
                return false;
            }
        }
        // If the subtraction left the cache below zero, for example when it was still the -1
        // marker, the total is recounted from disk.
        if ( PseudoLocalStorage.currentAllSize < 0 )
        {
            try
            {
                PseudoLocalStorage.currentAllSize = PseudoLocalStorage
                        .getAllSize( context );
            }
            catch ( JSONException e )
            {
                Log.e(LOG_TAG, "Err: get size");
                PseudoLocalStorage.currentAllSize = 0;
            }
        }
        return true;
    }

    // local private method
    private static long getKeyFileSize( Context context, String key )
    {

        // Returns the on-disk length in bytes, or 0 when the key has no file, so a new key frees
        // nothing in setKeyValue's size check.
        String filePath = PseudoLocalStorage.getPathDir( context ) + "/" + key;

        File jsonFile = new File( filePath );
        if ( !jsonFile.exists() )
        {
            return 0;
        }
        return jsonFile.length();

    }

    // local private method
    private static JSONObject getFileListJSON( Context context )
    {
        // generate keylist JSON.
        String folder_path = PseudoLocalStorage.getPathDir( context );
        File folder = new File( folder_path );
        // Builds {"keys":[{"key":name,"size":bytes},...]} from the storage folder.
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();

        // A missing folder yields an object with an empty keys array rather than null, so callers
        // can still read TAG_KEYS.
        if ( !folder.exists() || !folder.isDirectory() )
        {
            Log.e(LOG_TAG, "Err:path not found.");
            try
            {
                json.put( TAG_KEYS, array );
            }
            catch ( JSONException e )
            {
                Log.e(LOG_TAG, "Err:add JSONArray.");
            }
            return json;
        }

        // Each plain file in the folder is listed under its file name, subdirectories are skipped,
        // and the order follows listFiles.
        for ( File keyFile : folder.listFiles() )
        {
            if ( keyFile.isDirectory() )
            {
                continue;
            }
            String keyStr = keyFile.getName();
            long fileSize = keyFile.length();

            JSONObject obj = new JSONObject();
            try
            {
                obj.put( TAG_KEY, keyStr );
                obj.put( TAG_SIZE, fileSize );
            }
            catch ( JSONException e )
            {
                continue;
            }

            array.put( obj );

        }
        try
        {
            json.put( TAG_KEYS, array );
        }
        catch ( JSONException e )
        {
            Log.e(LOG_TAG, "Err:add JSONArray.");
        }

        return json;
    }

    /**
     * Returns the cached total when it is positive, otherwise sums the sizes from getFileListJSON
     * and caches the result. Because only a positive cache is trusted, an empty store with a total
     * of 0 is recounted on every call.
     */
    private static long getAllSize( Context context ) throws JSONException
    {

        if ( 0 < currentAllSize )
        {
            return currentAllSize;
        }

        JSONObject listJson = getFileListJSON( context );

        // Sizes are read back from the listing; for files of 14 and 30 bytes the result is 44.
        JSONArray keyListArray = listJson.getJSONArray( TAG_KEYS );
        long result = 0;
        for ( int i = 0; i < keyListArray.length(); i++ )
        {
            JSONObject tmpObj = keyListArray.getJSONObject( i );
            long nowSize = tmpObj.getLong( TAG_SIZE );
            result += nowSize;
        }
        // Once cached, later calls skip the folder scan while writes and deletes adjust the total
        // directly.
        currentAllSize = result;
        return result;
    }
}
