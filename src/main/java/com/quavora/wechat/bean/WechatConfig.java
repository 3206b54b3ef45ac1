/*
 * Per-organisation settings for WeChat QR-code login, read from JSON under a configuration key.
 * They hold the app credentials used for token requests, a text flag that switches login on, and
 * the domain for the callback address. Every value is a string, so the flag must be compared as
 * text rather than parsed as a boolean.
 */
package com.quavora.wechat.bean;

/**
 * 机构微信扫码登录配置，以JSON保存在机构配置WechatLoginUtil.WECHAT_OPT_KEY下
 *
 */
public class WechatConfig {

	private String appId;
	private String appSecret;
	/** "1"为启用 */
	private String enabled;
	private String callbackDomain;
	/** 短信服务平台实现类 */
	private String interfaceImplClass;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getCallbackDomain() {
		return callbackDomain;
	}

	public void setCallbackDomain(String callbackDomain) {
		this.callbackDomain = callbackDomain;
	}

	public String getInterfaceImplClass() {
		return interfaceImplClass;
	}

	public void setInterfaceImplClass(String interfaceImplClass) {
		this.interfaceImplClass = interfaceImplClass;
	}
}
