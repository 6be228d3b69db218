/*
 * Links a terminal's asset number to a template id and a task number rwh. Equality and hashing
 * ignore rwh, and equality ignores the case of zdjh, so a hash set holds at most one task per
 * terminal-template pair.
 */
package cn.torronix.epcms.remedy.model;

public class RtuTask {
	private String zdjh;// 终端资产号
	private Integer templateId;
	private Integer rwh;

	public RtuTask(String zdjh, Integer templateId, Integer rwh) {
		super();
		this.zdjh = zdjh;
		this.templateId = templateId;
		this.rwh = rwh;
	}

	/**
	 * 只判断zdjh与templateId,不判断rwh
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof RtuTask) {
			RtuTask r = (RtuTask) o;
			// The argument's zdjh and templateId must be non-null, since both are dereferenced.
			if (r.getZdjh().equalsIgnoreCase(zdjh) && r.getTemplateId().equals(this.templateId)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// 与equals一致,zdjh忽略大小写,故只取templateId
		return templateId == null ? 0 : templateId.hashCode();
	}

	public String getZdjh() {
		return zdjh;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public Integer getRwh() {
		return rwh;
	}

	public void setZdjh(String zdjh) {
		this.zdjh = zdjh;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	public void setRwh(Integer rwh) {
		this.rwh = rwh;
	}

}
