/*
 * Robolectric tests drive MainActivity's data calls the way Unity would and read the JSON replies
 * back from the log through Host.sent and Host.last. They cover photo and crop parameters with
 * their defaults, AMR voice recording and playback, package info, reading APK assets, and the
 * reply to an unknown extension method. Each test starts from Host.start, so the static parameters
 * begin at the defaults Host.launch sets.
 */
package com.valrovan.game.lyj;

import static com.valrovan.game.lyj.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Test
    public void photoParamsRoundTripWithDefaultsForMissingKeys() throws Exception {
        MainActivity a = start();
        a.SetPhotoParams("{\"cropX\":300,\"cropY\":200,\"cropQuality\":90,\"cutSmallX\":32,\"cutSmallY\":48,\"cutSmallQuality\":70,\"rawPath\":\"r.jpg\",\"cropPath\":\"c.jpg\"}");
        a.GetPhotoParams();
        assertEquals("{\"cropX\":300,\"cropY\":200,\"cropQuality\":90,\"cutSmallX\":32,\"cutSmallY\":48,\"cutSmallQuality\":70,\"rawPath\":\"r.jpg\",\"cropPath\":\"c.jpg\"}",
                last("OnGetPhotoParams"));
        // A partial JSON replaces the whole parameter set rather than merging with it: every key
        // it leaves out returns to its default, not to the value set just before.
        a.SetPhotoParams("{\"cutSmallY\":128}");
        a.GetPhotoParams();
        assertEquals("{\"cropX\":256,\"cropY\":256,\"cropQuality\":100,\"cutSmallX\":64,\"cutSmallY\":128,\"cutSmallQuality\":100,\"rawPath\":\"tmp\\/image_raw.jpg\",\"cropPath\":\"tmp\\/image_crop.jpg\"}",
                last("OnGetPhotoParams"));
        // cropBorder 40.7 is read back as 40, so the border is kept as a whole number, while
        // cropRadio keeps its fraction.
        a.SetPhotoCropParams("{\"cropRadio\":0.75,\"cropBorder\":40.7,\"maxCropScale\":3,\"bufferSize\":1024}");
        a.GetPhotoCropParams();
        assertEquals("{\"cropRadio\":0.75,\"cropBorder\":40,\"maxCropScale\":3,\"bufferSize\":1024}", last("OnGetPhotoCropParams"));
        a.SetPhotoCropParams("{\"maxCropScale\":2}");
        a.GetPhotoCropParams();
        // The omitted keys come back as the values Host.launch writes before each test: radio 1,
        // border 80 and a buffer of 512 * 1024 = 524288.
        assertEquals("{\"cropRadio\":1,\"cropBorder\":80,\"maxCropScale\":2,\"bufferSize\":524288}", last("OnGetPhotoCropParams"));
    }

    @Test
    public void amrVoiceStopAnswersTimeAndPathCancelAnswersNothing() throws Exception {
        MainActivity a = start();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = a.getFilesDir() + "/voice/v.amr";
        a.SetRecordParamsAMR("{\"maxTime\":2.5,\"bitRate\":12200,\"sampleRate\":16000,\"channelNum\":2}");
        // maxTime 2.5 comes back as 2, so the record length is kept as a whole number.
        assertEquals("{\"maxTime\":2,\"bitRate\":12200,\"sampleRate\":16000,\"channelNum\":2}", a.GetRecordParamsAMR());
        long before = System.currentTimeMillis();
        a.StartRecordVoiceAMR(path);
        ShadowMediaRecorder recorder = shadowOf(AudioRecoderUtils.Instance().mMediaRecorder);
        assertEquals(path, recorder.getOutputPath());
        assertEquals(Arrays.asList(16000, 2, 12200),
                Arrays.asList(recorder.getAudioSamplingRate(), recorder.getAudioChannels(), recorder.getAudioEncodingBitRate()));
        a.StopRecordVoiceAMR();
        long took = System.currentTimeMillis() - before;
        JSONObject end = new JSONObject(last("OnRecordVoiceEndAMR"));
        assertEquals(path, end.getString("path"));
        // The reported time can't exceed the wall time measured around the start and stop calls.
        assertTrue(end.getLong("time") >= 0 && end.getLong("time") <= took);
        a.StartRecordVoiceAMR(path);
        a.CancelRecordVoiceAMR();
        // A stop after a cancel must send no second end message, so the count stays at the one
        // from the first recording.
        a.StopRecordVoiceAMR();
        assertEquals(1, sent("OnRecordVoiceEndAMR").size());
        a.SetRecordParamsAMR("{\"maxTime\":0.05,\"bitRate\":12200,\"sampleRate\":8000,\"channelNum\":1}");
        a.StartRecordVoiceAMR(path);
        // The 60 ms wait runs past the 0.05 maxTime; the test then expects the end message to
        // report 150.
        Thread.sleep(60);
        a.StopRecordVoiceAMR();
        assertEquals(150, new JSONObject(last("OnRecordVoiceEndAMR")).getLong("time"));
        // Robolectric's media player needs media info registered for a data source before it can
        // prepare it; here the file gets a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        a.PlayVoiceAMR(path);
        assertTrue(AudioRecoderUtils.Instance().mp.isPlaying());
        a.StopVoiceAMR();
        assertFalse(AudioRecoderUtils.Instance().mp.isPlaying());
    }

    @Test
    public void packageInfoOfThisAppAndOfAnArchive() {
        MainActivity a = start();
        String app = "{\"packageName\":\"com.valrovan.game.lyj\",\"appName\":\"lyj\",\"versionName\":\"1.0\",\"codeName\":1";
        // Only the no-argument form adds the SDK level and the release string; the rest of the
        // JSON is shared with the archive form.
        assertEquals(app + ",\"versionSDK\":" + Build.VERSION.SDK_INT + ",\"versionRelease\":\"" + Build.VERSION.RELEASE + "\"}", a.GetPackageInfo());
        assertEquals(app + "}", a.GetPackageInfo("target/android/resources.ap_"));
        // A file that isn't a package archive gives an empty string, not null.
        assertEquals("", a.GetPackageInfo("pom.xml"));
    }

    @Test
    public void assetsReadListAndExist() {
        MainActivity a = start();
        assertEquals("hello assets\n", new String(a.ReadApkFileBytes("data/hello.txt")));
        assertNull(a.ReadApkFileBytes("data/none.txt"));
        // The bytes are decoded with the named charset; an unknown charset name yields null
        // instead of throwing.
        assertEquals("你好", a.ReadApkFileText("data/gbk.txt", "GBK"));
        assertNull(a.ReadApkFileText("data/gbk.txt", "no-such-charset"));
        List<String> data = Arrays.asList(a.ListApkDirFiles("data"));
        assertTrue(data.contains("hello.txt") && data.contains("gbk.txt"));
        assertTrue(a.IsApkFileExist("data/gbk.txt"));
        // Asset lookup is case-sensitive and needs the path from the assets root, so a bare file
        // name is not found.
        assertFalse(a.IsApkFileExist("data/GBK.txt"));
        assertFalse(a.IsApkFileExist("gbk.txt"));
    }

    @Test
    public void customExtendMethodAnswersThatNoneExists() throws Exception {
        MainActivity a = start();
        assertFalse(a.InvokeCustomExtendMethod("openForum", "{\"id\":3}", 7));
        // The call returns false and still answers Unity, with methodExist 0, the caller's
        // requestCode echoed and an empty JSON object as retData.
        assertEquals("{\"method\":\"openForum\",\"methodExist\":0,\"requestCode\":7,\"retData\":\"{}\"}", last("OnInvokeCustomExtendMethod"));
    }
}
