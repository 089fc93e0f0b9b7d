/*
 * Builds a form-encoded parameter string: each call encodes one name/value pair in UTF-8 and
 * appends it, and pairs are joined with "&" in call order.
 */
package com.jd.mrd.common.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 定义服务请求参数
 *
 */
public class RequestParams {
	
	/**
	 * 参数格式：<name>=<value>&<name>=<value>
	 */
	private StringBuffer requestParams = null;
	
	public RequestParams() {
		requestParams = new StringBuffer();
	}

	/**
	 * 添加参数
	 * 
	 * @param name
	 * @param value
	 */
	public void addParams(String name,String value){
		// Each pair is encoded on its own, so spaces become + and reserved characters are
		// percent-escaped. Adding (a, "x y") and then (b, "1") gives a=x+y&b=1, and a repeated
		// name is kept as a separate pair.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(name, value));
        String strParam = URLEncodedUtils.format(params, HTTP.UTF_8);
        if(requestParams.length() <= 0) {
        	requestParams.append(strParam);
        } else {
        	requestParams.append("&" + strParam);
        }
	}
	
	/**
	 * 添加参数
	 * 
	 * @param name
	 * @param jsonStr
	 */
	public void addParams(String name,JSONObject jsonStr){
		// The JSON text is encoded like any other string value.
		addParams(name,jsonStr.toString());
	}
	
	/**
	 * 获取参数
	 */
	public String getParams(){
		// Returns an empty string until addParams is first called.
		return requestParams.toString();
	}
}
