package com.jd.mrd.common.http;

import com.jd.mrd.common.http.JDHttpRequest.IHttpTaskListener;
import com.jd.mrd.common.util.Configuration;

/**
 * http请求基本信息
 * 
 */
public class HttpRequestSetting {
	public enum TYPE {
		DEFAULT, 
		IMAGE,
		DOWNLOAD
	}

	public enum METHOD {
		GET, POST
	}

	public enum PRIORITY {
		DEFAULT, HIGH
	}
	
	public enum AGREEMENT {
		HTTP, HTTPS
	}

	private TYPE type = TYPE.DEFAULT;// 请求类型
	private METHOD method = METHOD.GET;// 请求方法
	private PRIORITY priority = PRIORITY.DEFAULT;// 请求优先级
	private RequestParams requestParams = null;// 请求参数
	private String urlAddress = "";// 请求地址
	private boolean useDefaultHost = true;
	private String ticket;
	private IHttpTaskListener httpTaskListener = null;// 请求回调
	private String fileName = "";// 文件名
	private AGREEMENT agreement = AGREEMENT.HTTP;// http agreement

	private boolean verificationCodeEnable = Configuration.HTTP_RESPONSE_STRING_VERIFICATION;

	private int imageWidth = 0;
	private int imageHeigt = 0;

	/**
	 * useDefaultHost is still true here, so the host is always prepended to urlAddress.
	 */
	public HttpRequestSetting(String urlAddress,
			IHttpTaskListener httpTaskListener) {
		setHttpTaskListener(httpTaskListener);
		setUrlAddress(urlAddress);
	}
	
	public HttpRequestSetting(String urlAddress,boolean useDefaultHost,
			IHttpTaskListener httpTaskListener) {
		// The flag goes first, while urlAddress is still empty, so setUseDefaultHost leaves it
		// alone and setUrlAddress alone decides whether the host is prepended; reversing the order
		// would prepend and then strip it.
		setUseDefaultHost(useDefaultHost);
		setHttpTaskListener(httpTaskListener);
		setUrlAddress(urlAddress);
	}

	/**
	 * @return the useDefaultHost
	 */
	public boolean isUseDefaultHost() {
		return useDefaultHost;
	}

	/**
	 * @param useDefaultHost
	 *            the useDefaultHost to set
	 */
	public void setUseDefaultHost(boolean useDefaultHost) {
		this.useDefaultHost = useDefaultHost;
		// An empty address stays empty, so the host is never added to it here.
		if (getUrlAddress().length() > 0) {
			// Switching to true on an address not yet starting with the host prepends it once; an
			// address already starting with it is kept.
			if (this.useDefaultHost) {
				// setUrlAddress prepends the host itself
				if (!getUrlAddress().startsWith(Configuration.HOST))
					setUrlAddress(getUrlAddress());
			} else {
				// replace drops every occurrence of the host, not only a leading one.
				this.setUrlAddress(getUrlAddress().replace(Configuration.HOST, ""));
			}
		}
	}

	/**
	 * @return the httpTaskListener
	 */
	public IHttpTaskListener getHttpTaskListener() {
		return httpTaskListener;
	}

	/**
	 * @param httpTaskListener
	 *            the httpTaskListener to set
	 */
	public void setHttpTaskListener(IHttpTaskListener httpTaskListener) {
		this.httpTaskListener = httpTaskListener;
	}

	/**
	 * @return the urlAddress
	 */
	public String getUrlAddress() {
		return urlAddress;
	}

	/**
	 * @param urlAddress
	 *            the urlAddress to set
	 */
	public void setUrlAddress(String urlAddress) {
		// The flag must be set before this call; the host is added with no check for one already
		// present, so pass only the path or the host appears twice.
		if (isUseDefaultHost()) {
			this.urlAddress = Configuration.HOST + urlAddress;
		} else {
			this.urlAddress = urlAddress;
		}
	}

	/**
	 * @return the requestParams
	 */
	public RequestParams getRequestParams() {
		return requestParams;
	}

	/**
	 * @param requestParams
	 *            the requestParams to set
	 */
	public void setRequestParams(RequestParams requestParams) {
		this.requestParams = requestParams;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * @return the type
	 */
	public TYPE getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(TYPE type) {
		this.type = type;
	}

	/**
	 * @return the method
	 */
	public METHOD getMethod() {
		return method;
	}

	/**
	 * @param method
	 *            the method to set
	 */
	public void setMethod(METHOD method) {
		this.method = method;
	}

	/**
	 * @return the priority
	 */
	public PRIORITY getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(PRIORITY priority) {
		this.priority = priority;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the agreement
	 */
	public AGREEMENT getAgreement() {
		return agreement;
	}

	/**
	 * @param agreement
	 *            the agreement to set
	 */
	public void setAgreement(AGREEMENT agreement) {
		this.agreement = agreement;
	}

	/**
	 * @return the imageWidth
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * @param imageWidth
	 *            the imageWidth to set
	 */
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	/**
	 * @return the imageHeigt
	 */
	public int getImageHeigt() {
		return imageHeigt;
	}

	/**
	 * @param imageHeigt
	 *            the imageHeigt to set
	 */
	public void setImageHeigt(int imageHeigt) {
		this.imageHeigt = imageHeigt;
	}

	public boolean isVerificationCodeEnable() {
		return verificationCodeEnable;
	}

	public void setVerificationCodeEnable(boolean verificationCodeEnable) {
		this.verificationCodeEnable = verificationCodeEnable;
	}

}
