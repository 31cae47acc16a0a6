/*
 * Drives MainActivity's head-photo and custom-photo calls end to end under Robolectric. Each call
 * starts TakePhotoActivity, which asks for permissions, launches the camera or the picker, may
 * launch CropImageActivity, and finally reports to Unity. The helpers play those screens in order:
 * photoActivity answers the permission request, photo answers the camera or picker, and crop
 * clicks a crop-screen button and feeds its result back. Outcomes are read from the images written
 * under a temporary persistent data path and from the UnitySendMessage log lines that sent parses.
 * A test must call a MainActivity entry point before photo, since photo reads the activity that
 * call started.
 */
package com.valrovan.game.lyj;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * A fresh folder per test holds the source JPEGs and serves as the persistent data path, so
     * output files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    private File dir;

    @Before
    public void start() throws IOException {
        // The head-photo params live in a static field, so they are reset here; otherwise values
        // set by SetPhotoParams in one test would still apply in the next.
        AndroidTools.staticHeadPhotoParams = new PhotoParams();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = tmp.newFolder();
        // Relative paths in the JSON params, such as h/raw.jpg, are resolved under this folder,
        // which is why size and the raw-path assertion join them with dir.
        main.SetPersistentDataPath(dir.getPath());
    }

    /** A JPEG, red on the left half and blue on the right. */
    static File jpeg(TemporaryFolder tmp, int w, int h) throws IOException {
        int[] c = new int[w * h];
        for (int i = 0; i < c.length; i++) {
            // Pixels are row-major, so i % w is the column: with w = 400, columns 0 to 199 are red
            // and 200 to 399 are blue.
            c[i] = i % w < w / 2 ? Color.RED : Color.BLUE;
        }
        File f = tmp.newFile();
        try (OutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(c, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        return f;
    }

    private String size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read; the tests treat -1x-1 as the result for a file that is missing
        // or holds no image.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(dir, path).getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    /** The params of the last message METHOD to Unity, or null. */
    private static JSONObject sent(String method) throws JSONException {
        JSONObject found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // Each log message is "Target.Method {json}", so the JSON starts after the first
            // space; its jsonParams field is itself a JSON string and is parsed a second time.
            JSONObject e = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
            // found is overwritten on every match, so the latest message wins; callers clear the
            // log first when an earlier round could also match.
            if (e.getString("methodName").equals(method)) {
                found = new JSONObject(e.getString("jsonParams"));
            }
        }
        return found;
    }

    /** Runs the TakePhotoActivity that MainActivity started, answering its permission request if it asks. */
    private TakePhotoActivity photoActivity(boolean grant) {
        TakePhotoActivity a = Robolectric.buildActivity(TakePhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Null means the activity asked for nothing and went straight on to the camera or picker.
        if (r == null) {
            return a;
        }
        // Drops activities started before the answer, so the next read of started activities sees
        // only what the answer leads to.
        shadowOf(a).clearNextStartedActivities();
        // A zeroed array reports every permission as granted, since PERMISSION_GRANTED is 0; the
        // denied branch fills it with -1, PERMISSION_DENIED.
        int[] results = new int[r.requestedPermissions.length];
        if (grant) {
            // Granting on the shadow application also makes any later permission check pass, not
            // just this callback.
            shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        } else {
            Arrays.fill(results, -1);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return a;
    }

    /** Plays the camera or the picker: answers with SRC, or cancels for null. */
    private TakePhotoActivity photo(File src) throws IOException {
        // Clears old Unity messages so that sent sees only this round.
        ShadowLog.clear();
        TakePhotoActivity a = photoActivity(true);
        ShadowActivity.IntentForResult q = shadowOf(a).getNextStartedActivityForResult();
        Intent data = null;
        // The camera writes to the file path the app chose, so the source is copied there rather
        // than returned in the result intent; the picker instead gets the file as the data URI.
        if (src != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(q.intent.getAction())) {
            Files.copy(src.toPath(), new File(PhotoTool.getPhotoFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (src != null) {
            data = new Intent().setData(Uri.fromFile(src));
        }
        // A null source cancels with no data, which the tests use to reach the cancel path.
        shadowOf(a).receiveResult(q.intent, src == null ? RESULT_CANCELED : RESULT_OK, data);
        return a;
    }

    /** Runs the crop screen that A started, clicks BUTTON and hands its result back. */
    private static void crop(TakePhotoActivity a, String button) {
        ShadowActivity.IntentForResult q = shadowOf(a).getNextStartedActivityForResult();
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, q.intent).setup().get();
        c.findViewById(c.getResources().getIdentifier(button, "id", c.getPackageName())).performClick();
        // Only the result code goes back; the crop screen's output is checked through the files it
        // writes.
        shadowOf(a).receiveResult(q.intent, shadowOf(c).getResultCode(), null);
    }

    @Test
    public void headPhotoFromCameraAndPickerIsCroppedOnConfirm() throws Exception {
        // The crop size, 120x90, has the same 4:3 ratio as the 400x300 source, so the whole image
        // is scaled and both halves survive.
        main.SetPhotoParams("{\"cropX\":120,\"cropY\":90,\"cropQuality\":80,\"rawPath\":\"h/raw.jpg\",\"cropPath\":\"h/crop.jpg\"}");
        File src = jpeg(tmp, 400, 300);
        main.TakeHeadPhoto();
        TakePhotoActivity a = photo(src);
        // Taking a head photo asks for the camera permission before anything is launched.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals(new File(dir, "h/raw.jpg").getPath(), PhotoTool.getPhotoFilePath());
        crop(a, "btn_confirm");
        Bitmap out = BitmapFactory.decodeFile(dir + "/h/crop.jpg");
        // At 120 wide, x = 10 lies in the red left half and x = 110 in the blue right half, both
        // at mid height y = 45.
        assertEquals("120x90 red blue", out.getWidth() + "x" + out.getHeight() + " " + ImageCropViewTest.color(out, 10, 45)
                + " " + ImageCropViewTest.color(out, 110, 45));
        // The message echoes the params without rawPath and adds actionTye; the escaped slash
        // comes from JSONObject.toString.
        assertEquals("{\"actionTye\":\"takeHeadPhoto\",\"cropX\":120,\"cropY\":90,\"cropQuality\":80,\"cropPath\":\"h\\/crop.jpg\"}",
                sent("OnHeadPhotoFinish").toString());
        assertTrue(a.isFinishing());

        // Deleting the earlier output lets the -1x-1 below prove that the back button writes
        // nothing.
        new File(dir, "h/crop.jpg").delete();
        main.SelecHeadPhoto();
        a = photo(src);
        crop(a, "btn_back");
        // Backing out of the crop sends no OnHeadPhotoFinish at all, yet the activity still
        // finishes.
        assertNull(sent("OnHeadPhotoFinish"));
        assertEquals("-1x-1", size("h/crop.jpg"));
        assertTrue(a.isFinishing());

        main.SelecHeadPhoto();
        crop(photo(src), "btn_confirm");
        assertEquals("120x90", size("h/crop.jpg"));
        assertEquals("selectHeadPhoto", sent("OnHeadPhotoFinish").getString("actionTye"));
    }

    @Test
    public void customPhotoFromCameraKeepsRawAndCutsSmallImage() throws Exception {
        // With bCut the raw file keeps its full size and a second image is scaled to cutSmallX by
        // cutSmallY.
        main.TakeCustomPhoto("{\"bCut\":true,\"cutSmallX\":32,\"cutSmallY\":24,\"rawPath\":\"c/raw.jpg\",\"cutPath\":\"c/cut.jpg\"}");
        TakePhotoActivity a = photo(jpeg(tmp, 400, 300));
        assertEquals("400x300", size("c/raw.jpg"));
        assertEquals("32x24", size("c/cut.jpg"));
        JSONObject m = sent("OnCustomPhotoFinish");
        // Booleans come back as 1 or 0; bCrop was not given and reads 0.
        assertEquals("takeCustomPhoto 1 1 0 32 24 c/raw.jpg c/cut.jpg", m.get("actionTye") + " " + m.get("bSuccess") + " " + m.get("bCut")
                + " " + m.get("bCrop") + " " + m.get("cutSmallX") + " " + m.get("cutSmallY") + " " + m.get("rawPath") + " " + m.get("cutPath"));
        assertTrue(a.isFinishing());

        // A cancelled camera still finishes the activity and reports bSuccess 0.
        main.TakeCustomPhoto("{\"rawPath\":\"c/raw.jpg\"}");
        assertTrue(photo(null).isFinishing());
        assertEquals(0, sent("OnCustomPhotoFinish").getInt("bSuccess"));
    }

    @Test
    public void pickedCustomPhotoIsCopiedAndCropDecidesSuccess() throws Exception {
        File src = jpeg(tmp, 400, 300);
        main.SelectCustomPhoto("{\"rawPath\":\"p/raw.jpg\"}");
        // Without bCrop no crop screen starts, and the activity finishes right after the pick.
        assertTrue(photo(src).isFinishing());
        assertEquals(1, sent("OnCustomPhotoFinish").getInt("bSuccess"));
        // The raw file is a byte-for-byte copy of the picked file, not a re-encoded image.
        assertTrue(Arrays.equals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(dir, "p/raw.jpg").toPath())));

        String json = "{\"bCrop\":true,\"cropX\":50,\"cropY\":40,\"cropPath\":\"p/crop.jpg\"}";
        main.SelectCustomPhoto(json);
        // With bCrop only confirming a crop of a valid image succeeds; back, a non-image file and
        // a cancelled pick each give bSuccess 0.
        crop(photo(src), "btn_confirm");
        assertEquals("50x40", size("p/crop.jpg"));
        assertEquals(1, sent("OnCustomPhotoFinish").getInt("bSuccess"));
        main.SelectCustomPhoto(json);
        crop(photo(src), "btn_back");
        assertEquals(0, sent("OnCustomPhotoFinish").getInt("bSuccess"));
        File text = tmp.newFile();
        Files.write(text.toPath(), "not an image".getBytes());
        main.SelectCustomPhoto(json);
        crop(photo(text), "btn_confirm");
        assertEquals(0, sent("OnCustomPhotoFinish").getInt("bSuccess"));

        main.SelectCustomPhoto(json);
        assertTrue(photo(null).isFinishing());
        assertEquals(0, sent("OnCustomPhotoFinish").getInt("bSuccess"));
    }

    @Test
    public void pickedUriThatNamesNoFileFailsTheCustomPhoto() throws Exception {
        String downloads = "com.android.providers.downloads.documents";
        ProviderInfo info = new ProviderInfo();
        info.authority = downloads;
        info.packageName = "downloads";
        info.name = "Documents";
        // Registering a provider that answers the documents-provider interface for this authority
        // lets the platform recognise the second URI as a document URI.
        shadowOf(main.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(main.getPackageManager()).addIntentFilterForProvider(new ComponentName("downloads", "Documents"),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Neither a FileProvider content URI nor a downloads document URI resolves to a readable
        // file here, and both must fail.
        Uri[] picked = {FileProvider.getUriForFile(main, "com.valrovan.game.lyj.fileprovider", jpeg(tmp, 40, 30)),
                DocumentsContract.buildDocumentUri(downloads, "msf:12")};
        for (Uri uri : picked) {
            main.SelectCustomPhoto("{\"rawPath\":\"p/raw.jpg\"}");
            TakePhotoActivity a = photoActivity(true);
            // Cleared after photoActivity so that only the answer to this pick is in the log.
            ShadowLog.clear();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK, new Intent().setData(uri));
            assertEquals(0, sent("OnCustomPhotoFinish").getInt("bSuccess"));
        }
    }

    @Test
    public void deniedPermissionsShowTheWarnDialogWhoseButtonOpensSettings() {
        main.SelecHeadPhoto();
        // Denied permissions leave the activity open with a warning dialog and start neither the
        // camera nor the picker.
        TakePhotoActivity a = photoActivity(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(main.getResources().getIdentifier("warn_content_moudle", "string", main.getPackageName())),
                shadowOf(dialog).getMessage());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cutSmallImageScalesOrReportsFailure() throws Exception {
        String src = jpeg(tmp, 400, 300).getPath();
        // An explicit cutSmallX and cutSmallY are used as given: 400x300 becomes 30x40, so the
        // aspect ratio is not kept.
        main.CutSmallImage("{\"srcPath\":\"" + src + "\",\"dstPath\":\"" + dir + "/s/a.jpg\",\"cutSmallX\":30,\"cutSmallY\":40}");
        assertEquals("30x40", size("s/a.jpg"));
        // When the call gives no size, it comes from SetPhotoParams, here 20x10.
        main.SetPhotoParams("{\"cutSmallX\":20,\"cutSmallY\":10}");
        main.CutSmallImage("{\"srcPath\":\"" + src + "\",\"dstPath\":\"" + dir + "/s/b.jpg\"}");
        assertEquals("20x10", size("s/b.jpg"));
        assertNull(sent("OnShowErrorMsg"));

        String failed = main.getString(main.getResources().getIdentifier("get_portrait_failed", "string", main.getPackageName()));
        File text = tmp.newFile();
        Files.write(text.toPath(), "not an image".getBytes());
        // A missing file and a file that is not an image both report the get_portrait_failed
        // string and write no output.
        for (String bad : new String[]{dir + "/missing.jpg", text.getPath()}) {
            ShadowLog.clear();
            main.CutSmallImage("{\"srcPath\":\"" + bad + "\",\"dstPath\":\"" + dir + "/s/c.jpg\"}");
            assertEquals(failed, sent("OnShowErrorMsg").getString("content"));
            assertEquals("-1x-1", size("s/c.jpg"));
        }
    }
}
