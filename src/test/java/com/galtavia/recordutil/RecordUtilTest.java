/*
 * Robolectric tests for RecordUtil's static record, parameter and playback calls. Recording runs
 * against a simulated microphone fed by ToneMicrophone and is checked on the MP3 file itself by
 * scanning for frame headers, so the tests sleep in real time while the worker encodes. Playback
 * is checked through ShadowMediaPlayer states, and tearDown stops everything and resets the
 * parameters because they are static and shared with later tests.
 */
package com.galtavia.recordutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.console.ToneMicrophone;
import com.valrovan.game.lyj.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cached Unity activity is static; clearing it keeps a finished activity from an
        // earlier test from being used.
        Field cached = UnityUtil.class.getDeclaredField("_unityActivity");
        cached.setAccessible(true);
        cached.set(null, null);
        // The microphone feature is set here, but the RECORD_AUDIO permission is left to each test
        // so the missing-permission path can be checked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // the microphone hears a 440 Hz tone in real time
        ShadowAudioRecord.setSource(new ToneMicrophone());
    }

    @After
    public void tearDown() {
        RecordUtil.StopRecord();
        RecordUtil.StopPlay();
        // An empty object puts the parameters back to the values used when no keys are given, so
        // one test's settings do not reach the next.
        RecordUtil.SetParams("{}");
    }

    /** MP3 frame headers (0xFF, then the top 3 bits set) in the file; the first at offset 0. */
    private static List<Integer> frames(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        List<Integer> at = new ArrayList<>();
        // Counts every place the 11-bit sync pattern appears, which can include matches inside
        // audio data; the tests only ask for a lower bound.
        for (int i = 0; i + 1 < b.length; i++) {
            if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xE0) == 0xE0) {
                at.add(i);
            }
        }
        // A first match at offset 0 means the file opens directly with a frame, with nothing
        // written before it.
        assertEquals(Integer.valueOf(0), at.get(0));
        return at;
    }

    @Test
    public void startAndStopRecordWriteMp3() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String path = tmp.getRoot() + "/voice/a.mp3";
        RecordUtil.StartRecord(path);
        // Recording runs in real time, so one second yields many frames; more than 8 headers shows
        // the encoder ran and flushed.
        Thread.sleep(1000);
        RecordUtil.StopRecord();
        assertTrue(frames(new File(path)).size() > 8);
    }

    @Test
    public void secondStartStopsFirstAndCancelDeletes() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File a = new File(tmp.getRoot(), "a.mp3");
        File b = new File(tmp.getRoot(), "b.mp3");
        RecordUtil.StartRecord(a.getPath());
        Thread.sleep(500);
        // Starting again must finish the first recording before returning: a's length is read
        // right away and must not grow during the next 500 ms.
        RecordUtil.StartRecord(b.getPath());
        long size = a.length();
        assertTrue(frames(a).size() > 3);
        Thread.sleep(500);
        assertEquals(size, a.length());
        assertTrue(b.exists());
        // Cancel removes only the current file; the earlier finished recording stays.
        RecordUtil.CancelRecord();
        assertFalse(b.exists());
        assertTrue(a.exists());
    }

    @Test
    public void withoutPermissionOrMicrophoneNoRecording() {
        File file = new File(tmp.getRoot(), "a.mp3");
        RecordUtil.StartRecord(file.getPath());
        // Without the permission, StartRecord asks for it with request code 1 and creates no file.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(file.exists());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted but no microphone feature, a toast reports the missing
        // device and still no file is created.
        RecordUtil.StartRecord(file.getPath());
        assertEquals("找不到麦克风设备", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
    }

    @Test
    public void paramsRoundTripAndReachTheEncoder() throws Exception {
        // Every key is set, and GetParams must give each one back as a number.
        RecordUtil.SetParams("{\"Quality\":2,\"BitRate\":32,\"SampleRate\":16000,\"Channel\":2}");
        JSONObject p = new JSONObject(RecordUtil.GetParams());
        assertEquals(2, p.getInt("Quality"));
        assertEquals(32, p.getInt("BitRate"));
        assertEquals(16000, p.getInt("SampleRate"));
        assertEquals(2, p.getInt("Channel"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File file = new File(tmp.getRoot(), "a.mp3");
        RecordUtil.StartRecord(file.getPath());
        Thread.sleep(300);
        RecordUtil.StopRecord();
        frames(file);
        byte[] b = Files.readAllBytes(file.toPath());
        // MPEG-2 layer III, 32 kbps, 16 kHz, not mono
        assertEquals(0xF3, b[1] & 0xFF);
        assertEquals(0x48, b[2] & 0xFC);
        assertTrue((b[3] & 0xC0) != 0xC0);

        RecordUtil.SetParams("{\"Quality\":3,\"BitRate\":24,\"Channel\":2}");
        // After a partial update GetParams answers all four keys, with exactly the values in the
        // expected string.
        assertEquals("{\"Quality\":3,\"BitRate\":24,\"SampleRate\":8000,\"Channel\":1}", RecordUtil.GetParams());
    }

    @Test
    public void startPlayPlaysAndStopPlayReleases() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A 1000 ms duration lets the shadow player prepare this data source, so StartPlay can
        // reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String path = tmp.newFile("a.mp3").getPath();
        RecordUtil.StartPlay(path);
        assertEquals(State.STARTED, players.get(0).getState());
        // A second StartPlay releases the first player, driving it to END, before starting a new
        // one; exactly two players exist at the end.
        RecordUtil.StartPlay(path);
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        RecordUtil.StopPlay();
        assertEquals(State.END, players.get(1).getState());
        assertEquals(2, players.size());
    }

    @Test
    public void failedPlayLeavesNoPlayerForStopPlay() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // as on a device, a call in the wrong state throws
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        String path = tmp.getRoot() + "/missing.mp3";
        // The data source throws FileNotFoundException, so StartPlay fails before the player is
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
        RecordUtil.StartPlay(path);
        RecordUtil.StopPlay();
        // The failed player must end released with no call made in an invalid state, which ASSERT
        // would turn into an exception.
        assertEquals(State.END, players.get(0).getState());
    }
}
