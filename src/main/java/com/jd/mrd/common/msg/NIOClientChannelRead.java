/*
 * Runs as the reader thread for one socket client. It blocks on the selector, reads each ready
 * channel into a 1024-byte buffer and puts any held-back tail from the previous read in front of
 * the new bytes. It decodes the text up to the last ASCII byte and adds it to a text buffer, from
 * which each newline-terminated JSON string is cut and passed to the callback. When the loop ends,
 * the finally block closes the registered channels and the selector, reports the disconnect and
 * queues the client for reconnection.
 */
package com.jd.mrd.common.msg;

import com.jd.mrd.common.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * 类描述：监听socket服务器推送的消息
 */
public class NIOClientChannelRead extends Thread {
	private Selector selector;

	private ICallBack iCallBack;
	private Charset cs = Charset.forName("utf-8");
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	/**
	 * Trailing negative (non-ASCII) bytes held back from the last read, so that a multi-byte UTF-8
	 * character split between reads is decoded whole; null when nothing is held back.
	 */
	private byte[] byteRear = null;
	private NIOClientNative nioClient;
	/**
	 * Decoded text that does not yet end in a newline waits here for later reads.
	 */
	private StringBuffer dsBuffer = new StringBuffer();

	public NIOClientChannelRead(NIOClientNative nioClient, Selector selector,
			ICallBack iCallBack) {
		this.nioClient = nioClient;
		this.iCallBack = iCallBack;
		this.selector = selector;
	}

	@Override
	public void run() {
		try {
			// A select() result of 0 also ends the loop, and the finally block then runs as on a
			// disconnect.
			while (selector.select() > 0) {
				// 遍历每个有可用IO操作Channel对应的SelectionKey
				for (SelectionKey sk : selector.selectedKeys()) {
					// 如果该SelectionKey对应的Channel中有可读的数据
					if (sk.isReadable()) {
						// 使用NIO读取Channel中的数据
						SocketChannel sc = (SocketChannel) sk.channel();
						buffer.clear();
						// At end of stream readCount is -1, and after flip the buffer holds no
						// bytes.
						int readCount = sc.read(buffer);
						buffer.flip();
						String receivedString = null;
						// 为了处理中文解码error方式生成的“?”乱码
						try {
							// 一、建新数组
							byte[] tempArray = buffer.array();
							tempArray = StringUtil.divideBytes(tempArray,
									buffer.position(), buffer.limit());
							// 二、保证前面一组的字节在前面
							byte[] source = StringUtil.contactByte(byteRear,
									tempArray, cs);
							// 三、检测最后的乱码字节数
							int inValidNum = StringUtil
									.inValidCharInRear(source);
							// 四、保存有效的数组，记录无效的字节数
							if (inValidNum > 0) {
								// Example: if a read ends in two bytes of a three-byte character,
								// inValidNum is 2, and those two bytes are kept here and put in
								// front of the next read.
								byteRear = StringUtil.divideBytes(source,
										source.length - inValidNum, inValidNum);
								receivedString = new String(source, 0,
										source.length - inValidNum);
							} else {
								byteRear = null;
								receivedString = new String(source);
							}
							// 五、其他处理
							dsBuffer.append(receivedString);
							// The newlines are counted before any are removed, so each gatherJson
							// call below finds one and takes off exactly one message.
							int counter = StringUtil.jsonNum(dsBuffer);
							for (int i = 0; i < counter; i++) {
								String json = StringUtil.gatherJson(dsBuffer);
								iCallBack.read(json);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// The end of the stream leaves run(); the finally block then closes the
						// channel and the selector and queues a reconnect.
						if (receivedString == null || readCount < 0)
							return;
						// 为了下次进行读操作，
						// 需要再次将该Channel设置为监听可读操作
						sk.interestOps(SelectionKey.OP_READ);
					}
					// 删除正在处理的SelectionKey
					selector.selectedKeys().remove(sk);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (selector != null) {
				try {
					for (SelectionKey key : selector.keys())
						key.channel().close();
					selector.close();
					selector = null;
				} catch (Exception ex) {
				}
			}
			// The callback hears of the lost connection, then the client is queued for
			// reconnection whatever ended the loop.
			iCallBack.disConnection();
			NIOClientReloadThread.addNIOClient(nioClient);
		}
	}
}
