/*
 * Holds the result of one request: the settings it was made with, the raw response text or file
 * path, a parsed JSON object and a bitmap. The settings are fixed at construction, and getBitmap
 * uses their URL to reload a recycled bitmap from the memory cache.
 */
package com.jd.mrd.common.http;

import android.graphics.Bitmap;

import com.jd.mrd.common.util.LruCarcheManager;

import org.json.JSONObject;

public class HttpResponse {
	/**
	 * 请求参数
	 */
	private HttpRequestSetting httpRequestSetting = null;
	
	/**
	 * 服务器返回的jsonString
	 */
	private String jsonStr;		
	private JSONObject jsonObject;

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	private Bitmap bitmap=null;
	
	
	public Bitmap getBitmap() {
		// A recycled bitmap can no longer be drawn, so it is replaced by whatever the LRU cache
		// holds under the key HttpRequestStringHandler.convertUrlCache builds from the request
		// URL.
		if(bitmap != null && bitmap.isRecycled()){
			bitmap=LruCarcheManager.get(HttpRequestStringHandler.convertUrlCache(httpRequestSetting.getUrlAddress()));
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Callers must use the other constructor, so getBitmap can always read the request URL.
	 */
	@SuppressWarnings("unused")
	private HttpResponse() {
		
	}
	
	public HttpResponse(HttpRequestSetting httpRequestSetting) {
		this.httpRequestSetting = httpRequestSetting;
	}

	public HttpRequestSetting getHttpRequestSetting() {
		return httpRequestSetting;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}
}
