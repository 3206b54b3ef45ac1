package com.quavora.wechat.service;

import com.quavora.wechat.bean.AccessTokenResp;
import com.quavora.wechat.bean.WechatUserInfo;

import java.util.Map;

/**
 * 微信扫码登录接口调用
 *
 */
public interface WechatLoginService {

	/**
	 * 获取微信扫码登录二维码页面跳转URL（此URL会用于注册微信二维码连接）所需参数，用于页面JS
	 * @return
	 * @throws Exception
	 */
	Map<String, String> getQrConnectParams(Map<String, String> params) throws Exception;

	/**
	 * 获取微信接口调用凭证
	 * @param code 获取的授权code码
	 * @return
	 * @throws Exception
	 */
	AccessTokenResp wechatAccessToken(String code,String orgcode) throws Exception;

	/**
	 * 刷新微信接口调用凭证,用于长时间登录情况
	 * @param refreshToken
	 * @return
	 * @throws Exception
	 */
	AccessTokenResp wechatRefreshAccessToken(String refreshToken,String orgcode) throws Exception;

	/**
	 * 获取微信用户信息
	 * @param accessToken 接口调用凭证
	 * @param openid 用户唯一标识
	 * @param refreshToken 接口调用凭证access_token刷新凭证
	 * @return
	 */
	WechatUserInfo wechatUserInfo(String accessToken, String openid, String refreshToken,String orgcode) throws Exception;

}
