package com.jd.mrd.common.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    private static String readSome(Socket socket) throws Exception {
        byte[] buf = new byte[256];
        InputStream in = socket.getInputStream();
        return new String(buf, 0, in.read(buf), StandardCharsets.UTF_8);
    }

    @Test
    public void messagesArriveWholeAndTheClientReconnectsAfterAClose() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            NIOClientReloadThread reload = new NIOClientReloadThread();
            reload.setErpIdStr("erp01");
            reload.setDaemon(true);
            reload.start();
            NIOClientNative client = NIOClientNative.getInstance("127.0.0.1", server.getLocalPort(),
                    new ICallBack() {
                        public void read(String data) { heard.add(data); }
                        public void disConnection() { heard.add("<closed>"); }
                    });
            assertTrue(client.isValid());
            Socket first = server.accept();
            first.setSoTimeout(10000);
            client.sendMsg("hello");
            assertEquals("hello", readSome(first));
            // more than the socket buffers hold, read only once sendMsg has begun
            char[] big = new char[16 << 20];
            Arrays.fill(big, 'x');
            FutureTask<Integer> drained = new FutureTask<>(() -> {
                Thread.sleep(300);
                int total = 0;
                byte[] buf = new byte[65536];
                while (total < big.length)
                    total += first.getInputStream().read(buf);
                return total;
            });
            new Thread(drained).start();
            client.sendMsg(new String(big));
            assertEquals(big.length, (int) drained.get(20, TimeUnit.SECONDS));

            OutputStream out = first.getOutputStream();
            byte[] message = "{\"msg\":\"到货\"}\n".getBytes(StandardCharsets.UTF_8);
            out.write("one\ntwo\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // reads of only non-ASCII bytes, then of only the newline
            for (int[] part : new int[][] {{0, 8}, {8, 14}, {14, 16}, {16, 17}}) {
                Thread.sleep(200);
                out.write(message, part[0], part[1] - part[0]);
                out.flush();
            }
            assertEquals("one", heard.poll(10, TimeUnit.SECONDS));
            assertEquals("two", heard.poll(10, TimeUnit.SECONDS));
            assertEquals("{\"msg\":\"到货\"}", heard.poll(10, TimeUnit.SECONDS));

            first.shutdownOutput();
            assertEquals("<closed>", heard.poll(10, TimeUnit.SECONDS));
            assertEquals(-1, first.getInputStream().read());
            first.close();
            Socket second = server.accept();
            second.setSoTimeout(10000);
            assertEquals("{\"senderErp\":\"erp01\",\"optType\":1}", readSome(second));
            second.close();
        }
    }
}
