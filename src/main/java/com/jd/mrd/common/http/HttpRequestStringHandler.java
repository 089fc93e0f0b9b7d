/*
 * Runs one HTTP or HTTPS request described by an HttpRequestSetting and reports its course to the
 * setting's HttpTaskListener through onStart, onSuccess, onProgress and onError. connectionHandler
 * must be called first: it stores the setting in a field that http(), https() and the helpers all
 * read, then dispatches on the setting's agreement. http() puts the parameters in the query string
 * and retries up to Configuration.MAX_RETRY times with a pause between tries. On a 200 it handles
 * the body as JSON, as an image that is scaled, cached in LruCarcheManager and written to external
 * storage, or as a download streamed to a file by a separate thread. https() sends the parameters
 * as a form body, retries without pausing, and adds the first Set-Cookie pair to the parsed JSON
 * under "cookie"; listener calls are wrapped in try/catch so a throwing callback is logged instead
 * of aborting the request.
 */
package com.jd.mrd.common.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.jd.mrd.common.util.Configuration;
import com.jd.mrd.common.util.JDLog;
import com.jd.mrd.common.util.LruCarcheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *  http请求事务执行类
 * </p>
 */
public class HttpRequestStringHandler {

    private static final String TAG = "HttpRequestStringHandler";
    /**
     * Set by connectionHandler and read by the instance methods afterwards; it stays null until
     * then, so connectionHandler has to run before http() or https() is called on a fresh handler.
     */
    private HttpRequestSetting httpRequestSetting = null;

    /**
     * <b>function:</b> 
     * <p>根据协议进行请求处理</p>
     * @param httpRequestSetting
     */
    public void connectionHandler(HttpRequestSetting httpRequestSetting){
        // The field must be set before dispatch because http() and https() take no parameters and
        // read the setting from it.
        this.httpRequestSetting = httpRequestSetting;
        // An agreement matching neither case falls through to default and returns without calling
        // the listener at all.
        switch (httpRequestSetting.getAgreement()) {
        //http请求
        case HTTP:
            http();
            break;
        //https请求
        case HTTPS:
            https();
            break;
        default:
            break;
        }
    }
    
    
    /**
     * <b>function:</b> 
     * <p>执行http请求</p>
     * <p>如果存在最大失败重试次数,则去判断是否重试请求</p>
     * <p>如果不存在最大失败重试次数,则默认不去重新请求</p>
     * <p>请求的数据支持image,json,download三种格式</p>
     */
    public void http(){
        // Once a 200 arrives and its type-specific handling finishes, the method returns even if
        // that handling reported an error, so a bad JSON body or a failing business code is never
        // retried; retries come only from non-200 codes and thrown exceptions.
        URL url = null;
        try {
            StringBuffer urlAddres = new StringBuffer();
            /**
             * 如果存在请求的参数，则将参数加入请求中
             */
            if(httpRequestSetting.getRequestParams() != null){
                // Parameters ride in the query string for both GET and POST, joined by a single
                // '?'; this method writes no request body.
                urlAddres.append(httpRequestSetting.getUrlAddress() + "?" +  httpRequestSetting.getRequestParams().getParams());
            }else{
                urlAddres.append(httpRequestSetting.getUrlAddress());
            }
            url = new URL(urlAddres.toString());
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        
        //如果处理好的url为null,则url可能有误
        if(url == null){
            // A malformed address leaves url null; onError then arrives without any onStart before
            // it.
            String errorMsg = "this url is error--url=" + httpRequestSetting.getUrlAddress();
            error(httpRequestSetting, errorMsg);
            return;
        }
        
        JDLog.i(TAG, "start (url = " + url.toString() +  ")------------>");
        //HttpTaskListener
        try{
        	// onStart is sent once before the first attempt, not once per retry.
        	httpRequestSetting.getHttpTaskListener().onStart();
        }catch(Exception e){
        	JDLog.e(TAG, "connectionUrl-->onstart()-->" + e.getMessage());
        	e.printStackTrace();
        }
        // Each pass opens a fresh connection. With MAX_RETRY of 3, for example, up to three
        // attempts run, each failed one followed by a MAX_RETRY_TIME_MS sleep, and only after the
        // third sleep does CODE_REQUEST_FAIL go out; a MAX_RETRY of zero or less skips straight to
        // that error.
        for(int i=0;i<Configuration.MAX_RETRY;i++){
        	HttpURLConnection urlConnection = null;
        	try {
                urlConnection = (HttpURLConnection)url.openConnection();
                //设置链接超时
                urlConnection.setConnectTimeout(Configuration.MAX_TIME_OUT);
                urlConnection.addRequestProperty("Charset", "UTF-8"); 
                //设置传输超时
                urlConnection.setReadTimeout(Configuration.MAX_READ_TIME_OUT);
                
                /**
                 * 设置http请求的ticket
                 */
                String ticket = httpRequestSetting.getTicket();
                // The authorization header is added only for a non-blank ticket, and the log shows
                // *** in place of its value.
                if(ticket != null && ticket.trim().length()>0){
                	JDLog.i(TAG,"header-->authorization = ***");
                	urlConnection.addRequestProperty("authorization", ticket);
                }else{
                	JDLog.i(TAG,"header-->authorization = null");
                }
                /**
                 * 设置http请求的method
                 */
                if(httpRequestSetting.getMethod() == HttpRequestSetting.METHOD.GET){
                    urlConnection.setRequestMethod("GET");
                }else{
                	// Any method value other than GET is sent as POST.
                	urlConnection.setRequestMethod("POST");
                	//使用 URL 连接进行输出 
                	urlConnection.setDoOutput(true); 
                	//使用 URL 连接进行输入 
                	urlConnection.setDoInput(true); 
                	//忽略缓存 
                	urlConnection.setUseCaches(false); 
                	//允许重定向
                	urlConnection.setInstanceFollowRedirects(true); 
                	//设置提交数据类型
                	urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded"); 
                }
                
                urlConnection.connect();
                
                JDLog.i(TAG, "threadId " + Thread.currentThread().getId() + " connectionUrl()-->content-length = " + urlConnection.getContentLength());
                JDLog.i(TAG, "threadId " + Thread.currentThread().getId() + " connectionUrl()-->getResponseCode = " + urlConnection.getResponseCode());
                
                // The 200 test uses the HTTP_OK constant that HttpsURLConnection inherits from
                // HttpURLConnection, so it is the same 200 for plain HTTP.
                int responsecode = urlConnection.getResponseCode();
                //当请求成功
                if(responsecode == HttpsURLConnection.HTTP_OK){
                	
                	// The body is read fully into a string; with verification on, the "code" field
                	// must match the configured success code and a mismatch reports the body's
                	// "msg" text, while with it off any body that parses as a JSON object counts
                	// as success.
                	if(httpRequestSetting.getType() == HttpRequestSetting.TYPE.DEFAULT){
                		//获取返回的数据流
	                	InputStream is = urlConnection.getInputStream();
	                	HttpResponse response = new HttpResponse(httpRequestSetting);
	                	//转换响应字符串
	                    String responseJson = convertStr(is);
	                    // isSucess gates onSuccess so that exactly one listener call, success or
	                    // error, leaves this branch.
	                    boolean isSucess = false;
	                    //当请求需要服务器的后台验证时，则需要解析自定义的后台code码
	                    if(httpRequestSetting.isVerificationCodeEnable()){
	                        // A true result means the string already parsed as a JSON object, so
	                        // the getJSONObj call below cannot return null.
	                        if(verificationResponseStringCode(responseJson)){
	                        	//如果解析响应数据的code码为正确，那么解析json串
	                        	JSONObject jsonobject = getJSONObj(responseJson);
	                        	response.setJsonObject(jsonobject);
	                        	isSucess = true;
	                        }else{
	                            error(httpRequestSetting, getFailMessage(responseJson));
	                        }
	                    }else{
	                    	JSONObject jsonobject = getJSONObj(responseJson);
	                    	if(jsonobject != null){
	                    		response.setJsonObject(jsonobject);
	                    		isSucess = true;
	                        }else{
	                        	error(httpRequestSetting, HttpError.CODE_JSON_ERROR);
	                        }
	                    }
	                    if(isSucess){
	                    	//http请求成功
		                    try{
		                    	httpRequestSetting.getHttpTaskListener().onSuccess(response);
		                    }catch(Exception e){
		                    	JDLog.e(TAG, "connectionUrl-->onSuccess()"  + e.getMessage());
		                        e.printStackTrace();
		                    }
	                    }
	                    urlConnection.disconnect();
                	}else if(httpRequestSetting.getType() == HttpRequestSetting.TYPE.IMAGE){
                		//获取返回的数据流
	                	InputStream is = urlConnection.getInputStream();
	                	HttpResponse response = new HttpResponse(httpRequestSetting);
	                	// addCache returns the scaled bitmap, already stored in memory and on
	                	// external storage; null means the stream did not decode and the listener
	                	// gets a text error.
	                	Bitmap bitmap = addCache(is, httpRequestSetting);
	                	if(bitmap != null){
	                		response.setBitmap(bitmap);
	                		//http请求成功
		                    try{
		                    	httpRequestSetting.getHttpTaskListener().onSuccess(response);
		                    }catch(Exception e){
		                    	JDLog.e(TAG, "onSuccess()-->" + e.getMessage());
		                        e.printStackTrace();
		                    }
	                        JDLog.i(TAG, "threadId " + Thread.currentThread().getId() + " connectionUrl()--> image OK-->");
		                }else{
		                	error(httpRequestSetting, "图片加载失败");
		                	JDLog.i(TAG, "threadId " + Thread.currentThread().getId() + " connectionUrl()--> image Fail-->");
		                }
	                    urlConnection.disconnect();
                	}else if(httpRequestSetting.getType() == HttpRequestSetting.TYPE.DOWNLOAD){
                		// The open connection is handed to the download thread, which reads it,
                		// writes the file, reports onSuccess or onError from that thread, and
                		// disconnects it; this method returns without waiting or disconnecting. If
                		// the type matches none of the three branches, the 200 ends the call with
                		// no listener callback.
                		DownLoadUpdateThread downloadThread = new DownLoadUpdateThread(urlConnection,httpRequestSetting);
                		downloadThread.start();
                	}                	
                	return;
                }
                // A non-200 status is not reported by itself; the connection is closed and the
                // loop sleeps and tries again.
                urlConnection.disconnect();
            } catch (Exception e) {
            	// urlConnection is still null if openConnection itself threw, so the null check
            	// keeps the cleanup from throwing inside the catch.
            	if(urlConnection != null){
            		urlConnection.disconnect();
            	}
            	JDLog.e(TAG, "connectionUrl-->" + e.getMessage());
            	e.printStackTrace();
            }
            try {
				// An interrupt only cuts this pause short; the loop still runs its remaining
				// attempts.
				Thread.sleep(Configuration.MAX_RETRY_TIME_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			JDLog.i(TAG, "Retry load index = " + i);
        }
        JDLog.i(TAG, "load error-->");
        // Reached only when no attempt returned, so the listener gets an error code here rather
        // than a message.
        error(httpRequestSetting, HttpError.CODE_REQUEST_FAIL);
    }
    
    
    /**
     * <b>function:</b> 
     * <p>https请求事务处理</p>
     */
    public void https(){
    	// Unlike http(), the parameters travel in the request body and the retries follow one
    	// another without a pause.
    	URL url = null;
        try {
            url = new URL(httpRequestSetting.getUrlAddress());
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        
        if(url == null || !httpRequestSetting.getUrlAddress().toLowerCase().startsWith("https://")){
            String errorMsg = "this url is error--url=" + httpRequestSetting.getUrlAddress();
            error(httpRequestSetting, errorMsg);
            return;
        }else{
        	HttpsURLConnection httpsConnection = null;
        	try {
                // The socket factory built below is installed with setDefaultSSLSocketFactory,
                // which changes the default for every HttpsURLConnection created afterwards in the
                // process, not only this request's; a failure in that setup is caught by the outer
                // catch and ends in CODE_REQUEST_FAIL without any attempt.
                try{
            		// onStart goes out once, before the TLS setup and the first attempt.
            		httpRequestSetting.getHttpTaskListener().onStart();
                }catch(Exception e){
                	JDLog.e(TAG, "connectionUrl-->onstart()-->"+e.getMessage());
                	e.printStackTrace();
                }
                /**
                 * 此处是对https请求进行设置 
                 */
                //创建SSLContext    
                SSLContext sc = SSLContext.getInstance("TLS");
                //初始化，使用系统默认的证书校验
                sc.init(null, null, new SecureRandom());  
                //获取SSLSocketFactory对象 
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                // The body bytes come from getBytes() in the platform default charset, and
                // Content-Length is their byte count, not the string's character count; with no
                // parameters the length stays 0 and nothing is written.
                int dataLength = 0;
                byte[] entitydata = null;
                if(httpRequestSetting.getRequestParams() != null){
            		entitydata = httpRequestSetting.getRequestParams().getParams().getBytes();
            		dataLength = entitydata.length;
                }
                //表示设置本次http请求--最大的重试次数
                int i = 0;
                // i counts attempts; with MAX_RETRY of 3 there are at most three, back to back.
                while(i< Configuration.MAX_RETRY){
                	try{
                		// The connection of the previous failed attempt is closed here before a
                		// new one is opened; the last one is closed by the finally block.
                		if(httpsConnection != null){
                    		httpsConnection.disconnect();
                    		httpsConnection = null;
                    	}
                        httpsConnection = (HttpsURLConnection) url.openConnection();
                        //以application/x-www-from-urlencoded方式传递参数
                        httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        /**
                         * 设置请求参数的长度
                         */
                        httpsConnection.setRequestProperty("Content-Length", String.valueOf(dataLength));
                        /**
                         * urlconntion 输入和输出都必须设置
                         */
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setDoInput(true);
                        httpsConnection.connect();
                        /**
                         * 如果有请求的参数
                         */
                    	if(entitydata!=null && entitydata.length>0){
                    		OutputStream outStream = httpsConnection.getOutputStream();
                        	outStream.write(entitydata);
                        	outStream.flush();
                        	outStream.close();
                    	}
                        /**
                         * 获取请求响应的状态code
                         */
                    	if(httpsConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
                    		String cookie = httpsConnection.getHeaderField("Set-Cookie");
                    		String cookies = "";
                    		if(!TextUtils.isEmpty(cookie)){
                    			// Only the text before the first ';' of the returned Set-Cookie
                    			// value is kept: "sid=abc; Path=/" gives "sid=abc", a value
                    			// without ';' is kept whole, and a missing or empty header leaves
                    			// "".
                    			int end = cookie.indexOf(";");
                    			cookies = end >= 0 ? cookie.substring(0, end) : cookie;
                    		}
                    		// The log shows only whether a cookie was found, never its value.
                    		JDLog.d(TAG, "cookie-->>" + (cookies.length() > 0 ? "***" : ""));
                        	String responseJson = convertStr(httpsConnection.getInputStream());                        	
                        	if(httpRequestSetting.isVerificationCodeEnable()){
                                if(verificationResponseStringCode(responseJson)){
                                	// As in http(), verification already parsed this string, so
                                	// put cannot hit a null object; every successful JSON,
                                	// verified or not, gets the "cookie" key, "" when absent.
                                	JSONObject jsonobject = getJSONObj(responseJson);
                                	jsonobject.put("cookie", cookies);
                                	success(jsonobject);
                                }else{
                                    error(httpRequestSetting,getFailMessage(responseJson));
                                }
                            }else{
                            	JSONObject jsonobject = getJSONObj(responseJson);
                            	if(jsonobject != null){ 
                            		jsonobject.put("cookie", cookies);
                            		success(jsonobject);
                                }else{
                                	error(httpRequestSetting, HttpError.CODE_JSON_ERROR);
                                }
                            }
                        	// A 200 ends the call here; any other status, like an exception,
                        	// goes on to i++ and the next attempt.
                        	return;
                    	}
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                	// Both a non-200 response and a caught exception reach this increment.
                	i++;
                }
            }catch(Exception e){
            	e.printStackTrace();
            }finally{
            	// This also runs after the return on a 200, so the final connection is closed on
            	// every exit path.
            	if(httpsConnection != null){
            		httpsConnection.disconnect();
            	}
            }
        	
        	// Reached when all attempts failed or the TLS setup threw.
        	error(httpRequestSetting, HttpError.CODE_REQUEST_FAIL);
        }
    }
    
    /**
     * <b>function:</b> 
     * <p>当成功解析http的请求内容为成功</p>
     * @param object
     */
    private void success(JSONObject object){
    	// Shared success path for https(): wraps the JSON in an HttpResponse bound to the current
    	// setting and hands it to onSuccess.
    	HttpResponse response = new HttpResponse(httpRequestSetting);
        response.setJsonObject(object);
        //http请求成功
        try{
        	httpRequestSetting.getHttpTaskListener().onSuccess(response);
        }catch(Exception e){
        	JDLog.e(TAG, "connectionUrl-->onSuccess()" + e.getMessage());
        	e.printStackTrace();
        }
    }
    
    
    /**
     * <b>function:</b> 
     * <p>当获取从服务器响应的数据的时候,会以一定的错误码表示出业务错误,则直接输出错误信息msg</p>
     * @param httpRequestSetting http请求的基本信息
     * @param msg 错误信息
     */
    private void error(HttpRequestSetting httpRequestSetting,String msg){
        // Message-bearing variant, used for malformed addresses, image decode failures and the
        // server's "msg" text; the int overload below carries an HttpError code instead and does
        // not log.
        JDLog.e(TAG, "error-->msg = " + msg);
        HttpError error = new HttpError();
        error.setMessage(msg);
        try{
        	httpRequestSetting.getHttpTaskListener().onError(error);
        }catch(Exception e){
        	JDLog.e(TAG, "error()-->" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    /**
     * <b>function:</b> 
     * <p>当出现http的请求错误时，则输出错误信息</p>
     * @param httpRequestSetting http请求的基本信息
     * @param errorType 错误类型
     */
    private void error(HttpRequestSetting httpRequestSetting,int errorType){
    	// Only the error code is set; the message stays unset.
    	HttpError error = new HttpError();
        error.setErrorCode(errorType);
        try{
        	httpRequestSetting.getHttpTaskListener().onError(error);
        }catch(Exception e){
        	JDLog.e(TAG, "error()-->" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * <b>function:</b> 
     * <p>将http请求到的数据以bitmap的形式存放到缓存之中</p>
     * @param is http请求到的数据
     * @param httpRequestSetting http请求的基本信息
     * @return bitmap http请求到的数据转化的bitmap
     */
    private Bitmap addCache(InputStream is,HttpRequestSetting httpRequestSetting){
    	// The key comes from getUrlAddress() alone, without the query parameters http() appended,
    	// so requests that differ only in parameters share one key and one file name.
    	String bitmapKey = convertUrlCache(httpRequestSetting.getUrlAddress());
    	Bitmap bitmap = null;
    	try{
    		bitmap = BitmapFactory.decodeStream(is);
    	}catch(Throwable e){
    		// Catching Throwable covers OutOfMemoryError; the memory cache is emptied to free
    		// space and decoding is tried once more on the same stream, with a second failure
    		// leaving bitmap null.
    		LruCarcheManager.clear();
    		try {
				bitmap = BitmapFactory.decodeStream(is);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
    	}
    	if(bitmap != null){
    		// What is cached, saved and returned is the result of compressImage with the setting's
    		// width and height, not the decoded original.
    		Bitmap compressedBitmap = LruCarcheManager.compressImage(bitmap, httpRequestSetting.getImageWidth(), httpRequestSetting.getImageHeigt());
    		LruCarcheManager.put(bitmapKey, compressedBitmap);
    		//将图片保存在SD卡上
    		saveSDCard(compressedBitmap,bitmapKey);
    		return compressedBitmap;
    	}else{
    		return null;
    	}
    }
    
    /**
     * <b>function:</b> 
     * <p>将http请求的url地址进行处理，以便将此处理过的url地址设为存放在缓存中的key值</p>
     * @param url 请求的url地址
     * @return 将http请求的url地址进行处理过后的存放到缓存中的key值
     */
    static String convertUrlCache(String url){
    	return url.toUpperCase().replaceAll("HTTP://", "").replaceAll("/","").replaceAll("\\.","").replaceAll("_","");
    }
    
    /**
     * <b>function:</b> 
     * <p>http请求到的照片存放到sdcard上</p>
     * @param bitmap 请求到的照片的bitmap
     * @param urladdress 请求到的照片bitmap转换完成后的url地址
     */
    private void saveSDCard(Bitmap bitmap,String urladdress){
    	// mkdirs creates any missing parent folders and its result is not checked; a missing
    	// directory shows up only as the IOException printed below.
    	File sdcardCache = new File(Environment.getExternalStorageDirectory().getPath()+Configuration.IMAGE_CACHE_PATH);
    	//创建缓存文件夹
		if(!sdcardCache.exists()){
			sdcardCache.mkdirs();
		}
		String sdcardImagePath = Environment.getExternalStorageDirectory().getPath()+Configuration.IMAGE_CACHE_PATH + urladdress;
    	JDLog.i(TAG, "image sdcard address = " + sdcardImagePath);
    	File cacheFile = new File(sdcardImagePath);
		// An existing file with this key is left as it is, so the first image saved under a key
		// stays on disk.
		if(!cacheFile.exists()){
			FileOutputStream output = null;
			try {
				cacheFile.createNewFile();
				output = new FileOutputStream(cacheFile);
				// Written as JPEG at quality 80 whatever the source format; the stream is closed
				// in finally on every path.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
		    	output.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(output != null){
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
    }
    
    /**
     * <b>function:</b> 
     * <p>http请求返回的result转换成jsonObject对象</p>
     * @param jsonStr http请求返回的result数据
     * @return json对象，如果返回的result不能转换成jsonObject型则返回null
     */
    private JSONObject getJSONObj(String jsonStr){
    	JSONObject responseJsonObject = null;
    	try {
			// Any text that is not a JSON object, including the "" convertStr returns on a read
			// error, yields null; the unverified paths report null as CODE_JSON_ERROR.
			responseJsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			JDLog.e(TAG, "getJSONObj()-->" + e.getMessage());
			e.printStackTrace();
		}
    	return responseJsonObject;
    }
    
    /**
     * <b>function:</b> 
     * <p>判断http请求的数据，是否能够转换成json形式，然后查看其中的code字段，是否返回为零</p>
     * @param json http请求返回的result数据
     * @return json中code字段为零则返回true，否则返回false
     */
    private boolean verificationResponseStringCode(String json){
        try {
            // Returns true only when the body parses as an object whose "code" reads as an int
            // equal to Configuration.RESPONSE_HANDLER_SUCCESS_CODE; a missing or non-numeric code,
            // or an unparsable body, gives false.
            JSONObject object = new JSONObject(json);
			int code = object.getInt("code");
            if(code != Configuration.RESPONSE_HANDLER_SUCCESS_CODE){
                return false;
            }else{
                return true;
            }
        } catch (JSONException e) {
        	JDLog.e(TAG, "verificationResponseStringCode()-->" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * <b>function:</b> 
     * <p>当判断http请求中的result数据不符合自定义请求格式，从其中获取错误信息显示给客户</p>
     * @param json http请求中的result数据
     * @return json中msg字段对应的值
     */
    private String getFailMessage(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "msg" throws JSONException and falls through to "", so onError then gets
            // an empty message.
            String failMessage = jsonObject.getString("msg");
            if(failMessage == null){
                return "";
            }else{
                return failMessage;
            }
        } catch (JSONException e) {
        	JDLog.e(TAG, "getFailMessage()-->" + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * <b>function:</b> 
     * <p>http请求转化成result的string形式</p>
     * @param stream http实例中获取到的输入流
     * @return result的string形式
     */
    private String convertStr(InputStream stream){
        try {
        	// InputStreamReader without a charset decodes with the platform default, and readLine
        	// drops line terminators, so a body sent as {"a": on one line and 1} on the next comes
        	// back as {"a":1}; the whole body is also logged.
        	BufferedReader bReader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer sb = new StringBuffer();
            String line="";
            while((line = bReader.readLine())!=null){ 
                sb.append(line);
            }
            JDLog.i(TAG, "convertStr()--> responseStr = " + sb.toString());
            return sb.toString();
        } catch (IOException e) {
        	JDLog.e(TAG, "convertStr()-->" + e.getMessage());
            e.printStackTrace();
        }
        // A read failure yields "", which then fails JSON parsing downstream.
        return "";
    }
    
    /**
     * <p>
     * Http请求的下载线程
     * </p>
     */
    private static class DownLoadUpdateThread extends Thread{
    	/**
    	 * Owns the connection it is given: run reads its body and disconnects it in its finally
    	 * block.
    	 */
    	private HttpURLConnection urlConnection = null;
    	private  HttpRequestSetting httpRequestSetting = null;
    	
    	
    	/**
    	 * <b>function:</b> 
    	 * <p>类DownLoadUpdateThread的构造函数</p>
    	 * <p>生成下载线程的实例</p>
    	 * @param urlConnection
    	 * @param httpRequestSetting
    	 */
    	public DownLoadUpdateThread(HttpURLConnection urlConnection,HttpRequestSetting httpRequestSetting){
    		// Only stores the open connection and the setting; nothing is read until start() runs
    		// run() on the new thread.
    		this.urlConnection = urlConnection;
    		this.httpRequestSetting = httpRequestSetting;
    	}
    	
		/**
		 * Streams the response body to SAVE_FILE_PATH under the setting's file name, reporting
		 * onStart, throttled onProgress, then onSuccess carrying the file path, or onError when an
		 * IOException occurs; the file and connection are closed in finally.
		 */
		@Override
		public void run() {
			//下载的文件的总长度
    		float dataLength = urlConnection.getContentLength();
    		JDLog.v(TAG, "filenames = " + urlConnection.getHeaderField("filename"));
    		//当前下载的数据长度
    		float currLoadDataLenth = 0;
    		//当前的下载进度
    		int currProgress = 0;
    		//创建文件输出流所用的FileOutputStream
    		FileOutputStream fileOutPut = null;
    		
    		//当前已下载数据的时间
    		long currDataTime = System.currentTimeMillis();
    		try {
				try{
    				// This onStart comes on the download thread, after the one http() already sent
    				// before its attempts, so a download's listener sees onStart twice.
    				httpRequestSetting.getHttpTaskListener().onStart();
    				JDLog.i(TAG, "DownLoadUpdateThread download-->start()");
        		}catch(Exception e){
        			e.printStackTrace();
        		}
				InputStream is = urlConnection.getInputStream();
				
				// mkdir creates only the last folder of the path, so its parents must already
				// exist; otherwise FileOutputStream throws and onError gets "保存错误".
				File dirFile = new File(Environment.getExternalStorageDirectory().getPath()+Configuration.SAVE_FILE_PATH);
				//创建下载文件夹
				dirFile.mkdir();

				File file = new File(dirFile,"/" + httpRequestSetting.getFileName());
				
				if(file != null){
					// An existing file of the same name is overwritten from its start.
					fileOutPut = new FileOutputStream(file);
					// Reads in 4096-byte chunks; each chunk is counted before it is written, so a
					// reported progress can run one chunk ahead of what is on disk.
					byte[] buf = new byte[4096];
		            int readLenth = 0;
		            while((readLenth = is.read(buf)) != -1){
		            	// Progress is reported at most once per second and only for a known
		            	// length, the first time no sooner than a second after the thread starts.
		            	// For example, 2,500,000 of 10,000,000 bytes gives 25. No onProgress call
		            	// marks the end; completion arrives as onSuccess.
		            	currLoadDataLenth += readLenth;
		            	/**
		            	 * 如果下载数据的总长度大于零，并且距上次通知进度已超过1000毫秒
		            	 */
						if((dataLength > 0)  && (System.currentTimeMillis() - currDataTime) >= 1000L){
							//获取当前时间
							currDataTime = System.currentTimeMillis();
							//计算当前的下载进度
		            		currProgress = (int)(currLoadDataLenth/dataLength * 100);
		            		try{
		            			JDLog.i(TAG, "DownLoadUpdateThread currProgress = " + currProgress + " currLoadDataLenth = " + currLoadDataLenth + " dataLength = " + dataLength);
		            			// The listener gets the percentage plus the loaded and total byte
		            			// counts, each truncated to int.
		            			httpRequestSetting.getHttpTaskListener().onProgress(currProgress,(int)currLoadDataLenth,(int)dataLength);
		            		}catch(Exception e){
		            			JDLog.e(TAG, "DownLoadUpdateThread httpRequestSetting.getHttpTaskListener().onProgress() error currProgress = " + currProgress + " currLoadDataLenth = " + currLoadDataLenth + " dataLength = " + dataLength);
		            			e.printStackTrace();
		            		}
		            	}
		                fileOutPut.write(buf, 0, readLenth);
		            }
					JDLog.i(TAG, "currLoadDataLenth = " + currLoadDataLenth + " dataLength = " + dataLength);
					// The stream itself is closed only in finally, after onSuccess has returned.
					fileOutPut.flush();
					HttpResponse httpResponse = new HttpResponse(httpRequestSetting);
					// The file's path travels in the response's JSON-string slot, since a download
					// has no JSON body.
					httpResponse.setJsonStr(file.getPath());
					try{
						httpRequestSetting.getHttpTaskListener().onSuccess(httpResponse);
		            }catch(Exception e){
		            	JDLog.e(TAG, "message = " + e.getMessage());
		                e.printStackTrace();
		            }
		            JDLog.i(TAG, "DownLoadUpdateThread download success!");
				}
			} catch (IOException e) {
				// Covers failures opening the input stream, creating the file, reading and
				// writing.
				error(httpRequestSetting,"保存错误");
				e.printStackTrace();
			}finally{
				if(fileOutPut != null){
					try {
						fileOutPut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Disconnect runs after success and failure alike; http() leaves this to the
				// thread.
				urlConnection.disconnect();
			}
		}
    	
		/**
		 * <b>function:</b> 
		 * <p>当http的请求从服务器端返回正确的信息，但是请求的内容出现错误，则作为请求的错误信息给出</p>
		 * @param httpRequestSetting http请求的基本信息
		 * @param msg 返回的错误信息
		 */
		private void error(HttpRequestSetting httpRequestSetting,String msg){
			// A separate copy of the message variant is needed because a static nested class has
			// no enclosing instance on which to call the outer error(); unlike that one, this does
			// not log.
			HttpError httpError = new HttpError();
			httpError.setMessage(msg);
		    try{
		    	httpRequestSetting.getHttpTaskListener().onError(httpError);
		    }catch(Exception e){
		        e.printStackTrace();
		    }
		}
    }
}
