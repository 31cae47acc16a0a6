/*
 * Checks that MainActivity starts, becomes UnityPlayer.currentActivity and answers a Unity call by
 * logging a message under the UnitySendMessage tag.
 */
package com.valrovan.game.lyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityComesUpAndAnswersUnity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        activity.CopyTextToClipboard("hi");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnitySendMessage");
        // The message is "Target.Method json": PhoneToolsObj gets OnInvokeMethodCallback, whose
        // jsonParams is a JSON string nested inside the outer object.
        assertEquals("PhoneToolsObj.OnInvokeMethodCallback {\"methodName\":\"OnCopyTextToClipboard\",\"jsonParams\":\"{\\\"identify\\\":\\\"gameClipboardData\\\",\\\"content\\\":\\\"hi\\\"}\"}",
                logs.get(logs.size() - 1).msg);
    }
}
