package com.cocos.push.service.model;

public class LocalTimer {
	private String pkg;
	private boolean timeoutAvailable;
	private long time;
	private String customParam;
	private String notifyTitle;
	private String notifyText;

	public String getPackage() {
		return pkg;
	}

	public void setPackage(String pkg) {
		this.pkg = pkg;
	}

	public boolean isTimeoutAvailable() {
		return timeoutAvailable;
	}

	public void setTimeoutAvailable(boolean timeoutAvailable) {
		this.timeoutAvailable = timeoutAvailable;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getCustomParam() {
		return customParam;
	}

	public void setCustomParam(String customParam) {
		this.customParam = customParam;
	}

	public String getNotifyTitle() {
		return notifyTitle;
	}

	public void setNotifyTitle(String notifyTitle) {
		this.notifyTitle = notifyTitle;
	}

	public String getNotifyText() {
		return notifyText;
	}

	public void setNotifyText(String notifyText) {
		this.notifyText = notifyText;
	}
}
