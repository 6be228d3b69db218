/*
 * Describes a dated data table by name and partition type. getPartion turns a time into the
 * partition suffix that fetchDots puts into its query.
 */
package cn.torronix.epcms.remedy.dao.jdbc;

import cn.torronix.epcms.remedy.Utils;

import java.util.Date;

public class Table {
	public final int PARTION_DAY = 1;// 按日分区
	public final int PARTION_MONTH = 2;// 按月分区
	public final int PARTION_NO = 3;// 不分区
	private String name;
	private int partionType;// 分区类型

	/**
	 * Get partion of database
	 * @param time
	 * @return
	 */
	public String getPartion(Date time) {
		// Any type other than 1 or 2, including 3 and the default 0, gives null, and the query is
		// then unpartitioned.
		if (partionType == PARTION_DAY) {
			return Utils.Sdf_D8.format(time);
		} else if (partionType == PARTION_MONTH) {
			return Utils.Sdf_D6.format(time);
		} else {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public int getPartionType() {
		return partionType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPartionType(int partionType) {
		this.partionType = partionType;
	}

}
