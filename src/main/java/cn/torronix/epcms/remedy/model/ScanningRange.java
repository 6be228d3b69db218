package cn.torronix.epcms.remedy.model;

/**
 * Plain holder for the gather-point indexes a schedule wants scanned, with a flag, preRange and
 * the minute bounds for a window spanning two days; BaseSchedule.getScanRange(int,int) fills only
 * range.
 */
public class ScanningRange {
	private boolean twoRange;// 是否横跨两天
	private int[] preRange;
	private int[] range;

	/**
	 * Not set by BaseSchedule.getScanRange(int,int); they stay 0 unless a subclass sets them.
	 */
	private int minute1;
	private int minute2;

	public int[] getPreRange() {
		return preRange;
	}

	public int[] getRange() {
		return range;
	}

	public void setPreRange(int[] preRange) {
		this.preRange = preRange;
	}

	public void setRange(int[] range) {
		this.range = range;
	}

	public boolean isTwoRange() {
		return twoRange;
	}

	public void setTwoRange(boolean twoRange) {
		this.twoRange = twoRange;
	}

	public int getMinute1() {
		return minute1;
	}

	public int getMinute2() {
		return minute2;
	}

	public void setMinute1(int minute1) {
		this.minute1 = minute1;
	}

	public void setMinute2(int minute2) {
		this.minute2 = minute2;
	}
	
	
}
