/*
 * Carries the throughput counts for one unit code, date and template, and renders them as a single
 * labelled line through toString.
 */
package cn.torronix.epcms.remedy.model;

import cn.torronix.epcms.remedy.Utils;

import java.util.Date;

/**
 * 吞吐量统计对象
 */
public class ThroughputRpt
{
	private String dwdm;

	private Date date;

	/**
	 * Stays null until set; toString then shows it as the text null.
	 */
	private Integer templateId = null;

	/**
	 * Each counter is set independently; the class derives none from another and checks no range.
	 */
	private int rtuNbr;
	private int rtuNbrHealth;
	private int dotNbr;
	private int dotArrived;
	private int remedyNbr;
	private int remedyArrived;

	public String getDwdm()
	{
		return dwdm;
	}

	public Date getDate()
	{
		return date;
	}

	public Integer getTemplateId()
	{
		return templateId;
	}

	public int getRtuNbr()
	{
		return rtuNbr;
	}

	public int getRtuNbrHealth()
	{
		return rtuNbrHealth;
	}

	public int getDotNbr()
	{
		return dotNbr;
	}

	public int getDotArrived()
	{
		return dotArrived;
	}

	public int getRemedyNbr()
	{
		return remedyNbr;
	}

	public int getRemedyArrived()
	{
		return remedyArrived;
	}

	public void setDwdm(String dwdm)
	{
		this.dwdm = dwdm;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setTemplateId(Integer templateId)
	{
		this.templateId = templateId;
	}

	public void setRtuNbr(int rtuNbr)
	{
		this.rtuNbr = rtuNbr;
	}

	public void setRtuNbrHealth(int rtuNbrHealth)
	{
		this.rtuNbrHealth = rtuNbrHealth;
	}

	public void setDotNbr(int dotNbr)
	{
		this.dotNbr = dotNbr;
	}

	public void setDotArrived(int dotArrived)
	{
		this.dotArrived = dotArrived;
	}

	public void setRemedyNbr(int remedyNbr)
	{
		this.remedyNbr = remedyNbr;
	}

	public void setRemedyArrived(int remedyArrived)
	{
		this.remedyArrived = remedyArrived;
	}

	@Override
	public String toString()
	{
		// The date goes through Utils.format with Utils.Sdf_D8; the labels name template, date,
		// terminals, healthy terminals, expected points, collected points, remedy attempts and
		// remedy successes in that order.
		StringBuffer sb = new StringBuffer();
		sb.append("模板:").append(templateId).append(",日期:")
				.append(Utils.format(date, Utils.Sdf_D8));
		sb.append(",打点表内终端数:").append(rtuNbr).append(",正常运行数:")
				.append(rtuNbrHealth);
		sb.append(",应采总数:").append(dotNbr).append(",实采点数:")
				.append(dotArrived);
		sb.append(",补召次数:").append(remedyNbr).append(",补召成功点数")
				.append(remedyArrived);

		return sb.toString();
	}
}
