/*
 * Turns loosely typed values into numbers and formats byte counts into readable text. The parse
 * methods never throw: null or bad input gives -1, or the caller's default value. The null-aware
 * equality helpers treat two nulls as equal.
 */
package org.garritia.utils;

import java.text.DecimalFormat;

public class NumberUtils
{
	/**
	 * 1024 * 1024 * 1024.
	 */
	private static final long ONE_GB = 1073741824L;
	private static final long ONE_KB = 1024;
	private static final long ONE_MB = 1024 * ONE_KB;
	private static final long ONE_TB = 1024 * ONE_GB;

	public static String formatByteCount(long byteCount)
	{
		String result;
		StringBuilder sb = new StringBuilder();
		// The pattern groups thousands and always shows three decimals.
		DecimalFormat format = new DecimalFormat("#,##0.000");
		if (byteCount < 0)
		{
			// Negative counts give the text "NaN" instead of a number.
			result = "NaN";
		}
		else
		{
			if (byteCount < ONE_KB)
			{
				sb.append(format.format(byteCount)).append("B");
			}
			else if (byteCount < ONE_MB)
			{
				// Divides as a double to keep the fraction; for example, 1536 / 1024 = 1.5, which
				// gives "1.500KB".
				sb.append(format.format(byteCount / ((double) ONE_KB))).append("KB");
			}
			else if (byteCount < ONE_GB)
			{
				sb.append(format.format(byteCount / ((double) ONE_MB))).append("MB");
			}
			else if (byteCount < ONE_TB)
			{
				sb.append(format.format(byteCount / ((double) ONE_GB))).append("GB");
			}
			else
			{
				sb.append(format.format(byteCount / ((double) ONE_TB))).append("TB");
			}
			result = sb.toString();
		}
		return result;
	}

	public static boolean isEquals(Double value1, Double value2)
	{
		boolean result;
		if (value1 == null || value2 == null)
		{
			// Because at least one side is null, reference comparison is true only when both are
			// null.
			result = value1 == value2;
		}
		else
		{
			// An absolute tolerance of 1e-8; for example, 0.1 + 0.2 and 0.3 compare equal.
			result = Math.abs(value1 - value2) <= 0.00000001;
		}
		return result;
	}

	public static boolean isEquals(Integer value1, Integer value2)
	{
		boolean result;
		if (value1 == null || value2 == null)
		{
			result = value1 == value2;
		}
		else
		{
			result = value1.equals(value2);
		}
		return result;
	}

	public static boolean isEquals(Long value1, Long value2)
	{
		boolean result;
		if (value1 == null || value2 == null)
		{
			result = value1 == value2;
		}
		else
		{
			result = value1.equals(value2);
		}
		return result;
	}

	public static double parseDouble(Object object)
	{
		double result = -1.0;
		if (object != null)
		{
			try
			{
				// Number instances convert directly; any other object goes through toString, so
				// "3.5" gives 3.5, and any failure such as NumberFormatException gives -1.
				result = object instanceof Number ? ((Number) object).doubleValue() : Double.valueOf(object.toString());
			}
			catch (Exception ex)
			{
				result = -1.0;
			}
		}
		return result;
	}

	public static int parseInt(Object object)
	{
		int result = -1;
		if (object != null)
		{
			try
			{
				// intValue drops the fraction, so 3.9 gives 3, while the text "3.9" fails
				// Integer.valueOf and gives -1.
				result = object instanceof Number ? ((Number) object).intValue() : Integer.valueOf(object.toString());
			}
			catch (Exception ex)
			{
				result = -1;
			}
		}
		return result;
	}

	public static int parseInt(Object object, int defaultValue)
	{
		int result;
		if (object == null)
		{
			result = defaultValue;
		}
		else if (object instanceof Number)
		{
			result = ((Number) object).intValue();
		}
		else if (object instanceof Boolean)
		{
			// Booleans map to 1 or 0 here; the one-argument parseInt would send Boolean through
			// toString and return -1.
			result = (Boolean) object ? 1 : 0;
		}
		else
		{
			String text = String.valueOf(object);
			try
			{
				result = Integer.parseInt(text);
			}
			catch (Exception ex)
			{
				result = defaultValue;
			}
		}
		return result;
	}

	public static long parseLong(Object object)
	{
		long result = -1;
		if (object != null)
		{
			try
			{
				// Works like parseDouble, but longValue drops any fraction.
				result = object instanceof Number ? ((Number) object).longValue() : Long.valueOf(object.toString());
			}
			catch (Exception ex)
			{
				result = -1;
			}
		}
		return result;
	}
}
