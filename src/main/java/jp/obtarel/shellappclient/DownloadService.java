/*
 * Downloads one file per Intent, using the extras that DownloadUtil.startDownload puts in: url,
 * and either md5sum or cache. Cache requests go to the cache directory, and .ogg names there are
 * written under a .tmp name and renamed when the copy ends. Other requests go to the download
 * directory and must match md5sum, or the file is deleted. A verified .zip is then passed to
 * DownloadUtil.extractZipFile. HTTP, timeout, I/O and checksum failures log, delete the partial
 * file and return without retrying.
 */
package jp.obtarel.shellappclient;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread, so
 * only one download at a time touches the bundle field.
 */
public class DownloadService extends IntentService {

    // ログタグ
    private static final String TAG = "DownloadService";

    /**
     * Holds the current intent's extras so that md5sum can still be read after the copy; it is
     * reassigned at the start of each onHandleIntent.
     */
    private Bundle bundle;

    /**
     * IntentService needs a name for its worker thread, and the log tag is reused for it.
     */
    public DownloadService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        // IntentServiceはstartService(intent)を実行すると
        // onHandleIntent()が実行される
        // intentには任意でユーザが値を入れることが可能

        // Bundleオブジェクトを取り出す
        bundle = intent.getExtras();
        // An intent started without extras has no url, so there is nothing to download.
        if (bundle == null) {
            // 一応、bundleを検証
            Log.d(TAG, "bundle == null");
            return;
        }

        // ダウンロードURLを取り出す
        String fileURLString = bundle.getString("url");
        URL downloadURL;

        try {
            // A null or unparsable url extra raises MalformedURLException here, and the call
            // returns before any file is touched.
            downloadURL = new URL(fileURLString);
        } catch (MalformedURLException e) {
            Log.e(TAG, fileURLString + "をダウンロードすることができません。");
            e.printStackTrace();
            return;
        }

        // ファイル名を取り出す
        String filename = this.getFilenameFromURL(downloadURL);

        // getBoolean returns false when the extra is absent, so only intents sent without md5sum
        // take this branch, because startDownload puts cache=true only then.
        boolean isCache = bundle.getBoolean("cache");
        File baseDirectory;
        boolean needExtractOgg = false;

        if (isCache) {
            baseDirectory = DownloadUtil.getCacheDirectory(this);

            // OGGファイルの判定 (拡張子による判定)
            if(DownloadUtil.ENABLE_CACHE) {
                // The extension is the text after the last dot, lower-cased, so bgm.OGG matches; a
                // name without a dot gives -1 and is written straight to its final path.
                int index = filename.lastIndexOf(".");
                if(index != -1) {
                    String ext = filename.substring(index + 1).toLowerCase();
                    if ("ogg".equals(ext)) {
                        needExtractOgg = true;
                    }
                }
            }
        }
        else {
            baseDirectory = DownloadUtil.getDownloadDirectory(this);
        }

        // ダウンロードしたファイルの書き込み場所
        final String outputPath = baseDirectory.getPath() + "/" + filename;
        // Example: bgm.ogg in cache mode is written to the .../resources/bgm.ogg.tmp path first;
        // every other file uses its final path from the start.
        final String outputPathTemp = outputPath + (needExtractOgg ? ".tmp" : "");

        File outputFileTemp = new File(outputPathTemp);

        try {
            Log.d(TAG, filename);

            // コネクションを確立
            HttpURLConnection urlConn = (HttpURLConnection) downloadURL.openConnection();

            // コネクションをセットアップ
            // ユーザとのやり取りを許可しない
            urlConn.setAllowUserInteraction(false);
            // リダイレクトの自動処理を行う
            urlConn.setInstanceFollowRedirects(true);

            // リクエストのmethodをGETに設定する
            urlConn.setRequestMethod("GET");

            // タイムアウト時間の設定
            urlConn.setConnectTimeout(10000);
            // Both timeouts are 10000 ms; passing either one raises SocketTimeoutException, which
            // is caught at the end.
            urlConn.setReadTimeout(10000);

            Log.i(TAG, fileURLString + "のダウンロード開始");
            urlConn.connect();

            // レスポンスコードにより成功・失敗を判定
            // 200のときのみファイル読み込みを行う
            switch (urlConn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    // ダウンロード成功
                    break;
                default:
                    // ダウンロード失敗
                    Log.d(TAG, "HttpException");
                    Log.i(TAG, filename + "は正常にダウンロードできなかったので削除");
                    // Any status other than 200 removes whatever already sits at the output path
                    // and ends the call.
                    outputFileTemp.delete();
                    return;
            }

            // ファイルサイズの取得
            String lengthStr = urlConn.getHeaderField("Content-Length");
            Long fileLength = lengthStr != null ? Long.parseLong(lengthStr) : null;

            // 入力ストリームを作成
            InputStream is = urlConn.getInputStream();

            // ディレクトリを作成
            new File(outputFileTemp.getParent()).mkdirs();

            // 出力ストリームを作成
            final FileOutputStream output = isCache ? new FileOutputStream(outputPathTemp) : openFileOutput(filename, MODE_PRIVATE);

            // Cache downloads write to outputPathTemp directly. Other downloads use
            // openFileOutput, which writes the name into the app files directory. While
            // DOWNLOAD_BASE_DIRECTORY is null, getDownloadDirectory returns that same directory,
            // so outputFileTemp still names the written file.
            final DataInputStream dis = new DataInputStream(is);
            final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(output));

            // ダウンロード開始
            byte[] buffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until read returns -1; each write uses
            // bytesRead because the last chunk is usually shorter.
            for (int bytesRead; (bytesRead = dis.read(buffer)) != -1; ) {
                dos.write(buffer, 0, bytesRead);
            }

            dis.close();
            // Closing dos flushes the BufferedOutputStream; without it the existence and MD5
            // checks below would see an incomplete file.
            dos.close();

            // ダウンロードの検証

            // 1. 正常にダウンロードできたか検証
            if(outputFileTemp.exists()) {
                // OGG ファイル処理 (最終ファイル名に修正)
                if(needExtractOgg) {
                    // 最終ファイル名に rename
                    outputFileTemp.renameTo(new File(outputPath));
                }

                // 2. MD5Sum による検証 (キャッシュの場合はスキップ)
                if(isCache) {
                    Log.i(TAG, filename + "は正常にキャッシュできました");
                }
                else {
                    // Reads the field set at the start of this call; a null md5sum makes
                    // validateContentsMD5Sum return false, so the file is deleted.
                    String md5Sum = this.bundle.getString("md5sum");
                    if (DownloadUtil.validateContentsMD5Sum(outputFileTemp, md5Sum)) {
                        Log.i(TAG, filename + "は正常にダウンロードできました");
                    }
                    else {
                        // MD5 チェックエラー
                        Log.i(TAG, filename + "は正常にダウンロードできなかったので削除");
                        outputFileTemp.delete();
                        return;
                    }
                }
            }
            else {
                // 何らかの理由でファイルが存在しない
                Log.i(TAG, filename + "は正常にダウンロードできなかったので削除");
                outputFileTemp.delete();
                return;
            }

            // ZIPEXTRACTION
            String extension = Utils.getExtensionFromFileName(filename);
            if(extension.equals("zip")){
                // The verified archive is unpacked into the download directory; on success
                // extractZipFile writes the .md5 sidecar and deletes the archive.
                DownloadUtil.extractZipFile(this.getApplicationContext(), outputFileTemp);
            }

        } catch(SocketTimeoutException e) {
            // This catch must come before IOException, which SocketTimeoutException extends; in
            // the other order it would be unreachable and fail to compile.
            Log.d(TAG, "SocketTimeoutException");
            Log.i(TAG, filename + "は正常にダウンロードできなかったので削除");
            outputFileTemp.delete();
        } catch (IOException e) {
            Log.d(TAG, "IOException");
            Log.i(TAG, filename + "は正常にダウンロードできなかったので削除");
            outputFileTemp.delete();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i(TAG, "DownloadServiceは終了しました");
    }

    /**
     * URLからファイル名を抽出します。
     */
    protected String getFilenameFromURL(URL url) {
        // getFile returns the path plus any query. Example: /download/menu.zip?md5sum=abc has the
        // last segment menu.zip?md5sum=abc, which is cut at the ? to menu.zip.
        String path = url.getFile();
        String[] paths = path.split("/");
        String filename = paths[paths.length - 1];

        if (filename.indexOf("?") > -1) {
            filename = filename.substring(0, filename.indexOf("?"));
        }

        return filename;
    }
}
