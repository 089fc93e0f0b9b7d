/*
 * A client for one socket connection, kept as a single shared instance. initialize opens a
 * blocking connection and then switches it to non-blocking mode. It registers the connection for
 * reads on a new selector and starts an NIOClientChannelRead thread that listens for incoming
 * messages. getInstance and reload both run initialize and record success or failure in the valid
 * flag. After a failure they also release the selector and channel. sendMsg writes UTF-8 text on
 * the channel that initialize opened.
 */
package com.jd.mrd.common.msg;

import com.jd.mrd.common.util.JDLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 类描述：socket客户端对象
 */
public class NIOClientNative {
    private final String TAG = "NIOClientNative";
    private boolean isValid = false;
    private NIOClientChannelRead nIOClientChannelRead;
    private SocketChannel socketChannel; // SocketChannel对象
    private Selector selector; // 选择器
    private String ipAddress; // IP地址
    private int port; // 端口号
    private ICallBack iCallBack;
    /**
     * The shared instance; only the first getInstance call sets its address, port and callback.
     */
    private static NIOClientNative nIOClientNative;

    private NIOClientNative(String ipAddress, int port, ICallBack iCallBack) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.iCallBack = iCallBack;
    }

    /**
     * 获取单例
     * 
     * @return
     */
    public static NIOClientNative getInstance(String ipAddress, int port,
            ICallBack iCallBack) {
        // Later calls skip construction and ignore their arguments, but every call still runs
        // initialize, which opens a new channel, a new selector and a new reader thread.
        if (nIOClientNative == null) {
            nIOClientNative = new NIOClientNative(ipAddress, port, iCallBack);
        }
        try {
            nIOClientNative.initialize();
            nIOClientNative.setValid(true);
        } catch (Exception e) {
            e.printStackTrace();
            nIOClientNative.release();
            nIOClientNative.setValid(false);
        }
        return nIOClientNative;
    }

    /**
     * 初始化方法
     * 
     * @throws Exception
     */
    private void initialize() throws Exception {
        // Connecting happens here in blocking mode; an unreachable address throws, and the caller
        // then releases the client and marks it not valid.
        socketChannel = SocketChannel.open(new InetSocketAddress(ipAddress,
                port));
        // 非阻塞式
        socketChannel.configureBlocking(false);
        // 获得一个通道管理器
        selector = Selector.open();
        // 为该通道注册SelectionKey.OP_READ
        socketChannel.register(selector, SelectionKey.OP_READ);
        // 启动读取线程
        nIOClientChannelRead = new NIOClientChannelRead(this, selector,
                iCallBack);
        // The thread starts only after registration, so its first select already watches this
        // channel.
        nIOClientChannelRead.start();
    }
    /**
     * 重新载入
     */
    public void reload() {
        try {
            // Works on the static shared instance rather than on this object.
            nIOClientNative.initialize();
            nIOClientNative.setValid(true);
        } catch (Exception e) {
            JDLog.v(TAG, "error = " + e.getMessage());
            nIOClientNative.release();
            nIOClientNative.setValid(false);
        }
    }

    /**
     * 释放
     */
    public void release() {
        if (selector != null) {
            try {
                selector.close();
            } catch (Exception ex) {
                JDLog.v(TAG, "release error, msg=" + ex.getMessage());
            } finally {
                selector = null;
            }
        }
        // Only the reference is dropped; the thread object itself is not stopped here.
        if (nIOClientChannelRead != null)
            nIOClientChannelRead = null;
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (Exception ex) {
                JDLog.v(TAG,
                        "socketChannel close error, msg=" + ex.getMessage());
            } finally {
                socketChannel = null;
            }
        }
    }

    /**
     * 发送数据
     * 
     * @param message
     *            要发送的消息
     * @throws IOException
     */
    public void sendMsg(String message) throws IOException {
        // Needs a successful initialize first, so that socketChannel is not null. In non-blocking
        // mode a write may send only part of the bytes, or none, so the loop repeats until the
        // buffer is empty.
        ByteBuffer writeBuffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        while (writeBuffer.hasRemaining())
            socketChannel.write(writeBuffer);
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public ICallBack getiCallBack() {
        return iCallBack;
    }

    public void setiCallBack(ICallBack iCallBack) {
        this.iCallBack = iCallBack;
    }
}
