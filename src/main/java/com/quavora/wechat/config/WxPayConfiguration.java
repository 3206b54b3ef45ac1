/*
 * Exposes a single WxPayService bean for the application. The pay service manager builds it from
 * the wx.pay properties that are bound here, so every injection point shares the same merchant
 * settings.
 */
package com.quavora.wechat.config;

import com.github.binarywang.wxpay.service.WxPayService;
import com.quavora.wechat.service.impl.WxPayServiceManagerImpl;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 本程序的微信支付服务，取配置wx.pay.*
 *
 */
@Configuration
@EnableConfigurationProperties(WxkdayunPayProperties.class)
public class WxPayConfiguration {

	@Bean
	public WxPayService wxPayService(WxPayServiceManagerImpl wxPayServiceManager, WxkdayunPayProperties properties) {
		return wxPayServiceManager.buildService(properties);
	}
}
