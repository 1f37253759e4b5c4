package com.cocos.push.service.model;

import java.util.List;

public class SetTagsResponse {
	private int retCode;
	private String cmd;
	private String pkg;
	private List<String> succeedTags;
	private List<String> failedTags;

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public void setSucceedTags(List<String> succeedTags) {
		this.succeedTags = succeedTags;
	}

	public void setFailedTags(List<String> failedTags) {
		this.failedTags = failedTags;
	}
}
