/*
 * Splits a Date into separate fields using Calendar.getInstance(), so values follow the JVM's
 * default time zone. All fields are set once, in the constructor.
 */
package cn.valsanor.libbt.u;

import java.util.Calendar;
import java.util.Date;

/**
 * 把日期拆成协议使用的各个字段：year1 世纪（20），year2 世纪内的年份（26），月 1-12，24 小时制
 */
public class MyCalendar {
	public int year1;
	public int year2;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;

	public MyCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		year1 = c.get(Calendar.YEAR) / 100;
		year2 = c.get(Calendar.YEAR) % 100;
		// Calendar.MONTH counts from 0, so January becomes 1.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);
	}
}
