/*
 * Declares only an unused debug tag; the class has no behaviour.
 */
package com.jd.mrd.common.socket;

public class JDSocket {
	/**
	 * 调试标记tag.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "JDSocket";

}
