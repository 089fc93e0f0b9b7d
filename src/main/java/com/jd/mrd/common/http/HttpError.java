/*
 * Holds an HTTP error code and message; getMessage swaps in fixed text for the three known codes
 * and otherwise returns what setMessage stored.
 */
package com.jd.mrd.common.http;

/**
 * http错误信息
 * 
 */
public class HttpError {
	public static final int CODE_REQUEST_FAIL = 0;
	public static final int CODE_URL_ERROR = 1;
	public static final int CODE_JSON_ERROR = 2;
	
	private static final String STRING_REQUEST_FAIL = "请求网络失败";
	private static final String STRING_URL_ERROR = "URL地址错误";
	private static final String STRING_UNKNOWN = "未知错误";
	private static final String STRING_JSON_ERROR = "json解析异常";
	/**
	 * -1 matches no known code, so getMessage returns the stored message, null until set.
	 */
	private int errorCode = -1;
	private String message;

	public int getErrorCode() {
		return errorCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		// A known code overwrites the stored message on each call, so setMessage has no visible
		// effect for codes 0, 1 and 2.
		if(errorCode == CODE_REQUEST_FAIL){
			message = STRING_REQUEST_FAIL;
		}else if(errorCode == CODE_URL_ERROR){
			message = STRING_URL_ERROR;
		}else if(errorCode == CODE_JSON_ERROR){
			message = STRING_JSON_ERROR;
		}
		return message;
	}
}
