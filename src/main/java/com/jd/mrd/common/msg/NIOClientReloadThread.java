/*
 * A single background thread that reconnects clients queued by their reader threads. addNIOClient
 * adds a client to the shared static list and wakes the thread. The thread takes the head of the
 * list, reloads it and sends a registration JSON of senderErp and optType 1. It then removes that
 * client and waits while the list is empty. All of this runs under the list's lock.
 */
package com.jd.mrd.common.msg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 类描述：消息推送重新连接线程
 */
public class NIOClientReloadThread extends Thread {
    private static List<NIOClientNative> list = new ArrayList<NIOClientNative>();

	public static void addNIOClient(NIOClientNative nioClient) { 
		synchronized (list) {
			list.add(nioClient);
			list.notifyAll();
		}
	}

	private String erpIdStr = "";
	private volatile boolean isRun = false;

	public void setErpIdStr(String erpIdStr) {
		this.erpIdStr = erpIdStr;
	}

	public boolean isRun() {
		return isRun;
	}

	/**
	 * The flag is set before the notify, so a thread woken from wait() sees the new value when it
	 * checks the loop condition.
	 */
	public void setRun(boolean isRun) {
		this.isRun = isRun;
		synchronized (list) {
			list.notifyAll();
		}
	}

	public void run() {
		// Runs while isRun is false; setRun also ends a wait() so the flag is checked again.
		while (!isRun) {
			synchronized (list) {
				if (list.size() > 0) {
					NIOClientNative nioClient = list.get(0);
					nioClient.reload();
					// 发送消息(注册是谁)
					try {
						JSONObject regJSON = new JSONObject();
						regJSON.put("senderErp", erpIdStr);
						regJSON.put("optType", 1);
						nioClient.sendMsg(regJSON.toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					list.remove(0);
				} else {
					try {
						list.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
