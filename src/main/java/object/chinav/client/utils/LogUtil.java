/*
 * Wraps android.util.Log with a per-class tag. getLog stores the class's simple name, or "Vision"
 * for null, in the new instance. Each level, d/e/i/w, has a plain, an exception and a format
 * overload, and each one drops empty or null text. Of all of them, only d(String) and d(String,
 * Exception) check the static isDebug switch.
 */
package object.chinav.client.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 系统日志类
 */
public class LogUtil {

	/**
	 * Static, so setting it affects every LogUtil instance at once.
	 */
	public static boolean isDebug = true;
	
	public static boolean isPrint = true;

	private String mTag;

	public static LogUtil getLog(Class<?> cls) {
		String tag = cls != null ? cls.getSimpleName() : "Vision";
		LogUtil ret = new LogUtil();
		ret.setTag(tag);
		return ret;
	}

	/**
	 * 调试信息
	 * 
	 * @param text
	 */
	public void d(String text) {
		// Java picks this overload over the varargs one for a single String argument, so the text
		// is never passed through String.format.
		if (!TextUtils.isEmpty(text)) {
			if (isDebug) {
				Log.d(mTag, text);
			}
		}
	}

	/**
	 * 调试信息（异常信息）
	 */
	public void d(String text, Exception e) {
		if (!TextUtils.isEmpty(text)) {
			if (isDebug) {
				Log.d(mTag, text, e);
			}
		}
	}

	/**
	 * 调试信息（格式化字符串）
	 * 
	 * @param format
	 * @param args
	 */
	public void d(String format, Object... args) {
		// Formatting happens before the emptiness check. A null format or a specifier that does
		// not match the arguments throws from String.format instead of being skipped.
		String text = String.format(format, args);
		if (!TextUtils.isEmpty(text)) {
			Log.d(mTag, text);
		}
	}

	/**
	 * 错误信息
	 * 
	 * @param text
	 */
	public void e(String text) {
		if (!TextUtils.isEmpty(text)) {
			Log.e(mTag, text);
		}
	}

	/**
	 * 错误信息（异常信息）
	 */
	public void e(String text, Exception e) {
		// A call with a String and an Exception binds here rather than to the varargs overload,
		// because the fixed-arity match is preferred.
		if (!TextUtils.isEmpty(text)) {
			Log.e(mTag, text, e);
		}
	}

	/**
	 * 错误信息（格式化字符串）
	 * 
	 * @param format
	 * @param args
	 */
	public void e(String format, Object... args) {
		String text = String.format(format, args);
		if (!TextUtils.isEmpty(text)) {
			Log.e(mTag, text);
		}
	}

	/**
	 * 提示信息
	 * 
	 * @param text
	 */
	public void i(String text) {
		if (!TextUtils.isEmpty(text)) {
			Log.i(mTag, text);
		}
	}

	/**
	 * 提示信息（异常信息）
	 */
	public void i(String text, Exception e) {
		if (!TextUtils.isEmpty(text)) {
			Log.i(mTag, text, e);
		}
	}

	/**
	 * 提示信息（格式化字符串）
	 * 
	 * @param format
	 * @param args
	 */
	public void i(String format, Object... args) {
		String text = String.format(format, args);
		if (!TextUtils.isEmpty(text)) {
			Log.i(mTag, text);
		}
	}

	private void setTag(String tag) {
		mTag = tag;
	}

	/**
	 * 警告信息
	 * 
	 * @param text
	 */
	public void w(String text) {
		if (!TextUtils.isEmpty(text)) {
			Log.w(mTag, text);
		}
	}

	/**
	 * 警告信息（异常信息）
	 */
	public void w(String text, Exception e) {
		if (!TextUtils.isEmpty(text)) {
			Log.w(mTag, text, e);
		}
	}

	/**
	 * 警告信息（格式化字符串）
	 * 
	 * @param format
	 * @param args
	 */
	public void w(String format, Object... args) {
		String text = String.format(format, args);
		if (!TextUtils.isEmpty(text)) {
			Log.w(mTag, text);
		}
	}
}
