/*
 * Holds one dot that fetchDots reads: a terminal's rtua string and the timestamp of its data row.
 */
package cn.torronix.epcms.remedy.dao.jdbc;

import java.util.Date;

public class Dot {
	private String rtua;
	private Date dataTime;

	public Dot(String rtua, Date dataTime) {
		this.rtua = rtua;
		this.dataTime = dataTime;
	}

	public String getRtua() {
		return rtua;
	}

	public Date getDataTime() {
		return dataTime;
	}

	public void setRtua(String rtua) {
		this.rtua = rtua;
	}

	public void setDataTime(Date dataTime) {
		this.dataTime = dataTime;
	}

}
