package com.cocos.push.service.model;

public class PushMessage {
	private String appId;
	private String context;
	private String pkg;
	private String msgId;
	private String title;
	private String content;
	private String appMsg;
	private String iconUrl;
	private String openUrl;
	private boolean debug;
	private boolean onClickConfirm = true;
	private boolean customAlert;
	private boolean alertSound;
	private boolean alertVibrate;
	private boolean alertDelete;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAppMsg() {
		return appMsg;
	}

	public void setAppMsg(String appMsg) {
		this.appMsg = appMsg;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getOpenUrl() {
		return openUrl;
	}

	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getOnClickConfirm() {
		return onClickConfirm;
	}

	public void setOnClickConfirm(boolean onClickConfirm) {
		this.onClickConfirm = onClickConfirm;
	}

	public boolean getCustomAlert() {
		return customAlert;
	}

	public void setCustomAlert(boolean customAlert) {
		this.customAlert = customAlert;
	}

	public boolean getAlertSound() {
		return alertSound;
	}

	public void setAlertSound(boolean alertSound) {
		this.alertSound = alertSound;
	}

	public boolean getAlertVibrate() {
		return alertVibrate;
	}

	public void setAlertVibrate(boolean alertVibrate) {
		this.alertVibrate = alertVibrate;
	}

	public boolean getAlertDelete() {
		return alertDelete;
	}

	public void setAlertDelete(boolean alertDelete) {
		this.alertDelete = alertDelete;
	}
}
