/*
 * Static helpers for the remedy code: a terminal health test by whole days since last
 * communication, day bounds and minute-of-day arithmetic, and dot card keys of the form template
 * id, underscore, eight-digit day. It also packs short, int, long and boolean values into byte
 * arrays little-endian and back, and closes streams and JDBC resources while discarding close
 * errors. Sdf_D8 and Sdf_D6 also supply the partition suffixes Table builds for dated data
 * queries. The only outside state read is the health-days value of the DotCardManager singleton.
 */
package cn.torronix.epcms.remedy;

import cn.torronix.epcms.remedy.service.DotCardManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
	/**
	 * Integer division counts whole days, so a 36-hour gap is 1 day, and the terminal is healthy
	 * while that count is below the health-days value. A lastCom of 0, which getRtus stores when
	 * no last-comm time exists, counts every day since the epoch.
	 */
	public static boolean isHealth(long lastCom, long now) {
		long ms = now - lastCom;
		if (ms / (1000 * 60 * 60 * 24) < DotCardManager.getInstance().getRtuComHealthDaysValue()) {
			return true;
		}
		return false;
	}

	/**
	 * A string shorter than two characters throws StringIndexOutOfBoundsException.
	 */
	public static String getZdqym(String rtua) {
		return rtua.substring(0, 2);
	}

	public final static int TIME_TYPE_02 = 2;
	public final static int TIME_TYPE_03 = 3;
	public final static int TIME_TYPE_04 = 4;
	public final static int TIME_TYPE_05 = 5;

	/**
	 * 获取一天的最小时间和最大时间
	 * @param theDay
	 * @return Date[2]: min and max
	 */
	public static Date[] getBoundOfDay(Date theDay) {
		// Truncates to local midnight in the default time zone. bound[1] is that midnight plus 24
		// hours, which is the next day's start and not the last millisecond of theDay.
		Calendar c = Calendar.getInstance();
		c.setTime(theDay);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date[] bound = new Date[2];
		bound[0] = c.getTime();
		c.add(Calendar.HOUR_OF_DAY, 24);
		bound[1] = c.getTime();
		return bound;
	}

	/**
	 * 转换为分钟
	 * @param type 2-分, 3-小时, 4-天
	 * @param v
	 * @return
	 */
	public static int toMinute(int type, int v) {
		// Type 3 with v 2 gives 120, and type 4 with v 2 gives 2880. Type 5 or any other code
		// throws.
		if (type == TIME_TYPE_02) {
			return v;
		} else if (type == TIME_TYPE_03) {
			return v * 60;
		} else if (type == TIME_TYPE_04) {
			return v * 60 * 24;
		} else {
			throw new RuntimeException("unsuport transform");
		}
	}

	public static String format(Date date, DateFormat df) {
		if (date == null || df == null)
			return "";
		return df.format(date);
	}

	/**
	 * 转换为一天的第几分钟
	 * @param date
	 * @return
	 */
	public static int minuteOfDay(Date date) {
		// Seconds are dropped, so 14:35:59 gives 14*60+35 = 875. The range is 0 to 1439.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minuteOfDay = hour * 60 + c.get(Calendar.MINUTE);
		return minuteOfDay;
	}

	/**
	 * Sdf_D8 gives the day part of dot card keys and daily partition names, and Sdf_D6 gives
	 * monthly partition names.
	 */
	public static final DateFormat Sdf_D19 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final DateFormat Sdf_D12 = new SimpleDateFormat("yyyyMMddHHmm");
	public static final DateFormat Sdf_D8 = new SimpleDateFormat("yyyyMMdd");
	public static final DateFormat Sdf_D6 = new SimpleDateFormat("yyyyMM");

	/**
	 * returns a dot card key of a template in a date
	 * @param taskModelId
	 * @param date
	 * @return dot card key
	 */
	public static String getDotCardKeyOfDay(Integer taskModelId, Date date) {
		// Template 7 gives "7_" followed by the yyyyMMdd digits. A null id is concatenated as
		// "null".
		return taskModelId + "_" + Sdf_D8.format(date);
	}

	public static String getDotCardKeyOfPreviousDay(Integer taskModelId, Date date) {
		// Calendar.DATE arithmetic rolls across month and year ends.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, -1);
		return getDotCardKeyOfDay(taskModelId, c.getTime());
	}

	public static String getDotCardKeyOfNextDay(Integer taskModelId, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, 1);
		return getDotCardKeyOfDay(taskModelId, c.getTime());
	}

	/**
	 * System data convert
	 */

	public static byte[] IntToBytes(int v) {
		// Every converter here is little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
		byte[] bs = new byte[4];
		IntToBytes(v, bs, 0);
		return bs;
	}

	public static void ShortToBytes(short v, byte[] bytes, int destPos) {
		bytes[destPos] = (byte) (v);
		bytes[destPos + 1] = (byte) (v >> 8);
	}

	public static byte[] ShortToBytes(short v) {
		byte[] d = new byte[2];
		ShortToBytes(v, d, 0);
		return d;
	}

	public static void IntToBytes(int v, byte[] bytes, int destPos) {
		bytes[destPos] = (byte) (v);
		bytes[destPos + 1] = (byte) (v >> 8);
		bytes[destPos + 2] = (byte) (v >> 16);
		bytes[destPos + 3] = (byte) (v >> 24);
	}

	public static int BytesToInt(byte[] bytes, int srcPos) {
		// Builds from the most significant byte at srcPos+3 down. Each & 0xff stops a negative
		// byte from sign-extending over bits already assembled.
		int a = bytes[srcPos + 3] & 0xff;
		a = ((a << 8) | (bytes[srcPos + 2] & 0xff));
		a = ((a << 8) | (bytes[srcPos + 1] & 0xff));
		a = ((a << 8) | (bytes[srcPos] & 0xff));
		return a;
	}

	public static byte[] LongToBytes(long v) {
		byte[] dest = new byte[8];
		LongToBytes(v, dest, 0);
		return dest;
	}

	public static void LongToBytes(long v, byte[] bytes, int destPos) {
		bytes[destPos] = (byte) (v);
		bytes[destPos + 1] = (byte) (v >> 8);
		bytes[destPos + 2] = (byte) (v >> 16);
		bytes[destPos + 3] = (byte) (v >> 24);
		bytes[destPos + 4] = (byte) (v >> 32);
		bytes[destPos + 5] = (byte) (v >> 40);
		bytes[destPos + 6] = (byte) (v >> 48);
		bytes[destPos + 7] = (byte) (v >> 56);
	}

	public static long BytesToLong(byte[] bytes, int srcPos) {
		long a = bytes[srcPos + 7] & 0xff;
		a = ((a << 8) | (bytes[srcPos + 6] & 0xff));
		a = ((a << 8) | (bytes[srcPos + 5] & 0xff));
		a = ((a << 8) | (bytes[srcPos + 4] & 0xff));
		a = ((a << 8) | (bytes[srcPos + 3] & 0xff));
		a = ((a << 8) | (bytes[srcPos + 2] & 0xff));
		a = ((a << 8) | (bytes[srcPos + 1] & 0xff));
		a = ((a << 8) | (bytes[srcPos] & 0xff));
		return a;
	}

	public static void BooleanToByte(boolean v, byte[] bytes, int srcPos) {
		bytes[srcPos] = (byte) (v ? 0x1 : 0x0);
	}

	public static boolean ByteToBoolean(byte[] bytes, int srcPos) {
		// Only the exact value 1 reads as true, so 2 or -1 read as false.
		if (bytes[srcPos] == 0x1) {
			return true;
		} else {
			return false;
		}
	}

	public static void close(OutputStream out) {
		if (out == null) {
			return;
		}
		try {
			out.close();
			out = null;
		} catch (IOException e) {
		}
	}

	public static void close(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
			in = null;
		} catch (IOException e) {
		}
	}

	public static String intArrayToStr(int[] array) {
		if (array == null) {
			return "[]";
		}
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(array[i]);
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Closes in reverse order of opening. Each close has its own try, so one failure still lets
	 * the rest close, and null arguments are skipped.
	 */
	public static void close(Connection con, PreparedStatement cst, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
			}
		}
		if (cst != null) {
			try {
				cst.close();
				cst = null;
			} catch (Exception e) {
			}
		}
		if (con != null) {
			try {
				con.close();
				con = null;
			} catch (Exception e) {
			}
		}
	}
}
