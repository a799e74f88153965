/*
 * Drives the static HttpConnectionAndroid API against a local JDK HttpServer on a free loopback
 * port. A request runs initializeTask, then requestUrl with a method code (2 gives POST and 3
 * gives HEAD at the server, while 4 is refused), then optional headers, body or target file, then
 * a blocking connect(followRedirects, size, 0). After that, static getters report the result, and
 * finalizeTask clears it after each test. The single handler records the last exchange and body
 * and answers by path: a 302, a 1000-byte file honouring Range, or a slow 1 MiB stream.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvaza.app.Network.HttpConnectionAndroid;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class HttpTest {
    /**
     * Byte i holds i cut to 8 bits, so a misplaced range shows up as a mismatch.
     */
    private static final byte[] FILE = new byte[1000];
    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) i;
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the handler thread writes them and the test thread reads them
     * after connect returns.
     */
    private volatile HttpExchange last;
    private volatile byte[] lastBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpConnectionAndroid.setup(MauiNativeActivityTest.launch().get());
    }

    @After
    public void stopServer() {
        // Clears the static connection state before the server stops, so no test sees the previous
        // test's result.
        HttpConnectionAndroid.finalizeTask();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        last = exchange;
        lastBody = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        byte[] body = "hello world".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        if (path.equals("/moved")) {
            status = 302;
            exchange.getResponseHeaders().set("Location", base + "/data");
        } else if (path.equals("/file") || path.equals("/slow")) {
            body = path.equals("/slow") ? new byte[1 << 20] : FILE;
            // For bytes=400-1000 the end is clamped to min(1000, 999) = 999, so bytes 400 to 999,
            // 600 of them, go back with status 206.
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                String[] ends = range.substring("bytes=".length()).split("-");
                int to = Math.min(Integer.parseInt(ends[1]), body.length - 1);
                body = Arrays.copyOfRange(body, Integer.parseInt(ends[0]), to + 1);
                status = 206;
            }
        }
        exchange.getResponseHeaders().set("Content-Encoding", "identity");
        // For HEAD the length header is set by hand, and -1 tells HttpServer that no body follows.
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body is written in 4096-byte pieces; on /slow each piece is flushed and
                // followed by a 5 ms pause, so 1 MiB takes 256 pieces and over a second, enough
                // time to cancel.
                for (int at = 0; at < body.length; at += 4096) {
                    out.write(body, at, Math.min(4096, body.length - at));
                    if (path.equals("/slow")) {
                        out.flush();
                        sleep();
                    }
                }
            }
        }
        exchange.close();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean request(String path, int method) {
        HttpConnectionAndroid.initializeTask();
        return HttpConnectionAndroid.requestUrl(base + path, 5, method);
    }

    @Test
    public void getIntoMemory() {
        assertTrue(request("/data", 1));
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals(200, HttpConnectionAndroid.getStatusCode());
        assertEquals("text/plain", HttpConnectionAndroid.getContentType());
        assertEquals("identity", HttpConnectionAndroid.getContentEncoding());
        // 'hello world' is 11 bytes, and both the declared and the downloaded size must be 11.
        assertEquals(11, HttpConnectionAndroid.getContentSize());
        assertEquals(11, HttpConnectionAndroid.getDownloadSize());
        assertEquals("hello world", new String(HttpConnectionAndroid.getResponseData(), StandardCharsets.UTF_8));
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertFalse(HttpConnectionAndroid.isConnection());
    }

    @Test
    public void postSendsBodyAndGetRefusesOne() {
        assertTrue(request("/data", 1));
        // A body is refused after method 1 and accepted after method 2, which the server sees as
        // POST.
        assertFalse(HttpConnectionAndroid.setPostData(new byte[] {1}));
        assertTrue(request("/score", 2));
        assertTrue(HttpConnectionAndroid.setPostData("score=10".getBytes(StandardCharsets.UTF_8)));
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals("POST", last.getRequestMethod());
        assertEquals("score=10", new String(lastBody, StandardCharsets.UTF_8));
        assertTrue(HttpConnectionAndroid.isSuccess());
    }

    @Test
    public void headReportsDeclaredLengthWithoutBody() {
        assertTrue(request("/file", 3));
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals("HEAD", last.getRequestMethod());
        // HEAD reports the declared 1000 bytes as content size while nothing is downloaded: size 0
        // and null data.
        assertEquals(1000, HttpConnectionAndroid.getContentSize());
        assertEquals(0, HttpConnectionAndroid.getDownloadSize());
        assertNull(HttpConnectionAndroid.getResponseData());
        assertTrue(HttpConnectionAndroid.isSuccess());
    }

    @Test
    public void headersAndWebViewCookiesReachServer() {
        CookieManager.getInstance().setCookie(base + "/", "session=abc");
        assertTrue(request("/data", 1));
        assertTrue(HttpConnectionAndroid.addHeaderField("X-Game-Version", "1.2"));
        // The cookie stored in the WebView CookieManager reaches the request only through
        // addCookieHeaderField, which returns false for a URL with no stored cookie.
        assertTrue(HttpConnectionAndroid.addCookieHeaderField(base + "/"));
        assertFalse(HttpConnectionAndroid.addCookieHeaderField("http://other.example/"));
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals("1.2", last.getRequestHeaders().getFirst("X-Game-Version"));
        assertEquals("session=abc", last.getRequestHeaders().getFirst("Cookie"));
    }

    @Test
    public void redirectIsRecordedUnlessFollowed() {
        assertTrue(request("/moved", 1));
        // When not following, the 302 itself is the result and its Location is kept as the
        // redirect URL; the server saw only /moved.
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals(302, HttpConnectionAndroid.getStatusCode());
        assertTrue(HttpConnectionAndroid.isRedirectResponse());
        assertEquals(base + "/data", HttpConnectionAndroid.getRedirectUrl());
        assertEquals("/moved", last.getRequestURI().getPath());

        assertTrue(request("/moved", 1));
        // When following, the server's last request is /data and its 200 body is the result.
        HttpConnectionAndroid.connect(true, 4096, 0);
        assertEquals(200, HttpConnectionAndroid.getStatusCode());
        assertFalse(HttpConnectionAndroid.isRedirectResponse());
        assertEquals("hello world", new String(HttpConnectionAndroid.getResponseData(), StandardCharsets.UTF_8));
        assertEquals("/data", last.getRequestURI().getPath());
    }

    @Test
    public void fileSaveAndResume() throws IOException {
        File file = new File(folder.getRoot(), "asset.bin");
        assertTrue(request("/file", 1));
        // With false the whole body is saved to the file; with true, below, the download resumes
        // after the bytes already there.
        HttpConnectionAndroid.setFileSave(file.getPath(), false);
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));

        // A 400-byte partial file makes the request ask for bytes=400-1000; the server sends the
        // other 600 bytes with status 206, and the download size counts all 1000.
        Files.write(file.toPath(), Arrays.copyOf(FILE, 400));
        assertTrue(request("/file", 1));
        HttpConnectionAndroid.setFileSave(file.getPath(), true);
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals(206, HttpConnectionAndroid.getStatusCode());
        assertEquals("bytes=400-1000", last.getRequestHeaders().getFirst("Range"));
        assertEquals(1000, HttpConnectionAndroid.getDownloadSize());
        assertTrue(HttpConnectionAndroid.isSuccess());
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));

        // Resuming an already complete file ends with a HEAD request, and its 200 counts as
        // success.
        assertTrue(request("/file", 1));
        HttpConnectionAndroid.setFileSave(file.getPath(), true);
        HttpConnectionAndroid.connect(false, 4096, 0);
        assertEquals(200, HttpConnectionAndroid.getStatusCode());
        assertEquals("HEAD", last.getRequestMethod());
        assertTrue(HttpConnectionAndroid.isSuccess());
    }

    @Test
    public void faultsTheCodeChecks() {
        HttpConnectionAndroid.finalizeTask();
        // Without initializeTask, requestUrl fails and every getter returns its empty value: -1,
        // an empty string, false or null.
        assertFalse(HttpConnectionAndroid.requestUrl(base + "/data", 5, 1));
        assertEquals(-1, HttpConnectionAndroid.getStatusCode());
        assertEquals(-1, HttpConnectionAndroid.getContentSize());
        assertEquals(-1, HttpConnectionAndroid.getDownloadSize());
        assertEquals("", HttpConnectionAndroid.getContentType());
        assertEquals("", HttpConnectionAndroid.getContentEncoding());
        assertEquals("", HttpConnectionAndroid.getRedirectUrl());
        assertFalse(HttpConnectionAndroid.isSuccess());
        assertFalse(HttpConnectionAndroid.isRedirectResponse());
        assertFalse(HttpConnectionAndroid.addHeaderField("A", "b"));
        assertNull(HttpConnectionAndroid.getResponseData());

        // A malformed URL and method code 4 are both refused at requestUrl.
        assertFalse(request("not a url", 1));
        assertFalse(request("/data", 4));
        assertTrue(request("/file", 1));
        // A size argument of 999 is one byte short of the 1000-byte body: the declared size is
        // still read, but the transfer fails.
        HttpConnectionAndroid.connect(false, 999, 0);
        assertEquals(1000, HttpConnectionAndroid.getContentSize());
        assertFalse(HttpConnectionAndroid.isSuccess());
    }

    @Test
    public void cancelFromAnotherThreadStopsDownload() throws Exception {
        assertTrue(request("/slow", 1));
        // connect blocks, so it runs on its own thread while this thread polls the download size
        // and cancels once bytes arrive.
        Thread engine = new Thread(() -> HttpConnectionAndroid.connect(false, 1 << 20, 0));
        engine.start();
        while (HttpConnectionAndroid.getDownloadSize() <= 0) {
            Thread.sleep(1);
        }
        HttpConnectionAndroid.cancel();
        // The 10 s bound turns an ignored cancel into a failed assert instead of a hang; fewer
        // than 1 MiB must have arrived.
        engine.join(10000);
        assertFalse(engine.isAlive());
        assertFalse(HttpConnectionAndroid.isSuccess());
        assertTrue(HttpConnectionAndroid.getDownloadSize() < 1 << 20);
    }
}
