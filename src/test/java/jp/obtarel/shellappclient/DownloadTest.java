/*
 * Each test starts TestServer before DownloadUtil loads, and clears DownloadUtil's remembered
 * directory so it takes this test's files dir. Some tests drive the flow from the activity's
 * dialogs through DownloadService. Others call fetchDownloadFileList directly with a hand-made
 * list of zips. Results are checked as files present or gone in the files dir, and as .md5 markers
 * left after extraction.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import jp.co.zenvanex.gbf.R;

/** Resource downloads (list, confirm, DownloadService, checksums, extraction) and leftover .ogg removal. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The checksum of the sound.zip that TestServer serves. After extraction, the sound.md5 marker
     * holds this value.
     */
    private static final String SOUND_MD5 = "7143cb3236af9a432060ebb17ccbd0af";
    private Application application;
    private File files;

    @Before
    public void setUp() throws Exception {
        TestServer.start(); // before DownloadUtil, whose list URLs take the endpoint when loaded
        application = RuntimeEnvironment.getApplication();
        // DownloadUtil keeps the first files dir it meets; Robolectric gives every test its own.
        ReflectionHelpers.setStaticField(Class.forName(DownloadUtil.class.getName() + "$DirectoryHolder"), "downloadDirectory", null);
        // With the holder cleared, this call records this test's files dir, as the assert checks.
        files = DownloadUtil.getDownloadDirectory(application);
        assertEquals(application.getFilesDir(), files);
    }

    private void runService(Intent intent) throws Exception {
        // create then startCommand hands the intent to the service. waitFor polls until the
        // service has stopped itself, since the test does not take the work to be done when
        // startCommand returns.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        assertTrue(TestServer.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
    }

    @Test
    public void listAtStartIsConfirmedDownloadedCheckedAndExtracted() throws Exception {
        ActivityController<ShellAppClientActivity> controller = TestServer.startApp("p8");
        String title = application.getString(R.string.downloadconfirm_dialog_title);
        // The confirm message shows the total formatted by formatBytes: 3 * 1024 * 2 = 6144 bytes.
        assertTrue(shadowOf(TestServer.dialog(title)).getMessage().toString().contains(Utils.formatBytes(3 * 1024 * 2)));
        TestServer.press(title, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(application).getNextStartedService();
        // The started intent must resolve to a service the package declares.
        assertNotNull(application.getPackageManager().resolveService(intent, 0));

        runService(new Intent(intent).putExtra("md5sum", "0")); // a download with another checksum is deleted
        assertFalse(new File(files, "sound.zip").exists());
        assertFalse(new File(files, "sound.md5").exists());

        // With the right checksum, the zip is extracted, its .md5 marker written and the zip
        // deleted. The list then has nothing left to fetch.
        runService(intent);
        assertEquals(2510, new File(files, "sound/se_sample.ogg").length());
        assertEquals(SOUND_MD5, Utils.readContents(new File(files, "sound.md5")));
        assertFalse(new File(files, "sound.zip").exists());
        assertTrue(DownloadUtil.fetchDownloadFileList(application).isEmpty());

        File cached = new File(DownloadUtil.getCacheDirectory(application), "cached.ogg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // Pausing and stopping the activity removes cached.ogg from the cache directory.
        controller.pause().stop();
        assertFalse(cached.exists());
    }

    @Test
    public void badListShowsJsonError() throws Exception {
        // The list's optional set "malformed" (entries without checksum) is read once flagged.
        application.getSharedPreferences(DownloadUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("malformed", true).commit();
        // The JSON error dialog appears instead of the confirm dialog. After pressing OK, the
        // confirm dialog is not showing.
        TestServer.startApp("p8");
        TestServer.press(application.getString(R.string.jsonerror_dialog_title), AlertDialog.BUTTON_POSITIVE);
        assertNull(TestServer.showing(application.getString(R.string.downloadconfirm_dialog_title)));
    }

    @Test
    public void confirmWithoutSpaceShowsNoSpaceDialog() throws Exception {
        ShellAppClientActivity activity = TestServer.startApp(null).get();
        HashMap<String, String> huge = new HashMap<>();
        huge.put("url", TestServer.start() + "/assets/resources/android/download/sound.zip");
        huge.put("md5sum", SOUND_MD5);
        // The size is the usable space divided by 1024. If it is read in units of 1024 bytes, the
        // download needs all the free space and must be refused.
        huge.put("size", String.valueOf(files.getUsableSpace() / 1024));
        Bundle args = new Bundle();
        args.putSerializable("download_list", new ArrayList<>(List.of(huge)));
        activity.showDialog(ShellAppClientActivity.DOWNLOAD_CONFIRM_DIALOG, args);
        TestServer.press(application.getString(R.string.downloadconfirm_dialog_title), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(TestServer.dialog(application.getString(R.string.downloadnospace_dialog_title)));
        // Refusing the download means no service is started.
        assertNull(shadowOf(application).getNextStartedService());
    }

    /**
     * Writes a zip with one entry whose contents are its own name. It returns the checksum of the
     * whole file as MD5.crypt computes it.
     */
    private String zip(String name, String entry) throws Exception {
        File file = new File(files, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes());
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return MD5.crypt(in);
        }
    }

    private static JSONObject entry(String name, String md5) throws Exception {
        // Entries live under assets/x/, and the size is always the string "1".
        return new JSONObject().put("filename", "assets/x/" + name).put("md5sum", md5).put("size", "1");
    }

    @Test
    public void listExtractsGoodZipsRefetchesBadOnesAndRefusesEntriesOutside() throws Exception {
        // bad.zip exists locally, but its listed checksum "0" cannot match. So it is deleted and
        // returned as needing a download.
        zip("bad.zip", "b.txt");
        // The three cases: good.zip matches, bad.zip does not, and slip.zip matches but holds an
        // entry that climbs out of the directory.
        JSONArray list = new JSONArray().put(entry("good.zip", zip("good.zip", "good/a.txt")))
                .put(entry("bad.zip", "0")).put(entry("slip.zip", zip("slip.zip", "../slip.txt")));

        List<HashMap<String, String>> needed = DownloadUtil.fetchDownloadFileList(application, list);
        assertEquals(1, needed.size());
        assertTrue(needed.get(0).get("url").contains("/bad.zip?md5sum="));
        assertFalse(new File(files, "bad.zip").exists());
        assertTrue(new File(files, "good/a.txt").exists());
        assertFalse(new File(files, "good.zip").exists());
        // The ../slip.txt entry is not written beside the files dir, and no marker is left for it.
        // Yet slip.zip is not listed as needed either, since only bad.zip is.
        assertFalse(new File(files.getParentFile(), "slip.txt").exists());
        assertFalse(new File(files, "slip.md5").exists());

        // good.zip is gone but its .md5 marker matches: not listed again.
        assertEquals(1, DownloadUtil.fetchDownloadFileList(application, list).size());
    }

    @Test
    public void leftoverOggFilesAreDeletedAfterConfirm() throws Exception {
        // The files named old with .ogg, .md5 and .zip endings are all removed after the confirm,
        // while keep.txt stays.
        File[] removed = {new File(files, "old.ogg"), new File(files, "old.md5"), new File(files, "old.zip")};
        for (File file : removed) {
            assertTrue(file.createNewFile());
        }
        File kept = new File(files, "keep.txt");
        assertTrue(kept.createNewFile());
        TestServer.startApp(null);
        TestServer.press(application.getString(R.string.title_delete_ogg), AlertDialog.BUTTON_POSITIVE);
        // Removal is polled with waitFor, because the test does not take it to be done when press
        // returns.
        assertTrue(TestServer.waitFor(() -> !removed[0].exists() && !removed[1].exists() && !removed[2].exists()));
        assertTrue(kept.exists());
    }
}
