/*
 * Holds one terminal's daily collection record for a task: one byte per sampling point packs a
 * 2-bit state and a 4-bit remedy count, alongside the identifiers zdjh, rtua and rwh. The setters
 * and addRemedy rewrite single fields of a byte by masking, the is* tests and counters read them
 * back, and encode/decode move the dots and zdjh through a byte stream.
 */
package cn.torronix.epcms.remedy.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class TaskDot
{
	/**
	 * State codes for bits 0-1 of a dot byte; the three-argument setDot clamps any state into this
	 * 0..2 range.
	 */
	public static final byte DOT_NULL = 0;
	public static final byte DOT_NORMAL = 1;
	public static final byte DOT_REMEDY = 2;

	private String zdjh;

	private String rtua;

	private Integer rwh;

	private Rtu rtu;

	/**
	 * 每个byte表示一个采样点：bit2-bit5表示补召次数；bit0-bit1表示状态：00表示未采集，01表示采集正常，10表示补召采集
	 */
	private byte[] dots;

	public TaskDot()
	{
	}

	/**
	 * Returns 0 instead of failing when dots is unset, as after the no-argument constructor.
	 */
	public int getDotLen()
	{
		if (dots != null)
			return dots.length;
		return 0;
	}

	public TaskDot(String zdjh, String rtua, Integer rwh, int dotLen)
	{
		this.zdjh = zdjh;
		this.rtua = rtua;
		this.rwh = rwh;
		this.dots = new byte[dotLen];
	}

	/**
	 * Replaces only bits 0-1 and keeps the remedy count and bits 6-7; dotState is not clamped
	 * here, so it must already be 0..2. Example: 0x09 (count 2, normal) with DOT_REMEDY becomes
	 * 0x0A.
	 */
	public void setDot(int dotIndex, byte dotState)
	{
		dots[dotIndex] = (byte) ((dots[dotIndex] & 0xFC) | dotState);
	}

	/**
	 * Clamps the state to 0..2, keeps bits 6-7 and overwrites the count in bits 2-5, which hold
	 * 0..15. Example: setDot(i, 2, DOT_NORMAL) on a zero byte gives 0x08 | 0x01 = 0x09.
	 */
	public void setDot(int dotIndex, byte remedyTimes, byte dotState)
	{
		if (dotState < 0)
			dotState = DOT_NULL;
		if (dotState > DOT_REMEDY)
			dotState = DOT_REMEDY;

		dots[dotIndex] = (byte) ((dots[dotIndex] & 0xC0) | (remedyTimes << 2)
				| dotState);
	}

	/**
	 * Reads the count from bits 2-5, adds one and writes it back while the 0xC3 mask keeps the
	 * state and bits 6-7. Example: 0x09 has count 2, which becomes 3, giving 0x0D.
	 */
	public void addRemedy(int dotIndex)
	{
		byte b = dots[dotIndex];
		b = (byte) (((b >> 2) & 0x0F) + 1);
		dots[dotIndex] = (byte) ((dots[dotIndex] & 0xC3) | (b << 2));
	}

	/**
	 * 获取某一点的补召次数
	 */
	public byte getRemedy(int index)
	{
		// The 0x0F mask drops bits 6-7 and any sign extension from the shift.
		return (byte) ((dots[index] >> 2) & 0x0F);
	}

	public boolean isNull(int dotIndex)
	{
		if ((dots[dotIndex] & 0x03) == DOT_NULL)
			return true;
		return false;
	}

	public boolean isNormal(int dotIndex)
	{
		if ((dots[dotIndex] & 0x03) == DOT_NORMAL)
			return true;
		return false;
	}

	public boolean isRemedy(int dotIndex)
	{
		if ((dots[dotIndex] & 0x03) == DOT_REMEDY)
			return true;
		return false;
	}

	public String getZdjh()
	{
		return zdjh;
	}

	public void setZdjh(String zdjh)
	{
		this.zdjh = zdjh;
	}

	public Integer getRwh()
	{
		return rwh;
	}

	public void setRwh(Integer rwh)
	{
		this.rwh = rwh;
	}

	/**
	 * This and the two counters below need dots set by the four-argument constructor or decode;
	 * this one counts normal points, getRemedyArrived counts remedy points, and getRemedyNbr sums
	 * every point's count.
	 */
	public int getDotArrived()
	{
		int nbr = 0;
		for (int i = 0; i < dots.length; ++i)
		{
			if (isNormal(i))
				++nbr;
		}
		return nbr;
	}

	public int getRemedyArrived()
	{
		int nbr = 0;
		for (int i = 0; i < dots.length; ++i)
		{
			if (isRemedy(i))
				++nbr;
		}
		return nbr;
	}

	public int getRemedyNbr()
	{
		int nbr = 0;
		for (int i = 0; i < dots.length; ++i)
		{
			nbr += getRemedy(i);
		}
		return nbr;
	}

	/**
	 * Layout is dotLen state bytes followed by zdjhLen bytes of zdjh, in the order encode writes
	 * them; rtua and rwh are not carried.
	 */
	public void decode(InputStream in, int dotLen, int zdjhLen)
			throws IOException
	{
		// readNBytes returns early only at end of stream, leaving the rest zero; zdjh is decoded
		// with the platform default charset, so zdjhLen must equal the byte length encode wrote.
		this.dots = new byte[dotLen];
		in.readNBytes(dots, 0, dotLen);
		byte[] data = new byte[zdjhLen];
		in.readNBytes(data, 0, zdjhLen);
		this.zdjh = new String(data);
	}

	public void encode(OutputStream out) throws IOException
	{
		out.write(dots);
		// getBytes uses the default charset and no length prefix is written, so the reader must
		// already know the byte count.
		out.write(this.zdjh.getBytes());
	}

	public void profile(PrintStream out) throws Exception
	{
		out.println("终端:" + rtua + "/" + zdjh);
		for (int i = 0; i < dots.length; ++i)
		{
			out.print("[");
			// Prints each point as [state,count]; a state of 3 shows as -1.
			out.print(isNull(i) ? DOT_NULL : (isNormal(i) ? DOT_NORMAL : isRemedy(i) ? DOT_REMEDY
					: -1));
			out.print(",");
			out.print(getRemedy(i));
			if (i == dots.length - 1)
				out.print("]");
			else
				out.print("],");
		}
		out.println();
	}

	/**
	 * 测试用的
	 */
	public static void main(String[] args)
	{
		// setDot stores 0x09, printing false, true, false, 2; addRemedy raises the count to 3; the
		// last setDot gives 0x0A, printing false, false, true, 2.
		TaskDot dot = new TaskDot("zdjh", "rtua", 1, 1);
		dot.setDot(0, DOT_REMEDY, DOT_NORMAL);
		System.out.println(dot.isNull(0));
		System.out.println(dot.isNormal(0));
		System.out.println(dot.isRemedy(0));
		System.out.println(dot.getRemedy(0));
		dot.addRemedy(0);
		System.out.println(dot.isNull(0));
		System.out.println(dot.isNormal(0));
		System.out.println(dot.isRemedy(0));
		System.out.println(dot.getRemedy(0));
		dot.setDot(0, DOT_REMEDY, DOT_REMEDY);
		System.out.println(dot.isNull(0));
		System.out.println(dot.isNormal(0));
		System.out.println(dot.isRemedy(0));
		System.out.println(dot.getRemedy(0));
	}

	public String getRtua()
	{
		return rtua;
	}

	public void setRtua(String rtua)
	{
		this.rtua = rtua;
	}

	public Rtu getRtu()
	{
		return rtu;
	}

	public void setRtu(Rtu rtu)
	{
		this.rtu = rtu;
	}
}
