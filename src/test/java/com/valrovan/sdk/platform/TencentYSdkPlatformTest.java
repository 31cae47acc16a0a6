/*
 * Exercises TencentYSdkPlatform's init, login, logout, role reports, payment and sharing against
 * YSDK classes whose calls show up as log lines tagged YSDK, while the FusionSdk, FusionCallback
 * and ValroVanSdk tags record what the platform passes on. YsdkResults holds the login and pay
 * results that the next YSDK call returns, so a test sets it before login or pay. Payment
 * notifications go over HTTP to a MockWebServer whose address is handed over through the
 * valrovan.fusion.server system property; failed ones are kept in the tencent_order preferences
 * and resent later. Most tests call init first, and later YSDK log indexes count from its four
 * entries.
 */
package com.valrovan.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.ln.JsonObject;
import com.tencent.ysdk.api.YsdkResults;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.valrovan.game.lyj.MainActivity;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.vo.GameRoleBean;
import com.valrovan.sdk.vo.PayResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TencentYSdkPlatformTest {
    /**
     * The %s takes the order id; cp_amount 600 matches the realSaveNum that payRet sets.
     */
    private static final String ORDER = "{\"zoneid\":\"1\",\"gold\":\"6\",\"ext\":\"x\",\"order_id\":\"%s\","
            + "\"cp_orderId\":\"cp1\",\"cp_goodName\":\"gem\",\"cp_amount\":600,\"cp_serverNo\":\"s1\","
            + "\"cp_roleName\":\"Ann\",\"cp_rolelevel\":\"12\",\"cp_isFixed\":false,\"cp_extension\":\"e\"}";
    private MainActivity activity;
    private TencentYSdkPlatform platform;
    private MockWebServer server;
    private final List<String> answers = new ArrayList<>();
    /**
     * Records every payment answer as one string, so a test compares the whole sequence, including
     * the second answer added by a fallback.
     */
    private final CallbackHandler.OnChargeListener charge = new CallbackHandler.OnChargeListener() {
        @Override
        public void onSuccess(PayResult payResult) {
            answers.add("success " + payResult);
        }

        @Override
        public void onFailure(int code, String msg) {
            answers.add("failure " + code + " " + msg);
        }
    };

    @Before
    public void setUp() {
        // FusionSdkContext fields are static, so each test resets them before the activity and
        // platform are built.
        FusionSdkContext.forceDefaultPlatformPay = false;
        FusionSdkContext.fusionAppKey = "";
        FusionSdkContext.initResult = new FusionSdkContext.InitResult();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        platform = new TencentYSdkPlatform();
    }

    @After
    public void tearDown() throws Exception {
        // Clears queued YSDK results and the server property, so the next test neither reuses a
        // result nor posts to a stopped server.
        YsdkResults.clear();
        System.clearProperty("valrovan.fusion.server");
        if (server != null) {
            server.shutdown();
        }
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    private static String last(String tag) {
        List<String> msgs = logs(tag);
        return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
    }

    private void init() {
        platform.init(activity, new Properties(), null);
    }

    private void loginAs(String openId) {
        UserLoginRet ret = new UserLoginRet();
        // flag 0 with an open_id is a successful login; the tokens and pf values reappear in the
        // fusion login JSON and in the notify body.
        ret.flag = 0;
        ret.platform = 2;
        ret.open_id = openId;
        ret.accessToken = "at";
        ret.payToken = "pt";
        ret.pf = "pf1";
        ret.pf_key = "pk";
        // Sets a login result with no pay result; pay does the reverse.
        YsdkResults.set(ret, null);
        platform.login(activity);
    }

    private static PayRet payRet(int ret, int flag, int payState) {
        PayRet r = new PayRet();
        r.ret = ret;
        r.flag = flag;
        r.payState = payState;
        r.platform = 1;
        r.realSaveNum = 600;
        r.msg = "m";
        return r;
    }

    private void pay(String orderId, PayRet ret) {
        YsdkResults.set(null, ret);
        platform.parseOrderAndPay(activity, new JsonObject(String.format(ORDER, orderId)), charge);
    }

    private void startServer() throws Exception {
        server = new MockWebServer();
        // Port 0 takes a free port, which is then read back for the property.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("valrovan.fusion.server", "http://127.0.0.1:" + server.getPort());
        // These two values become access_token and appsecret in the notify body.
        FusionSdkContext.initResult.accessToken = "tok";
        FusionSdkContext.fusionAppKey = "key";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
        // callbacks posted from the network thread run; it fails if the condition still does not
        // hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Map<String, ?> savedOrders() {
        // Orders whose notification failed are kept here, keyed by order id.
        return activity.getSharedPreferences("tencent_order", Context.MODE_PRIVATE).getAll();
    }

    private RecordedRequest notified() throws Exception {
        // Waits up to ten seconds for the next request and fails rather than returning null.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    private List<String> notifiedOrders(int count) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Pulls the order_id value out of the form-encoded body.
            ids.add(notified().getBody().readUtf8().replaceAll(".*order_id=(\\w+).*", "$1"));
        }
        return ids;
    }

    @Test
    public void initSetsUpYsdkAndTellsSuccess() {
        final int[] told = new int[1];
        platform.init(activity, new Properties(), () -> told[0]++);
        assertEquals(1, told[0]);
        List<String> ysdk = logs("YSDK");
        // init logs init and then three listener registrations in this order, and calls the
        // listener exactly once.
        assertEquals("init", ysdk.get(0));
        assertTrue(ysdk.get(1).startsWith("setBuglyListener com.valrovan"));
        assertTrue(ysdk.get(2).startsWith("setScreenCapturer com.valrovan"));
        assertTrue(ysdk.get(3).startsWith("setAntiAddictListener com.valrovan"));
    }

    @Test
    public void loginGoesOnToFusionLoginAndKickOutLogsOut() {
        init();
        loginAs("oid");
        // Index 4 is the first entry after init's four: the login call with its options.
        assertTrue(logs("YSDK").get(4).contains("couponView=com.valrovan.game.lyj.MainActivity, autoLogin=true,"
                + " skipAntiAddiction=false, antiAddictionDialog=true, platforms=[QQ, WX, Phone]"));
        // uid carries the platform number and token the open id, both passed on to the fusion
        // login.
        assertEquals("fusion login {\"uid\":\"2\",\"token\":\"oid\",\"platform\":\"2\",\"openid\":\"oid\","
                + "\"accessToken\":\"at\",\"payToken\":\"pt\",\"pf\":\"pf1\",\"pf_key\":\"pk\"}", last("FusionSdk"));
        assertEquals("onGameLoginSuccess oid", last("YSDK"));
        // A kick-out logs the user out and shows a toast starting with the given text.
        YsdkResults.kickOut();
        assertEquals("onLogoutSuccess", last("FusionCallback"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录态失效"));
    }

    @Test
    public void failedYsdkLoginTellsLoginFailure() {
        init();
        YsdkResults.set(new UserLoginRet(), null);
        platform.login(activity);
        // A default UserLoginRet is a failed login; the platform reports -202 and never reaches
        // fusion login.
        assertEquals("onLoginFailure -202 登录失败，code:-1", last("FusionCallback"));
        assertNull(last("FusionSdk"));
    }

    @Test
    public void logoutClearsForcedPayAndExitTellsListener() {
        init();
        FusionSdkContext.forceDefaultPlatformPay = true;
        platform.logout(activity);
        // logout clears a forced default-platform pay.
        assertFalse(FusionSdkContext.forceDefaultPlatformPay);
        assertEquals("logout", last("YSDK"));
        assertEquals("onLogoutSuccess", last("FusionCallback"));
        final int[] told = new int[1];
        platform.exit(activity, () -> told[0]++);
        assertEquals(1, told[0]);
    }

    @Test
    public void enteringServerStartsAntiAddictionTimerAndReportsRole() {
        init();
        platform.setRoleData(activity, new Gson().fromJson("{\"type\":\"3\",\"server_id\":\"7\",\"server_name\":\"S7\","
                + "\"roleid\":\"r1\",\"rolename\":\"Ann\",\"roleCreateTime\":\"1600000000\",\"level\":\"12\"}", GameRoleBean.class));
        List<String> ysdk = logs("YSDK");
        // Type 3 starts the anti-addiction timer and then reports the role; unset fields appear as
        // updateTime -1 and params null.
        assertEquals(Arrays.asList("setAntiAddictGameStart", "reportGameRoleInfo zoneId=7 zoneName=S7 roleId=r1 roleName=Ann"
                + " createTime=1600000000 level=12 updateTime=-1 params=null"), ysdk.subList(4, ysdk.size()));
    }

    @Test
    public void otherRoleTypesReportDefaultsOrNothing() {
        init();
        String report = "reportGameRoleInfo zoneId=0 zoneName=null roleId=0 roleName=null createTime=0 level=0"
                + " updateTime=-1 params=null";
        for (String type : new String[]{"1", "2", "4"}) {
            ShadowLog.clear();
            platform.setRoleData(activity, new Gson().fromJson("{\"type\":\"" + type + "\"}", GameRoleBean.class));
            // Types 1 and 2 report the role with default values, since only the type is given, and
            // type 4 reports nothing; the first argument only labels the failure.
            assertEquals(type, type.equals("4") ? Arrays.asList() : Arrays.asList(report), logs("YSDK"));
        }
    }

    @Test
    public void paidOrderIsNotifiedAndAnsweredSuccess() throws Exception {
        startServer();
        // code 0 in the body counts as a successful notify.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        init();
        loginAs("oid");
        pay("o1", payRet(0, 0, 0));
        await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("success PayResult{amount=600, payIdentify=tencent}"), answers);
        RecordedRequest request = notified();
        assertEquals("/sdk/ysdk/notify", request.getPath());
        // The time field changes per call and is stripped before comparing; openkey carries the
        // access token.
        assertEquals("access_token=tok&appsecret=key&openid=oid&openkey=at&order_id=o1&pay_token=pt&pf=pf1&pfkey=pk"
                + "&zoneid=1&platform=1", request.getBody().readUtf8().replaceFirst("&time=\\d+", ""));
        // Nothing is left to resend after a successful notify.
        assertTrue(savedOrders().isEmpty());
    }

    @Test
    public void failedNotifyIsRetriedSavedAndResentBeforeNextPayment() throws Exception {
        startServer();
        // Two 500 answers: one order is notified twice before the payment fails with the HTTP
        // code.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        init();
        loginAs("oid");
        pay("o1", payRet(0, 0, 0));
        await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("failure 500 http 500"), answers);
        assertEquals(Arrays.asList("o1", "o1"), notifiedOrders(2));
        // The failed order is saved with its zone and platform for a later resend.
        assertEquals("{\"orderId\":\"o1\",\"zoneId\":\"1\",\"platform\":\"1\"}", savedOrders().get("o1"));

        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        answers.clear();
        // Before o2 is handled, the saved o1 is sent again, so two requests are expected.
        pay("o2", payRet(0, 0, -1)); // an unknown pay state is notified like a paid one
        // Waits for both the answer and the emptied store, which need not arrive together.
        await(() -> answers.size() == 1 && savedOrders().isEmpty());
        assertEquals(Arrays.asList("success PayResult{amount=600, payIdentify=tencent}"), answers);
        // Compared as sets, so the test does not fix the order in which o1 and o2 arrive.
        assertEquals(new HashSet<>(Arrays.asList("o1", "o2")), new HashSet<>(notifiedOrders(2)));
    }

    @Test
    public void failuresAnswerOnFailureAndFallBackOnlyWhenAllowed() {
        init();
        // A null pay result counts as a cancelled payment.
        pay("o1", null);
        assertEquals(Arrays.asList("failure -102 用户取消支付"), answers);
        String fallback = "valroVanCharge orderId=cp1 good=gem amount=600 server=s1 role=Ann level=12 fixed=false ext=e";
        // Each row holds the pay result, the first answer, and a mark: "falls" falls back,
        // "logout" also logs out of YSDK, null does neither; "logout" rows fall back too when
        // failover is on.
        Object[][] cases = {
                {payRet(0, 0, 2), "failure -106 支付异常m", "falls"},
                {payRet(1, -1, 0), "failure -106 支付失败。m", "falls"},
                {payRet(1, 3100, 0), "failure -106 支付失败，你的账号可能已在别处登录，请尝试重新登录游戏。", "logout"},
                {payRet(1, 4002, 0), "failure -106 支付失败，参数错误m", "falls"},
                {payRet(1, 5000, 0), "failure -106 支付失败。m", "logout"},
                {payRet(1, 4001, 0), "failure -102 支付失败，用户取消支付", null}};
        for (boolean failOver : new boolean[]{false, true}) {
            // payFailOver decides whether a non-cancel failure switches to the default platform
            // pay.
            FusionSdkContext.initResult.payFailOver = failOver;
            for (Object[] c : cases) {
                ShadowLog.clear();
                answers.clear();
                // Reset on each case because a fallback sets it.
                FusionSdkContext.forceDefaultPlatformPay = false;
                pay("o1", (PayRet) c[0]);
                // The cancel row, marked null, never falls back, even with failover on.
                boolean falls = failOver && c[2] != null;
                List<String> expected = new ArrayList<>(Arrays.asList((String) c[1]));
                if (falls) {
                    // The fallback charge answers once more, with -102 unpaid.
                    expected.add("failure -102 unpaid");
                }
                assertEquals(expected, answers);
                assertEquals(falls ? Arrays.asList(fallback) : Arrays.asList(), logs("ValroVanSdk"));
                assertEquals(falls, FusionSdkContext.forceDefaultPlatformPay);
                assertEquals("logout".equals(c[2]), "logout".equals(last("YSDK")));
            }
        }
    }

    private String image(int width, int height) throws Exception {
        // A temp JPEG deleted when the JVM exits; the returned JSON points the share at it.
        File file = File.createTempFile("share", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return "{\"path\":\"" + file + "\",\"title\":\"T\",\"desc\":\"D\",\"ext\":\"E\"}";
    }

    @Test
    public void shareToQqGetsImageScaledTo1024Wide() throws Exception {
        init();
        assertNull(platform.invokeMethod(activity, "shareToQQ", image(2048, 1536)));
        // 2048x1536 is halved to 1024x768, keeping the ratio.
        assertEquals("share qq_friend 1024x768 title=T desc=D ext=E", last("YSDK"));
    }

    @Test
    public void invokeMethodAnswersAbilitySharesAndFeatures() throws Exception {
        init();
        // share_ability returns true and also reports it through the compat callback.
        assertEquals(true, platform.invokeMethod(activity, "share_ability", null));
        assertEquals("compatCallback tencenty TencentYSdkPlatform share_ability {\"share_ability\":true}",
                last("FusionCallback"));
        String wide = image(2000, 500);
        String narrow = image(1024, 100);
        String[][] targets = {{"showShareView", "view"}, {"shareToWxFriend", "wx_friend"},
                {"shareToWxTimeLine", "wx_timeline"}, {"shareToQQ", "qq_friend"}, {"shareToQZone", "qzone"}};
        for (String[] t : targets) {
            assertNull(platform.invokeMethod(activity, t[0], wide));
            // Images wider than 1024 are scaled to 1024 wide with the ratio kept, so 2000x500
            // becomes 1024x256; a 1024-wide image keeps its size.
            assertEquals("share " + t[1] + " 1024x256 title=T desc=D ext=E", last("YSDK"));
            assertNull(platform.invokeMethod(activity, t[0], narrow));
            assertEquals("share " + t[1] + " 1024x100 title=T desc=D ext=E", last("YSDK"));
        }
        assertNull(platform.invokeMethod(activity, "vplus", null));
        // vplus maps to the vplayer feature, and bbs to bbs.
        assertEquals("performFeature vplayer", last("YSDK"));
        assertNull(platform.invokeMethod(activity, "bbs", null));
        assertEquals("performFeature bbs", last("YSDK"));
        ShadowLog.clear();
        assertNull(platform.invokeMethod(activity, "other", "{}"));
        // An unknown method returns null and makes no YSDK call.
        assertEquals(Arrays.asList(), logs("YSDK"));
    }

    @Test
    public void shareOfMissingImageSharesNothing() {
        init();
        ShadowLog.clear();
        String missing = "{\"path\":\"/nonexistent/share.jpg\",\"title\":\"T\",\"desc\":\"D\",\"ext\":\"E\"}";
        for (String msg : new String[]{"showShareView", "shareToWxFriend", "shareToWxTimeLine", "shareToQQ", "shareToQZone"}) {
            assertNull(platform.invokeMethod(activity, msg, missing));
        }
        // When the image file does not exist, none of the five share targets makes a YSDK call.
        assertEquals(Arrays.asList(), logs("YSDK"));
    }
}
