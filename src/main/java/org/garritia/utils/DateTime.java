/*
 * Wraps one mutable java.util.Calendar and offers field getters and setters, day arithmetic,
 * same-day checks, and formatting and parsing through SimpleDateFormat. Static helpers convert
 * epoch milliseconds to and from RFC 1123 text in GMT, using one formatter that is built on first
 * use and then shared. Parsing methods return -1 instead of throwing when the text is null or
 * cannot be parsed.
 */
package org.garritia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime
{
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Built by whichever RFC 1123 method runs first and reused by every later call; both set it up
	 * the same way, with the US locale for English day and month names and the GMT zone.
	 */
	private static SimpleDateFormat formatter1123 = null;

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Ordered from Sunday, so index i corresponds to the Calendar.DAY_OF_WEEK value i + 1.
	 */
	public static final String[] WEEKDAY_SHORT_NAMES = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	
	/**
	 * 格式化毫秒数为时间戳
	 * 
	 * @param time 毫秒数
	 * @return 时间戳格式
	 */
	public static String format(long time)
	{
		// Goes through a temporary instance in the default zone, so the result follows toString's
		// "yyyy-MM-dd HH:mm:ss" layout.
		DateTime date = new DateTime(time);
		return date.toString();
	}
	
	/**
	 * 格式化毫秒数为GMT-0时间
	 * 
	 * @param time 毫秒数
	 * @return GMT-0时间
	 */
	public static String formatRfc1123(long time) {
		if (formatter1123 == null) {
			formatter1123 = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
			formatter1123.setTimeZone(GMT);
		}

		// With the GMT zone, the output does not depend on the JVM default; for example, 0 gives
		// "Thu, 01 Jan 1970 00:00:00 GMT".
		Date date = new Date(time);
		return formatter1123.format(date);
	}

	/**
	 * 解析GMT-0时间为毫秒数
	 */
	public static long parseRfc1123(String value) {
		// Stays -1 for null input or a ParseException.
		long time = -1;
		if (value != null) {
			try {
				if (formatter1123 == null) {
					formatter1123 = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
					formatter1123.setTimeZone(GMT);
				}
				// DateFormat.parse(String) may stop before the end of the text, so trailing
				// characters after a valid date do not cause a failure.
				Date date = formatter1123.parse(value);
				time = date.getTime();
			} catch (ParseException ex) {
			}
		}

		return time;
	}

	private Calendar calendar;

	/**
	 * 初始化为当前时间
	 */
	public DateTime() {
		this.calendar = Calendar.getInstance();
	}

	/**
	 * 根据指定的本地初始化时间
	 */
	public DateTime(Locale locale)
	{
		this.calendar = Calendar.getInstance(locale);
	}

	/**
	 * 
	 * 根据指定的毫秒数初始化时间
	 * 
	 * @param time 毫秒数
	 */
	public DateTime(long time)
	{
		this.calendar = Calendar.getInstance();
		// Only the instant is set; the calendar keeps the default time zone.
		this.calendar.setTimeInMillis(time);
	}

	public void addDayOfMonth(int value)
	{
		// Calendar.add carries into larger fields; for example, adding 1 to January 31 gives
		// February 1.
		this.calendar.add(Calendar.DAY_OF_MONTH, value);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean value;
		if (obj == this)
		{
			value = true;
		}
		else if (obj == null)
		{
			value = false;
		} else if (obj instanceof DateTime)
		{
			DateTime other = (DateTime) obj;
			// Calendar.equals also compares settings such as the time zone, so the same
			// millisecond in two different zones is not equal.
			value = this.calendar.equals(other.calendar);
		}
		else
		{
			// Any other object is passed to Calendar.equals, so a DateTime can equal a plain
			// Calendar with the same instant and settings.
			value = this.calendar.equals(obj);
		}
		return value;
	}

	/**
	 * 
	 * 按照指定pattern的格式进行格式化
	 */
	public String format(String pattern)
	{
		// The formatter uses the JVM default time zone, not one given through setTimeZone.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
		return formatter.format(this.getDate());
	}

	/**
	 * 返回日历值
	 */
	public Calendar getCalendar()
	{
		// This is the live calendar, so changes made through it change this instance.
		return this.calendar;
	}

	/**
	 * 返回日期值
	 */
	public Date getDate()
	{
		return this.calendar.getTime();
	}

	/**
	 * 获取一个月的天
	 */
	public int getDayOfMonth()
	{
		return this.calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取一星期的星期几
	 */
	public int getDayOfWeek()
	{
		return this.calendar.get(Calendar.DAY_OF_WEEK);
	}

	public int getHour()
	{
		return this.calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 返回时间的分钟
	 */
	public int getMinute()
	{
		return this.calendar.get(Calendar.MINUTE);
	}

	/**
	 * 返回月份
	 */
	public int getMonth()
	{
		// Zero-based, as in Calendar, so January is 0.
		return this.calendar.get(Calendar.MONTH);
	}

	public int getSecond()
	{
		return this.calendar.get(Calendar.SECOND);
	}

	public int getSecondOfDay()
	{
		// For example, 13:05:07 gives 13*3600 + 5*60 + 7 = 47107.
		return this.getHour() * 3600 + this.getMinute() * 60 + this.getSecond();
	}

	public long getTime()
	{
		return this.calendar.getTimeInMillis();
	}

	/**
	 * 返回时区
	 */
	public TimeZone getTimeZone()
	{
		return this.calendar.getTimeZone();
	}

	/**
	 * 返回年份
	 */
	public int getYear()
	{
		return this.calendar.get(Calendar.YEAR);
	}

	public boolean isSameDate(Date date)
	{
		// A null date never matches; otherwise the Date becomes an instance in the default zone
		// before its fields are compared.
		return date == null ? false : this.isSameDate(new DateTime(date.getTime()));
	}

	public boolean isSameDate(DateTime time)
	{
		// Each side reads its fields in its own calendar's zone, so the same instant can give
		// different dates when the zones differ.
		return this.getYear() == time.getYear() && this.getMonth() == time.getMonth() && this.getDayOfMonth() == time.getDayOfMonth();
	}

	/**
	 * 判断两者是否为同一天
	 */
	public boolean isSameDate(long value) {
		return this.isSameDate(new DateTime(value));
	}

	public long parse(String pattern, String value)
	{
		long time = -1;
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
			Date date = dateFormat.parse(value);
			// The calendar changes only when parsing succeeds; on failure it keeps its old value.
			this.setDate(date);
			time = date.getTime();
		} catch (ParseException ex)
		{
			time = -1;
		}
		return time;
	}

	public void set(int year, int month, int day)
	{
		// Month is zero-based; hour, minute, second and millisecond keep their previous values.
		this.calendar.set(year, month, day);
	}

	public void set(int year, int month, int day, int hour, int minute, int second)
	{
		this.calendar.set(year, month, day, hour, minute, second);
	}
	
	public void setDate(Date date)
	{
		this.calendar.setTime(date);
	}
	
	public void setDayOfMonth(int value)
	{
		this.calendar.set(Calendar.DAY_OF_MONTH, value);
	}
	
	public void setHour(int value)
	{
		this.calendar.set(Calendar.HOUR_OF_DAY, value);
	}

	public void setMinute(int value)
	{
		this.calendar.set(Calendar.MINUTE, value);
	}
	
	public void setMonth(int value)
	{
		// A lenient Calendar normalises values out of range; for example, 12 becomes January of
		// the next year.
		this.calendar.set(Calendar.MONTH, value);
	}
	
	public void setSecond(int value)
	{
		this.calendar.set(Calendar.SECOND, value);
	}

	public void setTime(long time)
	{
		this.calendar.setTimeInMillis(time);
	}
	
	public void setTimeZone(TimeZone timeZone)
	{
		this.calendar.setTimeZone(timeZone);
	}
	
	public void setYear(int value)
	{
		this.calendar.set(Calendar.YEAR, value);
	}
	
	@Override
	public String toString()
	{
		return this.format("yyyy-MM-dd HH:mm:ss");
	}

	public Object toIsoString()
	{
		// 'Z' is a literal letter, and it matches the output only because the zone is set to GMT
		// on the next line.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		formatter.setTimeZone(GMT);
		return formatter.format(this.getDate());
	}
}
