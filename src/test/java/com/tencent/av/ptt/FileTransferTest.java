/*
 * Tests FileTransfer's upload and download against a MockWebServer on the loopback address. Each
 * call hands a Result listener to the shared FileTransfer instance and blocks on its latch until
 * onCompleted fires on FileTransfer's thread, failing after ten seconds. Responses are queued in
 * the order requests are expected, and the server's request count shows which failures were caught
 * before any request was sent.
 */
package com.tencent.av.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * One instance is shared by all tests; each call carries its own server URL and listener.
     */
    private final FileTransfer ft = FileTransfer.getInstance();

    /** What onCompleted was given, on FileTransfer's own thread. */
    static class Result implements PttListener.UploadFileListener, PttListener.DownloadFileListener {
        /**
         * The fields are written before countDown, so a thread returning from await sees them.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int code;
        String path;
        String id;

        @Override
        public void onCompleted(int code, String filePath, String fileId, int durationMs, int reserved) {
            this.code = code;
            path = filePath;
            id = fileId;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port; server.url then builds URLs on it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Result upload(String path, int maxSize) throws InterruptedException {
        Result r = new Result();
        ft.uploadFile(path, server.url("/up").toString(), "sig", maxSize, r);
        return r.await();
    }

    private Result download(String url, String savePath) throws InterruptedException {
        Result r = new Result();
        ft.downloadFile(url, savePath, "sig", r);
        return r.await();
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void uploadPostsMultipartAndAnswersSourceUrl() throws Exception {
        File src = file("voice.dat", "voice bytes");
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"source_url\":\"http://h/f1\"}}"));
        Result r = upload(src.getPath(), 100);
        assertEquals(0, r.code);
        assertEquals(src.getPath(), r.path);
        assertEquals("http://h/f1", r.id);

        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("sig", req.getHeader("Authorization"));
        String type = req.getHeader("Content-Type");
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the Content-Type header.
        MultipartReader reader = new MultipartReader(req.getBody(), type.substring(type.indexOf('=') + 1));
        Map<String, String> parts = new HashMap<>();
        for (MultipartReader.Part p; (p = reader.nextPart()) != null; ) {
            // Parts are keyed by their whole Content-Disposition value, so the keys below also pin
            // the field names and the file name, which is the full path.
            parts.put(p.headers().get("Content-Disposition"), p.body().readUtf8());
        }
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(src.toPath()))) {
            // Lowercase hex, two digits per byte, as the sha form field must hold.
            sha.append(String.format("%02x", b));
        }
        assertEquals("upload", parts.get("form-data; name=\"op\""));
        assertEquals(sha.toString(), parts.get("form-data; name=\"sha\""));
        assertEquals("", parts.get("form-data; name=\"biz_attr\""));
        assertEquals("voice bytes", parts.get("form-data; name=\"filecontent\"; filename=\"" + src.getPath() + "\""));
        assertEquals(4, parts.size());
    }

    @Test
    public void uploadFailures() throws Exception {
        String src = file("voice.dat", "voice bytes").getPath();
        server.enqueue(new MockResponse().setBody("{\"code\":5,\"message\":\"no\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Three server-side failures in order: an error code in the body, HTTP 500, and code 0
        // without data; each must give 8195 and no file id.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        for (int i = 0; i < 3; i++) {
            Result r = upload(src, 100);
            assertEquals(8195, r.code);
            assertNull(r.id);
        }
        // A missing file, an empty file and an 11-byte file against maxSize 10 all fail with 8193
        // before any request, which the count of 3 confirms.
        assertEquals(8193, upload(tmp.getRoot() + "/missing.dat", 100).code);
        assertEquals(8193, upload(file("empty.dat", "").getPath(), 100).code);
        assertEquals(8193, upload(src, 10).code);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void downloadReplacesFileWithBody() throws Exception {
        // The existing file is longer than the body, so matching bytes afterwards proves it was
        // replaced, not overwritten from the start.
        File save = file("got.dat", "an older and longer file");
        String url = server.url("/f1").toString();
        server.enqueue(new MockResponse().setBody("new"));
        Result r = download(url, save.getPath());
        assertEquals(0, r.code);
        assertEquals(save.getPath(), r.path);
        // On download the file id reported back is the URL itself.
        assertEquals(url, r.id);
        assertArrayEquals("new".getBytes(), Files.readAllBytes(save.toPath()));
        assertEquals("sig", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void downloadFailures() throws Exception {
        String save = tmp.getRoot() + "/got.dat";
        String url = server.url("/f1").toString();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(12292, download(url, save).code);
        assertEquals(12291, download(url, save).code);
        // An empty URL and an empty save path fail before any request, so only the first two calls
        // reach the server, and no failed download leaves a file behind.
        assertEquals(12292, download("", save).code);
        assertEquals(12289, download(url, "").code);
        assertEquals(2, server.getRequestCount());
        assertFalse(new File(save).exists());
    }
}
