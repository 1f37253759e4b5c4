package com.cocos.push.service.model;

public class RegisterInfo {
	private String ckid;
	private String dvid;
	private String ver;

	public String getCkid() {
		return ckid;
	}

	public void setCkid(String ckid) {
		this.ckid = ckid;
	}

	public String getDvid() {
		return dvid;
	}

	public void setDvid(String dvid) {
		this.dvid = dvid;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}
}
