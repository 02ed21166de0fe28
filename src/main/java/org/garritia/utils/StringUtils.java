package org.garritia.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null input gives null.
	 */
	public static String toUpperCase(String value)
	{
		return value == null ? null : value.toUpperCase(Locale.US);
	}

	public static boolean isEmail(String value)
	{
		return value != null && EMAIL_PATTERN.matcher(value).matches();
	}

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes; null input gives null.
	 */
	public static String getMD5(String value)
	{
		String result = null;
		if (value != null)
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				result = encodeHex(digest.digest(value.getBytes("UTF-8")));
			}
			catch (NoSuchAlgorithmException ex)
			{
				result = null;
			}
			catch (UnsupportedEncodingException ex)
			{
				result = null;
			}
		}
		return result;
	}

	/**
	 * A stable hash fit for a file name: the same text always gives the same name.
	 */
	public static String hash(String value)
	{
		return getMD5(value == null ? "" : value);
	}

	public static String join(String[] array, String separator)
	{
		StringBuilder sb = new StringBuilder();
		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
			{
				if (i > 0 && separator != null)
				{
					sb.append(separator);
				}
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Null, odd-length or non-hex text gives null.
	 */
	public static byte[] decodeHex(String value)
	{
		byte[] bytes = null;
		if (value != null && value.length() % 2 == 0)
		{
			bytes = new byte[value.length() / 2];
			for (int i = 0; i < bytes.length; i++)
			{
				int high = Character.digit(value.charAt(i * 2), 16);
				int low = Character.digit(value.charAt(i * 2 + 1), 16);
				if (high < 0 || low < 0)
				{
					return null;
				}
				bytes[i] = (byte) ((high << 4) | low);
			}
		}
		return bytes;
	}

	/**
	 * Letters and digits only.
	 */
	public static String randomString(int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	private static String encodeHex(byte[] bytes)
	{
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
