package com.jd.mrd.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.jd.mrd.common.http.JDHttpRequest.IHttpTaskListener;
import com.jd.mrd.common.util.Configuration;
import com.jd.mrd.common.util.LruCarcheManager;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** Answers by path: status, body and headers; records every request it gets. */
    private final Map<String, Object[]> answers = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    static class Listener implements IHttpTaskListener {
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        HttpResponse response;
        HttpError error;

        public void onStart() { events.add("start"); }
        public void onProgress(int size, int read, int unread) { }
        public void onSuccess(HttpResponse responseObject) {
            response = responseObject;
            events.add("success");
            done.countDown();
        }
        public void onError(HttpError e) {
            error = e;
            events.add("error");
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private <T extends HttpServer> T serve(T s) {
        s.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + "?"
                        + ex.getRequestURI().getRawQuery() + " " + body + " auth="
                        + ex.getRequestHeaders().getFirst("authorization"));
            }
            Object[] a = answers.get(ex.getRequestURI().getPath());
            if (a.length > 2)
                ex.getResponseHeaders().add("Set-Cookie", (String) a[2]);
            byte[] out = a[1] instanceof byte[] ? (byte[]) a[1]
                    : ((String) a[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((Integer) a[0], out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        return s;
    }

    private String url(HttpServer s, String path) {
        String scheme = s instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    private static Listener run(HttpRequestSetting setting) throws Exception {
        Listener listener = (Listener) setting.getHttpTaskListener();
        JDHttpRequest.addTask(setting);
        assertTrue("no callback", listener.done.await(20, TimeUnit.SECONDS));
        return listener;
    }

    private HttpRequestSetting setting(String url) {
        return new HttpRequestSetting(url, false, new Listener());
    }

    private static RequestParams params() {
        RequestParams params = new RequestParams();
        params.addParams("name", "张 三");
        params.addParams("id", "7");
        return params;
    }

    @Test
    public void jsonRequestOverHttp() throws Exception {
        answers.put("/ok", new Object[] {200, "{\"code\":0,\"msg\":\"\",\"data\":{\"n\":1}}"});
        HttpRequestSetting get = setting(url(server, "/ok"));
        get.setRequestParams(params());
        get.setTicket("T1");
        Listener listener = run(get);
        assertEquals("[start, success]", listener.events.toString());
        assertEquals(1, listener.response.getJsonObject().getJSONObject("data").getInt("n"));
        assertNull(listener.response.getBitmap());
        assertEquals("[GET /ok?name=%E5%BC%A0+%E4%B8%89&id=7  auth=T1]", requests.toString());
    }

    @Test
    public void httpErrorPaths() throws Exception {
        answers.put("/fail", new Object[] {200, "{\"code\":5,\"msg\":\"no such order\"}"});
        assertEquals("no such order", run(setting(url(server, "/fail"))).error.getMessage());

        answers.put("/down", new Object[] {503, "busy"});
        Listener down = run(setting(url(server, "/down")));
        assertEquals("[start, error]", down.events.toString());
        assertEquals(HttpError.CODE_REQUEST_FAIL, down.error.getErrorCode());
        assertEquals(Configuration.MAX_RETRY, requests.size() - 1);

        answers.put("/text", new Object[] {200, "plain text"});
        HttpRequestSetting text = setting(url(server, "/text"));
        text.setVerificationCodeEnable(false);
        assertEquals(HttpError.CODE_JSON_ERROR, run(text).error.getErrorCode());

        Listener bad = run(setting("ftp://127.0.0.1/x"));
        assertEquals("[error]", bad.events.toString());
        assertTrue(bad.error.getMessage().startsWith("this Url is not valid!"));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts javax.net.ssl.trustStore
    public void jsonRequestOverHttps() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File keys = new File(dir, "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "local", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(https);
        try {
            answers.put("/login", new Object[] {200, "{\"code\":0}", "sid=42; Path=/; HttpOnly"});
            HttpRequestSetting post = setting(url(https, "/login"));
            post.setAgreement(HttpRequestSetting.AGREEMENT.HTTPS);
            post.setRequestParams(params());
            Listener listener = run(post);
            assertEquals("[start, success]", listener.events.toString());
            assertEquals("sid=42", listener.response.getJsonObject().getString("cookie"));
            assertEquals("[POST /login?null name=%E5%BC%A0+%E4%B8%89&id=7 auth=null]",
                    requests.toString());

            answers.put("/broken", new Object[] {500, "oops"});
            HttpRequestSetting broken = setting(url(https, "/broken"));
            broken.setAgreement(HttpRequestSetting.AGREEMENT.HTTPS);
            Listener failed = run(broken);
            assertEquals("[start, error]", failed.events.toString());
            assertEquals(HttpError.CODE_REQUEST_FAIL, failed.error.getErrorCode());
            assertEquals(1 + Configuration.MAX_RETRY, requests.size());
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void imageRequestIsCachedInMemoryAndOnStorage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        answers.put("/logo.png", new Object[] {200, png.toByteArray()});
        String address = url(server, "/logo.png");
        HttpRequestSetting image = setting(address);
        image.setType(HttpRequestSetting.TYPE.IMAGE);
        Bitmap bitmap = run(image).response.getBitmap();
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
        String key = HttpRequestStringHandler.convertUrlCache(address);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "JDCoo/cache/" + key).isFile());

        HttpRequestSetting again = setting(address);
        again.setType(HttpRequestSetting.TYPE.IMAGE);
        assertEquals(8, run(again).response.getBitmap().getWidth());
        LruCarcheManager.gc();
        HttpRequestSetting fromStorage = setting(address);
        fromStorage.setType(HttpRequestSetting.TYPE.IMAGE);
        assertEquals("[success]", run(fromStorage).events.toString());
        assertEquals(1, requests.size());
        // each answer from storage closes the file it read
        int files = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++) {
            LruCarcheManager.gc();
            HttpRequestSetting hit = setting(address);
            hit.setType(HttpRequestSetting.TYPE.IMAGE);
            run(hit);
        }
        assertTrue(new File("/proc/self/fd").list().length < files + 20);
    }

    @Test
    public void fileDownload() throws Exception {
        answers.put("/app.apk", new Object[] {200, "file body"});
        HttpRequestSetting download = setting(url(server, "/app.apk"));
        download.setType(HttpRequestSetting.TYPE.DOWNLOAD);
        download.setFileName("app.apk");
        String path = run(download).response.getJsonStr();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "JDCoo/app.apk").getPath(), path);
        assertEquals("file body", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        HttpRequestSetting again = setting(url(server, "/app.apk"));
        again.setType(HttpRequestSetting.TYPE.DOWNLOAD);
        again.setFileName("app.apk");
        assertEquals("[success]", run(again).events.toString());
        assertEquals(1, requests.size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        HttpRequestSetting unmounted = setting(url(server, "/app.apk"));
        unmounted.setType(HttpRequestSetting.TYPE.DOWNLOAD);
        unmounted.setFileName("other.apk");
        assertEquals("[error]", run(unmounted).events.toString());
    }

    @Test
    public void defaultHostIsPutBeforeThePathOnce() {
        HttpRequestSetting setting = new HttpRequestSetting("/order/list", new Listener());
        assertEquals(Configuration.HOST + "/order/list", setting.getUrlAddress());
        setting.setUseDefaultHost(true);
        assertEquals(Configuration.HOST + "/order/list", setting.getUrlAddress());
        setting.setUseDefaultHost(false);
        assertEquals("/order/list", setting.getUrlAddress());
        assertFalse(new HttpRequestSetting("http://a.test/x", false, null).getUrlAddress()
                .startsWith(Configuration.HOST));
    }
}
