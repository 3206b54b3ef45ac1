/*
 * Adapts the wx.pay properties to the WeChat Pay SDK's config interface. Each getInstance call
 * fetches the properties bean from the application context, so it only works once the context has
 * started. Connect and read timeouts are the same values that the login helper uses for its HTTP
 * calls.
 */
package com.quavora.wechat.sdk;

import com.github.wxpay.sdk.WXPayConfig;
import com.quavora.wechat.config.WxkdayunPayProperties;
import com.quavora.wechat.utils.WechatLoginUtil;
import com.quavora.z1.core.context.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * 微信支付SDK参数，取本程序的配置wx.pay.*
 *
 */
public class MyWXPayConfig implements WXPayConfig {

	private final WxkdayunPayProperties properties;

	private MyWXPayConfig(WxkdayunPayProperties properties) {
		this.properties = properties;
	}

	/**
	 * Builds a new wrapper on every call; the only way in is through this method, because the
	 * constructor is private.
	 */
	public static MyWXPayConfig getInstance() {
		return new MyWXPayConfig(Context.getInstance().getBean(WxkdayunPayProperties.class));
	}

	@Override
	public String getAppID() {
		return properties.getAppId();
	}

	@Override
	public String getMchID() {
		return properties.getMchId();
	}

	@Override
	public String getKey() {
		return properties.getMchKey();
	}

	@Override
	public InputStream getCertStream() {
		try {
			// Opens a new stream on the key file each time it is called. A missing file is wrapped
			// in an unchecked IllegalStateException, so callers never see a checked exception.
			return StringUtils.isBlank(properties.getKeyPath()) ? null : new FileInputStream(properties.getKeyPath());
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getHttpConnectTimeoutMs() {
		return WechatLoginUtil.HTTP_CLIENT_CONNECT_TIMEOUT;
	}

	@Override
	public int getHttpReadTimeoutMs() {
		return WechatLoginUtil.HTTP_CLIENT_READ_TIMEOUT;
	}
}
