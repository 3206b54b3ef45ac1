package com.quavora.wechat.service;

import com.github.binarywang.wxpay.service.WxPayService;

import javax.servlet.http.HttpServletRequest;

/**
 * 微信支付商户数据配置接口
 *
 */
public interface WxPayServiceManager {

	WxPayService getService(HttpServletRequest request) throws Exception;

	/**
	 * Overload keyed by the org id instead of the incoming request.
	 */
	WxPayService getService(String orgId) throws Exception;

	String getConfigContent(String orgid, String key);
}
