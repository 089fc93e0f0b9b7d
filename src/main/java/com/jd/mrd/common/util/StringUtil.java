package com.jd.mrd.common.util;

import java.nio.charset.Charset;

/**
 * 类描述：处理字符串粘包的方法类
 */
public class StringUtil {
	private static char END_CHAR = '\n';

	/**
	 * 取出并删除第一个以换行符结尾的json
	 * 
	 * @param source
	 * @return
	 */
	public static String gatherJson(StringBuffer source) {
		String json = null;
		// Null when no newline is buffered; the newline itself is dropped from both the result and
		// the buffer.
		int firstIndex = source.indexOf(String.valueOf(END_CHAR));
		if (firstIndex > -1) {
			json = source.substring(0, firstIndex);
			source.delete(0, firstIndex + 1);
		}
		return json;
	}

	/**
	 * 统计换行符（即完整json）的个数
	 * 
	 * @param source
	 * @return
	 */
	public static int jsonNum(StringBuffer source) {
		int counter = 0;
		for (int i = 0; i < source.length(); i++) {
			char endChar = source.charAt(i);
			// Counts every newline, so callers can call gatherJson exactly this many times.
			if (endChar == END_CHAR) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * 统计末尾连续的非ASCII字节数
	 * 
	 * @param tempArray
	 * @return
	 */
	public static int inValidCharInRear(byte[] tempArray) {
		int inValidByteNum = 0;
		// Negative bytes are the non-ASCII UTF-8 bytes; an array of them alone is counted whole.
		for (int i = tempArray.length - 1; i >= 0; i--) {
			byte tempChar = tempArray[i];
			if (tempChar >= 0) {
				break;
			} else {
				inValidByteNum++;
			}
		}
		return inValidByteNum;
	}

	/**
	 * 从offset处截取length个字节
	 * 
	 * @param tempArray
	 * @param offset
	 * @param length
	 * @return
	 */
	public static byte[] divideBytes(byte[] tempArray, int offset, int length) {
		byte[] tempArr = new byte[length];
		for (int i = 0; i < length; i++) {
			// offset + length must not exceed the array length.
			tempArr[i] = tempArray[offset + i];
		}
		return tempArr;
	}

	/**
	 * 拼接两个字节数组
	 * 
	 * @param source
	 * @param target
	 * @return
	 */
	public static byte[] contactByte(byte[] source, byte[] target, Charset cs) {
		// May return one of the arguments itself rather than a new array.
		if (source == null || source.length == 0) {
			return target;
		} else {
			if (target == null || target.length == 0) {
				return source;
			} else {
				byte[] temp = new byte[source.length + target.length];
				System.arraycopy(source, 0, temp, 0, source.length);
				System.arraycopy(target, 0, temp, source.length, target.length);
				return temp;
			}
		}
	}

	public static void main(String[] args) {
	}
}
