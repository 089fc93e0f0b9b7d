package com.jd.mrd.common.msg;

/**
 * 接收Socket服务器端消息回调
 * 
 */
public interface ICallBack {
    /**
     * 收到消息调用的方法
     * 
     * @param data
     */
    public void read(String data);

    /**
     * socket断的线时调用此方法
     */
    public void disConnection();
}
