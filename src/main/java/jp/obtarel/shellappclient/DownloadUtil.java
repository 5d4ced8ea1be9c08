/*
 * Works out which listed resources are missing or stale and queues them for DownloadService.
 * fetchDownloadFileList fetches the resource-list JSON and merges its files array with the arrays
 * whose keys are flagged in the download SharedPreferences. Each entry then lands in one of three
 * cases: already extracted because its .md5 sidecar matches, downloaded but not yet extracted so
 * it is extracted now, or still to be downloaded. The returned maps of url, md5sum and size feed
 * the space checks and startDownload, which starts one DownloadService intent per entry. Both
 * directories are resolved on first use and kept in DirectoryHolder.
 */
package jp.obtarel.shellappclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import jp.obtarel.shellappclient.local.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtil {
    // ログタグ設定用
    private static final String TAG = "DownloadUtil";

    private static int VERSION_OREO = 26;

    /** リソース一覧 JSON の URL */
    private static final String RESOURCES_JSON_URL_SERVICE = "https://cdn.example/assets/resources/android.json";
    /**
     * Built during class initialization from the Config singleton, so Config must already supply
     * its endpoint when DownloadUtil is first used.
     */
    private static final String RESOURCES_JSON_URL_SANDBOX = Config.getInstance().getEndpointURL() + "/assets/resources/android.json";

    private static final String RESOURCES_DIR_SERVICE = "https://cdn.example/assets/resources/android/download/";
    private static final String RESOURCES_DIR_SANDBOX = Config.getInstance().getEndpointURL() + "/assets/resources/android/download/";

    /**
     * The array under this key is always merged; other top-level keys are merged only when
     * shouldDownload returns true for them.
     */
    private static final String RESOURCES_JSON_DEFAULT_KEY = "files";

    /** ダウンロード保存ディレクトリ (null の場合は、Context.getFilesDir() が使われる) */
    private static final String DOWNLOAD_BASE_DIRECTORY = null;

    /** キャッシュ保存ディレクトリ (空の場合は、Context.getCacheDir() が使われる) */
    private static final String CACHE_BASE_DIRECTORY = "resources";

    /** SharedPreferences の名前 */
    public static final String SHARED_PREFERENCES_NAME = "download";

    private static BroadcastReceiver _broadcastReceiver = null;

    /** ダウンロードマージン (20 MB) */
    public static final long DOWNLOAD_MARGIN = 20 * 1024 * 1024;

    /** External Data のダウンロードを有効にするフラグ */
    public static final boolean ENABLE_EXTERNAL = false;

    /** リソースキャッシュを有効にするフラグ */
    public static final boolean ENABLE_CACHE = true;

    /*
     * リソース一覧 JSON を取得して返す
     */
    public static JSONObject fetchResourcesJson() throws DownloadUtilException, IOException, JSONException {
        // The ts value has hour resolution, so the request URL stays the same within an hour and
        // changes between hours.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        String date = sdf.format(new Date());
        String resourcesJsonUrl;
        // Only the server type prod_service uses the fixed service URL; any other value uses the
        // endpoint from Config.
        if (Config.getInstance().getServerType().equals("prod_service")) {
            resourcesJsonUrl = RESOURCES_JSON_URL_SERVICE + "?ts=" + date;
        } else {
            resourcesJsonUrl = RESOURCES_JSON_URL_SANDBOX + "?ts=" + date;
        }

        Log.i(TAG, resourcesJsonUrl);

        HttpURLConnection conn = (HttpURLConnection) new URL(resourcesJsonUrl).openConnection();
        conn.setRequestMethod("GET");
        conn.connect();
        
        // The content type must equal application/json exactly; a mismatch, like a non-200 status,
        // closes the connection and throws DownloadUtilException.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || !conn.getContentType().equals("application/json")) {
            conn.disconnect();
            throw new DownloadUtilException("JSON形式でない");
        }

        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        while (true) {
            int len = bis.read(buf);
            if (len == -1) break;
            if (len > 0) bos.write(buf, 0, len);
        }
        bis.close();
        conn.disconnect();

        // The body is decoded with the platform default charset; a malformed body throws
        // JSONException to the caller.
        return new JSONObject(new String(bos.toByteArray()));
    }


    public static ArrayList<HashMap<String, String>> fetchDownloadFileList(Context context) throws JSONException, IOException, DownloadUtilException {
    	JSONObject resourceList = fetchResourcesJson();
        JSONArray files = new JSONArray();

        for(Iterator<String> iterator = resourceList.keys(); iterator.hasNext();) {
            String key = iterator.next();

            // 配列 (files) または、
            // 独自のフラグ (shouldDownload() が true を返すもの) のみ、配列要素の展開を行う
            if(RESOURCES_JSON_DEFAULT_KEY.equals(key) || DownloadUtil.shouldDownload(context, key)) {
                // A value that is not an array throws ClassCastException here, and the empty catch
                // skips it, so files never receives it.
                try {
                    JSONArray keyFiles = (JSONArray)resourceList.get(key);
                    for(int i = 0; i < keyFiles.length(); i++) {
                        files.put(keyFiles.get(i));
                    }
                }
                catch(Exception e) {
                }
            }
        }

        return fetchDownloadFileList(context, files);
    }

    /**
     * JSON ファイルを読み込んで
     * ダウンロードすべきファイルがあるかどうかをチェックする
     *
     */
    public static ArrayList<HashMap<String, String>> fetchDownloadFileList(Context context, JSONArray files) throws JSONException {
        String resourcesDir;

        // ダウンロード元の決定
        if(Config.getInstance().getServerType().equals("prod_service")) {
            // サービスサーバ場合
            resourcesDir = RESOURCES_DIR_SERVICE;
        } else {
            // サービス以外
            resourcesDir = RESOURCES_DIR_SANDBOX;
        }

        // Entries are stored in the download directory under their base name only.
        File saveDirectory = getDownloadDirectory(context);

        ArrayList<HashMap<String, String>> downloadfileInfoList = new ArrayList<HashMap<String, String>>();

        for(int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String filenameWithDirectories = file.getString("filename");    // JSONの filename には, assets/foo/menu.png など, ディレクトリ名が含まれている.
            String filename = Utils.getFilenameFromPath(filenameWithDirectories);
            String md5sum = file.getString("md5sum");
            String filesize = file.getString("size");
            // Example: base name menu.zip with md5sum abc gives resourcesDir +
            // menu.zip?md5sum=abc; DownloadService strips the query and saves the file as
            // menu.zip.
            String url = resourcesDir + filename + "?md5sum=" + md5sum;

            // 保存先のファイル
            File filePath = new File(saveDirectory, filename);

            // 展開済みかつ MD5 Sum 一致
            if(validateStoredMD5Sum(filePath, md5sum)) {
                // 既にダウンロードされている (md5sum が一致し正常に展開されている)
                Log.i(TAG, filename + "は正常に展開されています。");
            }
            else if(validateContentsMD5Sum(filePath, md5sum)) {
                //MD5 は成功したが、展開はされていない
                Log.i(TAG, filename + "は正常にダウンロードされています。");
                // A successful extraction writes the sidecar and deletes the archive, so the next
                // check of this entry takes the first branch.
                extractZipFile(context, filePath);
            }
            else {
                // ダウンロードされておらず、または MD5 も failed
                Log.i(TAG, filename + "は適切にダウンロードされていません。");

                // Removes a mismatched archive and its sidecar so that neither passes a later
                // check; names that are not .zip are left untouched.
                deleteZipFile(context, filePath);

                HashMap<String, String> downloadfileInfoHash = new HashMap<String, String>();
                downloadfileInfoHash.put("url", url);
                downloadfileInfoHash.put("md5sum", md5sum);
                downloadfileInfoHash.put("size", filesize);
                // size stays the raw JSON string; calculateNecessaryBytes later parses it and
                // multiplies it by 1024.
                downloadfileInfoList.add(downloadfileInfoHash);
            }
        }

        return downloadfileInfoList;
    }

    /**
     * Returns the string MD5.crypt produces for the file, or null when the file cannot be opened
     * or hashing throws; the stream is closed after hashing whether or not hashing failed.
     */
    private static String calculateMD5Sum(File file) {
        FileInputStream fis;

        try {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;       // ファイルが存在しないのでチェックサム計算処理を行わない
        }

        String md5Sum;

        try {
            md5Sum = MD5.crypt(fis);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5Sum = null;
        }
        catch (IOException e) {
            e.printStackTrace();
            md5Sum = null;
        }

        try {
            fis.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return md5Sum;
    }

    /**
     * 与えられたファイルの MD5 Sum が一致するかを検証する
     */
    public static boolean validateContentsMD5Sum(File file, String expectMD5Sum) {
        if(file.exists()) {
            // A null from calculateMD5Sum never equals a non-null expectation, so unreadable files
            // fail; a null expectation fails as well.
            if(expectMD5Sum != null && expectMD5Sum.equals(calculateMD5Sum(file))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 与えられたファイルと同名の ".md5" ファイルの MD5 Sum が一致するかを検証する
     */
    public static boolean validateStoredMD5Sum(File file, String expectMD5Sum) {
        // The sidecar path comes from Utils.replaceExtension with .md5. extractZipFile writes it
        // only after a successful extraction, so a match means an archive with this hash was
        // unpacked, even though the archive itself is gone.
        File md5File = new File(Utils.replaceExtension(file.getPath(), ".md5"));

        if (!md5File.exists()) {
            return false;   // ファイルが存在しない
        }

        String md5SumPrevious = Utils.readContents(md5File);

        if(md5SumPrevious != null && md5SumPrevious.equals(expectMD5Sum)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * ZIP ファイルを展開し、同名の .md5 にチェックサムを記録する
     */
    public static void extractZipFile(Context context, File file) {
        // Only .zip names are unpacked; others log an error and return without touching the file.
        if(!"zip".equals(Utils.getExtensionFromFileName(file.getName()))) {
            Log.e(TAG, file + "は .zip ファイルではありません。");
            return;
        }

        try {
            // ZipUtil.extract unpacks into the download directory and returns the created paths,
            // which are only logged.
            List<String> files = ZipUtil.extract(context, file, getDownloadDirectory(context));

        
            // 展開されたファイルをログ出力
            Iterator<String> fileItor = files.iterator();
            while(fileItor.hasNext()){
                Log.d(TAG, fileItor.next());
            }
            
            Log.i(TAG, file + "は正常に展開出来ました。");

            // チェックサムの記録 (展開が正常に行われた場合のみ処理する)
            {
                // The hash must be taken before the archive is deleted below; it is the archive's
                // own hash, which is what the resource list's md5sum is compared against.
                String md5Sum = calculateMD5Sum(file);
                File md5File = new File(Utils.replaceExtension(file.getPath(), ".md5"));

                md5File.createNewFile();

                Utils.writeContents(md5File, md5Sum);
            }

            Log.i(TAG, file + "を削除します。");
            // If extraction throws, neither the sidecar is written nor this delete runs, so the
            // archive stays and the next fetchDownloadFileList extracts it again through
            // validateContentsMD5Sum.
            file.delete();
        }
        catch(ZipException e){
            e.printStackTrace();
            Log.e(TAG, file + "不正なパス指定");
        }
        catch(IOException e){
            e.printStackTrace();
            Log.i(TAG, file + "は正常に展開出来ませんでした。");
        }
    }

    /**
     * ZIP ファイルを削除します
     */
    public static void deleteZipFile(Context context, File file) {
        if(!"zip".equals(Utils.getExtensionFromFileName(file.getName()))) {
            Log.e(TAG, file + "は .zip ファイルではありません。");
            return;
        }

        // Each file is removed on its own check, so a sidecar left without its archive is cleared
        // too.
        File md5File = new File(Utils.replaceExtension(file.getPath(), ".md5"));

        if (file.exists()) {
            file.delete();
        }

        if (md5File.exists()) {
            md5File.delete();
        }
    }

    public static void startDownload(Context context, ArrayList<HashMap<String, String>> downloadFileInfoList) {
        Iterator<HashMap<String, String>> itor = downloadFileInfoList.iterator();
        while(itor.hasNext()){
            HashMap<String, String> map = itor.next();
            // Passing the md5sum keeps these intents out of DownloadService's cache mode.
            startDownload(context, map.get("url"), map.get("md5sum"));
        }
    }

    /**
     * DownloadService スタートさせる
     */
    public static void startDownload(Context context, String url, String md5sum){

        Log.i(TAG, "ダウンロード開始: " + url);

        Intent download = new Intent(context, DownloadService.class);
        download.putExtra("url", url);    // DownloadServiceにurlを渡す

        // A null md5sum switches DownloadService to cache mode: the file goes to the cache
        // directory with no checksum check.
        if(md5sum != null) {
            download.putExtra("md5sum", md5sum);
        }
        else {
            // cache 用のダウンロード
            download.putExtra("cache", true);
        }

        // Each call queues one intent, and IntentService handles queued intents one after another.
        context.startService(download);
    }

    /**
     * 指定のキーのリソースをダウンロードすべきかを SharedPreferences から取得する
     * @param context Context
     * @param path リソース一覧 JSON のキー
     * @return true であればダウンロードすべき
     */
    public static boolean shouldDownload(Context context, String path) {
        SharedPreferences sf = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Keys that were never stored default to false, so unflagged JSON keys are not merged.
        boolean shouldExtract = sf.getBoolean(path, false);

        return shouldExtract;
    }

    public static long calculateNecessaryBytes(List<HashMap<String, String>> downloadURLInfoList) {
        long length = 0;
        for(HashMap<String, String> downloadFileInfo : downloadURLInfoList) {
            // Example: sizes 100 and 50 give 150 × 1024 = 153600 bytes, doubled to 307200. A
            // missing or non-numeric size throws NumberFormatException.
            length += Long.parseLong(downloadFileInfo.get("size")) * 1024;
        }

        length *= 2;

        return length;
    }

    public static boolean hasEnoughDownloadableSpace(Context context, List<HashMap<String, String>> downloadURLInfoList) {
        long need = calculateNecessaryBytes(downloadURLInfoList);

        return hasEnoughDownloadableSpace(context, need);
    }

    public static boolean hasEnoughDownloadableSpace(Context context, long needBytes) {
        // The comparison is strict: with 307200 needed, usable space must exceed 307200 + 20971520
        // = 21278720 bytes.
        return needBytes + DOWNLOAD_MARGIN < getDownloadableSpace(context);
    }

    public static boolean hasEnoughCacheableSpace(Context context, long needBytes) {
        return needBytes + DOWNLOAD_MARGIN < getCacheableSpace(context);
    }

    public static long getDownloadableSpace(Context context) {
        File directory = getDownloadDirectory(context);

        // A null directory counts as zero space, which makes the hasEnough checks false for any
        // non-negative need.
        return directory == null ? 0 : directory.getUsableSpace();
    }

    public static long getCacheableSpace(Context context) {
        File directory = getCacheDirectory(context);

        return directory == null ? 0 : directory.getUsableSpace();
    }

    /**
     * Stores both directories in static fields on the first request; later calls return the same
     * File whatever Context they pass.
     */
    private static class DirectoryHolder {
        private static File downloadDirectory;
        private static File cacheDirectory;

        public static File getDownloadDirectory(Context context) {
            if(downloadDirectory == null) {
                File base = context.getFilesDir();

                // DOWNLOAD_BASE_DIRECTORY is null, so the files directory itself is used.
                if(DOWNLOAD_BASE_DIRECTORY != null && !DOWNLOAD_BASE_DIRECTORY.isEmpty()) {
                    downloadDirectory = new File(base, DOWNLOAD_BASE_DIRECTORY);
                }
                else {
                    downloadDirectory = base;
                }
            }

            return downloadDirectory;
        }

        public static File getCacheDirectory(Context context) {
            if(cacheDirectory == null) {
                File base = context.getCacheDir();

                if(CACHE_BASE_DIRECTORY.isEmpty()) {
                    cacheDirectory = base;
                }
                else {
                    // With CACHE_BASE_DIRECTORY set to resources, this is a subdirectory of the
                    // cache directory; DownloadService creates it with mkdirs before writing.
                    cacheDirectory = new File(base, CACHE_BASE_DIRECTORY);
                }
            }

            return cacheDirectory;
        }
    }

    public static File getDownloadDirectory(Context context) {
        return DirectoryHolder.getDownloadDirectory(context);
    }

    public static File getCacheDirectory(Context context) {
        return DirectoryHolder.getCacheDirectory(context);
    }

    public static void clearCache(Context context) {
        // キャッシュディレクトリに存在するすべてのファイル/ディレクトリを削除
        Utils.deleteRecursively(getCacheDirectory(context));
    }
}
