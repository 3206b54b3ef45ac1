/*
 * Merchant parameters for WeChat Pay. Spring binds them from wx.pay.* at startup, and both the pay
 * service bean and MyWXPayConfig read them. Every field is a string, the enabled flag included.
 */
package com.quavora.wechat.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 微信支付商户参数：机构配置WxPayServiceManagerImpl.KEY_WXPAY下的JSON，也是本程序的配置wx.pay.*
 *
 */
@ConfigurationProperties(prefix = "wx.pay")
public class WxkdayunPayProperties {

	/** "1"为启用 */
	private String enabled;
	/**
	 * Application id written into pay requests; the pay test expects it to reappear as appId in
	 * the signed JS payment fields.
	 */
	private String appId;
	private String mchId;
	/**
	 * Merchant key used to sign and verify messages; the tests sign notifications with it and
	 * expect any other key to be rejected.
	 */
	private String mchKey;
	private String subAppId;
	private String subMchId;
	/**
	 * File path of the merchant certificate; when it is blank, MyWXPayConfig returns no
	 * certificate stream.
	 */
	private String keyPath;

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMchId() {
		return mchId;
	}

	public void setMchId(String mchId) {
		this.mchId = mchId;
	}

	public String getMchKey() {
		return mchKey;
	}

	public void setMchKey(String mchKey) {
		this.mchKey = mchKey;
	}

	public String getSubAppId() {
		return subAppId;
	}

	public void setSubAppId(String subAppId) {
		this.subAppId = subAppId;
	}

	public String getSubMchId() {
		return subMchId;
	}

	public void setSubMchId(String subMchId) {
		this.subMchId = subMchId;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}
}
