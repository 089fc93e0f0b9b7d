/*
 * Runs HTTP requests on a fixed pool of worker threads that is created on first use. addTask sends
 * each request to the least-loaded worker of its type, and downloads share the default workers.
 * Each worker keeps its own synchronized queue and sleeps on its own monitor while that queue is
 * empty. A worker takes the first high-priority task, or else the oldest, and checks the URL. It
 * answers image requests from the memory or SD-card cache, skips downloads whose file already
 * exists, and otherwise hands the request to its HttpRequestStringHandler.
 */
package com.jd.mrd.common.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jd.mrd.common.http.HttpRequestSetting.PRIORITY;
import com.jd.mrd.common.http.HttpRequestSetting.TYPE;
import com.jd.mrd.common.util.Configuration;
import com.jd.mrd.common.util.JDLog;
import com.jd.mrd.common.util.LruCarcheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JDHttpRequest {

	private static final String TAG = "JDHttpRequest";
	
	/**
	 * Filled once by initThread, default workers first and image workers after; shared by all
	 * callers and only changed inside the synchronized addTask.
	 */
	private static ArrayList<ITaskThreadManager> threadManager = new ArrayList<ITaskThreadManager>();


	/**
	 * 判断SDcard权限接口
	 *
	 */
	interface IVerifyPermissions {
		
		public void failure();
	}
	
	/**
	 * 接受服务器返回信息的接口
	 *
	 */
	public interface IHttpTaskListener {
		public void onStart();
		public void onProgress(int size, int read, int unread);
		public void onSuccess(HttpResponse responseObject);
		public void onError(HttpError error);
	}

	/**
	 * 添加请求任务
	 * 
	 * @param httpRequestSetting
	 *            参数配置
	 */
	public static synchronized void addTask(HttpRequestSetting httpRequestSetting) {
		// The class lock ensures the threads are created only once, even if several callers add
		// tasks at the same time.
		initThread();
		if(threadManager.size() <= 0) {
			JDLog.e(TAG, "no more thread handler!");
		}
		if(httpRequestSetting != null) {
			int lessTaskHandlerIndex = 0;
			int taskcount = 0;
			boolean isfirst = true;
			HttpRequestSetting.TYPE type = httpRequestSetting.getType();
			// There are no download workers, so downloads queue on the default workers.
			if(type == HttpRequestSetting.TYPE.DOWNLOAD) {
				type = HttpRequestSetting.TYPE.DEFAULT;
			}
			// Finds the matching worker with the fewest queued tasks. The strict < keeps the
			// earliest worker on a tie, so counts 2, 0, 0 pick the second worker. If no worker
			// matches, the index stays 0.
			for(int i=0;i<threadManager.size();i++) {
				if(threadManager.get(i).getHandlerType() == type) {
					if(isfirst) {
						taskcount = threadManager.get(i).getTaskCount();
						lessTaskHandlerIndex = i;
						isfirst = false;
					} else {
						if(threadManager.get(i).getTaskCount() < taskcount) {
							taskcount = threadManager.get(i).getTaskCount();
							lessTaskHandlerIndex = i;
						}
					}
					
				}
			}
			threadManager.get(lessTaskHandlerIndex).putTask(httpRequestSetting);
		} else {
			JDLog.e(TAG, "add httpRequestSetting is null!");
		}
	}

	private static void initThread() {
		if(threadManager.size() == 0) {
			JDLog.i(TAG, "create Thread---------------------->");
			// Worker counts come from Configuration, and the workers are started only after the
			// list is complete.
			for(int i=0;i<Configuration.MAX_DEFAULT_THREAD;i++) {
				JDLog.i(TAG, "default Thread index = " + i);
				RequestThread thread = new RequestThread(HttpRequestSetting.TYPE.DEFAULT);
				threadManager.add(thread);
			}
			for(int i=0;i<Configuration.MAX_IMAGE_THREAD;i++) {
				JDLog.i(TAG, "image Thread index = " + i);
				RequestThread thread = new RequestThread(HttpRequestSetting.TYPE.IMAGE);
				threadManager.add(thread);
			}
			JDLog.i(TAG, "start all Thread---------------------->");
			for(ITaskThreadManager taskThread : threadManager) {
				taskThread.startThread();
			}
		}
	}

	interface ITaskThreadManager {

		public void putTask(HttpRequestSetting httpRequestSetting);

		public TYPE getHandlerType();

		public int getTaskCount();

		public void startThread();
	}
	
	private static class RequestThread extends Thread implements ITaskThreadManager {

		/**
		 * putTask appends to this list from any thread, but only this worker removes entries. An
		 * index picked in run therefore still names the same task after other threads append.
		 */
		List<HttpRequestSetting> taskArray = Collections.synchronizedList(new ArrayList<HttpRequestSetting>());
		private TYPE handlerType = TYPE.DEFAULT;
		private HttpRequestStringHandler jsonStringHandler = new HttpRequestStringHandler();
		
		public RequestThread(TYPE type) {
			this.handlerType = type;
		}
		
		@Override
		public void run() {
			boolean isValid = true;
			try {
				JDLog.i(TAG, "create thread Success ID = " + this.getId());
				while (!this.isInterrupted()) {
					while (taskArray.size() > 0) {
						// Defaults to the oldest task unless a HIGH one is found; a queue of
						// non-HIGH, HIGH, HIGH takes index 1.
						int handlerSettingIndex = 0;
						for(int i=0;i<taskArray.size();i++) {
							if(taskArray.get(i) != null) {
								if(taskArray.get(i).getPriority() == PRIORITY.HIGH) {
									handlerSettingIndex = i;
									break;
								}
							}
						}
						HttpRequestSetting httpRequestSetting = taskArray.get(handlerSettingIndex);
						// Without a listener nothing can receive a result, so the task is dropped
						// with no callback.
						if(httpRequestSetting.getHttpTaskListener() == null) {
							JDLog.e(TAG, "httpRequestSetting.getHttpTaskListener() is null!");
							taskArray.remove(handlerSettingIndex);
							continue;
						}
						
						isValid = true;
						// Only the prefix of the trimmed URL is checked, and the check is
						// case-sensitive, so "HTTP:" is rejected.
						if(!httpRequestSetting.getUrlAddress().trim().startsWith("http:") && !httpRequestSetting.getUrlAddress().trim().startsWith("https:")) {
							isValid = false;
						}
						
						if(!isValid) {
							taskArray.remove(handlerSettingIndex);
							String msg = "this Url is not valid! value= " + httpRequestSetting.getUrlAddress();
							error(httpRequestSetting, msg);
							JDLog.e(TAG, msg);
							continue;
						} else {
							// 缓存处理
							if(httpRequestSetting.getType() == TYPE.IMAGE 
									&& isCache(httpRequestSetting)) {
								// On a hit, isCache has already delivered the bitmap to onSuccess,
								// so the request is removed without using the network.
								JDLog.i(TAG, "use image cache.");
								taskArray.remove(handlerSettingIndex);
								continue;
							}

							// 文件下载，SD卡处理
							if (httpRequestSetting.getType() == TYPE.DOWNLOAD) {
								// 验证SDcard存储状态
								if (!verificationSDCard()) {
									error(httpRequestSetting,
											"SD卡不存在或存储空间不足");
									taskArray.remove(handlerSettingIndex);
									continue;
								}

								if (httpRequestSetting.getFileName() == null
										|| httpRequestSetting.getFileName()
												.trim().equals("")) {
									// A null or blank file name drops the task with only a log
									// entry, and the listener gets no callback.
									JDLog.e(TAG, "download filename is null!");
									taskArray.remove(handlerSettingIndex);
									continue;
								}
								// 判断文件是否存在
								if (checkFileExist(httpRequestSetting)) {
									// checkFileExist has already passed the existing file's path
									// to onSuccess.
									JDLog.i(TAG, "download filename Already exists");
									taskArray.remove(handlerSettingIndex);
									continue;
								}
							}
							// Each task that passes the checks above goes through this worker's
							// own handler, one at a time, so a slow request delays the rest of
							// this worker's queue.
							jsonStringHandler.connectionHandler(httpRequestSetting);
						}
						// 任务处理完毕之后，可从任务栈里溢出
						taskArray.remove(handlerSettingIndex);
					}
					// putTask calls notifyAll on this thread object, which ends the wait. The queue
					// is checked again under the lock, so a task put since the loop ended is not
					// left waiting.
					synchronized (this) {
						if (taskArray.size() == 0)
							wait();
					}
				}
			} catch (InterruptedException e) {
				JDLog.e(TAG, "InterruptedException" + e.getMessage());
				e.printStackTrace();
				// Restores the interrupt flag that the exception cleared; run then returns and
				// this worker takes no more tasks.
				this.interrupt(); 
			}
		}
		
		/**
		 * 判断文件是否存在
		 * 
		 * @param httpRequestSetting
		 * @return 存在的话返回true否则返回false
		 */
		private boolean checkFileExist(
				final HttpRequestSetting httpRequestSetting) {
			// The file is looked up as external storage + SAVE_FILE_PATH + "/" + file name, and
			// that path is handed to the listener in jsonStr.
			File dirFile = new File(Environment.getExternalStorageDirectory()
					.getPath() + Configuration.SAVE_FILE_PATH);

			File file = new File(dirFile,
					"/" + httpRequestSetting.getFileName());
			if (file.exists()) {
				HttpResponse httpResponse = new HttpResponse(httpRequestSetting);
				httpResponse.setJsonStr(file.getPath());
				try {
					// A listener exception is only logged, so the worker keeps running and the
					// file still counts as found.
					httpRequestSetting.getHttpTaskListener().onSuccess(httpResponse);
				} catch (Exception e) {
					JDLog.e(TAG, e.getMessage());
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		/**
		 * 判断图片在缓存中是否存在
		 * @param httpRequestSetting
		 * 
		 * @return 存在的话返回true否则返回false
		 */
		private boolean isCache(final HttpRequestSetting httpRequestSetting) {
			// The memory cache is checked first, then a file on the SD card under IMAGE_CACHE_PATH
			// named by the same converted key.
			String urladdress = convertUrlCache(httpRequestSetting
					.getUrlAddress());
			Bitmap bitmap = LruCarcheManager.get(urladdress);
			if(findCache(httpRequestSetting, bitmap)) {
				return true;
			} else {
				JDLog.i(TAG, "image not exist Lrucache");
				if(verificationSDCard()) {
					File dirFile = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ Configuration.IMAGE_CACHE_PATH + urladdress);
					if (dirFile.exists()) {
						try {
							InputStream inputStream = new FileInputStream(dirFile);
							// Decoding a disk hit also puts the bitmap in the memory cache, so the
							// next request for this URL stops at the first lookup.
							bitmap = addCache(inputStream, httpRequestSetting);
							inputStream.close();
							// Returns false when the file could not be decoded to a bitmap.
							return findCache(httpRequestSetting, bitmap);
						} catch (IOException e) {
							JDLog.e(TAG, "isCache()-->IOException = " + e.getMessage());
							e.printStackTrace();
						}
					} else {
						JDLog.i(TAG, "image not exist SDcard");
					}
				}
				return false;
			}
		}

		/**
		 * Sends a non-null bitmap to onSuccess and returns true even if the listener throws; a
		 * null bitmap is a miss and calls nothing.
		 */
		private boolean findCache(final HttpRequestSetting httpRequestSetting, Bitmap bitmap) {
			if (bitmap != null) {
				HttpResponse httpResponse = new HttpResponse(httpRequestSetting);
				httpResponse.setBitmap(bitmap);
				try {
					httpRequestSetting.getHttpTaskListener().onSuccess(httpResponse);
				} catch (Exception e) {
					e.printStackTrace();
					JDLog.e(TAG, "findCache()-->onSuccess = " + e.getMessage());
				}
				return true;
			}
			return false;
		}

		private Bitmap addCache(InputStream inputStream, final HttpRequestSetting httpRequestSetting) {
			final String bitmapKey = convertUrlCache(httpRequestSetting
					.getUrlAddress());
			Bitmap bitmap=null;
			try{
				// Any Throwable, including OutOfMemoryError, clears the whole memory cache before
				// one more decode attempt.
				bitmap=BitmapFactory.decodeStream(inputStream);
			}catch(Throwable e){
				LruCarcheManager.clear();
				try {
					bitmap=BitmapFactory.decodeStream(inputStream);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
			if (bitmap != null) {
				LruCarcheManager.put(bitmapKey, bitmap);

				// saveSDCard writes only when the file is absent, so a bitmap just read from disk
				// is not written again.
				saveSDCard(bitmap, bitmapKey);
				return bitmap;
			}else{
				return null;
			}
		}

		/**
		 * 将bitmap保存到sdcard
		 * 
		 * @param bitmap
		 * @param urladdress
		 */
		private void saveSDCard(Bitmap bitmap, String urladdress) {
			File fileimgDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + Configuration.IMAGE_CACHE_PATH);
			// mkdirs also creates JDCoo/ when it is missing.
			if (!fileimgDir.exists()) {
				fileimgDir.mkdirs();
			}

			// The file name is the converted URL key, which matches the path isCache reads.
			String serverimgPath = Environment.getExternalStorageDirectory()
					.getPath() + Configuration.IMAGE_CACHE_PATH + urladdress;
			JDLog.i(TAG, "image sdcard address = " + serverimgPath);
			File filedir = new File(serverimgPath);
			if (!filedir.exists()) {
				FileOutputStream fOut = null;
				try {
					filedir.createNewFile();
					fOut = new FileOutputStream(filedir);
					// The bitmap is saved as JPEG at quality 80 whatever its source format, and
					// write failures are only printed.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					fOut.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fOut != null) {
						try {
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Wraps the message in an HttpError for onError; a listener exception is logged so the
		 * worker keeps running.
		 */
		private void error(HttpRequestSetting httpRequestSetting, String msg) {
			JDLog.e(TAG, "error-->msg = " + msg);
			HttpError httpError = new HttpError();
			httpError.setMessage(msg);
			try {
				httpRequestSetting.getHttpTaskListener().onError(httpError);
			} catch (Exception e) {
				JDLog.e(TAG, "error()-->" + e.getMessage());
				e.printStackTrace();
			}
		}
		
		/**
		 * url转化成文件名用于缓存
		 * 
		 * @param urladdress
		 */
		private String convertUrlCache(String urladdress) {
			return urladdress.toUpperCase().replaceAll("HTTP://", "")
					.replaceAll("/", "").replaceAll("\\.", "")
					.replaceAll("_", "");
		}
		
		/**
		 * 验证sdcard存储状态
		 * 
		 * @return true为有效，false为无效
		 */
		private boolean verificationSDCard() {
			// Only MEDIA_MOUNTED counts, so read-only or removed storage makes this false.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return true;
			}
			return false;
		}

		/**
		 * Synchronized on this worker object, the same monitor run waits on, so notifyAll wakes
		 * the worker. A null setting is ignored.
		 */
		public synchronized void putTask(HttpRequestSetting httpRequestSetting) {
			if(httpRequestSetting != null) {
				this.taskArray.add(httpRequestSetting);
				notifyAll();
			}
		}
		
		public TYPE getHandlerType() {
			return handlerType;
		}
		
		public int getTaskCount() {
			return taskArray.size();
		}

		@Override
		public void startThread() {
			start();
		}
		
	}
}
