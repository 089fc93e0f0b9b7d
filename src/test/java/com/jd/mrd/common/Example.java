package com.jd.mrd.common;

import com.jd.mrd.common.http.HttpError;
import com.jd.mrd.common.http.HttpRequestSetting;
import com.jd.mrd.common.http.HttpResponse;
import com.jd.mrd.common.http.JDHttpRequest;
import com.jd.mrd.common.http.RequestParams;
import com.jd.mrd.common.msg.ICallBack;
import com.jd.mrd.common.msg.NIOClientNative;
import com.jd.mrd.common.msg.NIOClientReloadThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, run against stubs/DeliveryServer.java:
 * mvn -q test -Dtest=Example [-Ddelivery.host=127.0.0.1 -Ddelivery.httpPort=8080 -Ddelivery.pushPort=9090]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String host = System.getProperty("delivery.host", "127.0.0.1");
        int httpPort = Integer.getInteger("delivery.httpPort", 8080);
        int pushPort = Integer.getInteger("delivery.pushPort", 9090);

        NIOClientReloadThread reloadThread = new NIOClientReloadThread();
        reloadThread.setErpIdStr("erp01");
        reloadThread.setDaemon(true);
        reloadThread.start();

        final CountDownLatch answered = new CountDownLatch(1);
        RequestParams params = new RequestParams();
        params.addParams("orderId", "1001");
        params.addParams("remark", "放门口");
        HttpRequestSetting setting = new HttpRequestSetting("http://" + host + ":" + httpPort + "/order/query",
                false, new JDHttpRequest.IHttpTaskListener() {
                    public void onStart() { }
                    public void onProgress(int size, int read, int unread) { }
                    public void onSuccess(HttpResponse response) {
                        System.out.println("HTTP answer: " + response.getJsonObject());
                        answered.countDown();
                    }
                    public void onError(HttpError error) {
                        System.out.println("HTTP error: " + error.getMessage());
                        answered.countDown();
                    }
                });
        setting.setRequestParams(params);
        JDHttpRequest.addTask(setting);
        answered.await(30, TimeUnit.SECONDS);

        final CountDownLatch pushed = new CountDownLatch(1);
        NIOClientNative client = NIOClientNative.getInstance(host, pushPort, new ICallBack() {
            public void read(String data) {
                System.out.println("Push message: " + data);
                pushed.countDown();
            }
            public void disConnection() {
                System.out.println("Push connection lost");
            }
        });
        client.sendMsg("{\"senderErp\":\"erp01\",\"msg\":\"到站\"}");
        pushed.await(10, TimeUnit.SECONDS);
    }
}
