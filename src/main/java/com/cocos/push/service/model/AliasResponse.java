package com.cocos.push.service.model;

public class AliasResponse {
	private int retCode;
	private String alias;
	private String pkg;

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}
}
