/*
 * Calls WeChat's OAuth endpoints for QR-code login: gives the page script the parameters to start
 * authorization, trades the returned code for an access token, refreshes it, and reads the user's
 * profile. URLs come from WechatLoginUtil per orgcode, are fetched with its RestTemplate, and are
 * parsed into response beans whose errcode is compared with SUCCESS_CODE. Most failures come back
 * as beans carrying an error code rather than as exceptions, so callers must check errcode; only
 * getQrConnectParams throws when its configuration is unusable. Fetching the profile combines a
 * first attempt, a token refresh when WeChat reports expiry, and up to three retries.
 */
package com.quavora.wechat.service.impl;

import com.quavora.wechat.bean.AccessTokenResp;
import com.quavora.wechat.bean.BaseResp;
import com.quavora.wechat.bean.WechatConfig;
import com.quavora.wechat.bean.WechatUserInfo;
import com.quavora.wechat.service.WechatLoginService;
import com.quavora.wechat.utils.WechatLoginUtil;
import com.quavora.z1.core.util.UtilServiceImpl;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class WechatLoginServiceImpl implements WechatLoginService {

	private static final Logger logger = LoggerFactory.getLogger(WechatLoginServiceImpl.class);

	@Override
	public Map<String, String> getQrConnectParams(Map<String, String> params) throws Exception {
		String orgcode = params.get("orgcode");

		WechatConfig config = WechatLoginUtil.getWechatConfig(orgcode);
		// Only an existing config with enabled equal to "1" yields parameters; a missing or
		// disabled config throws.
		if (null != config && StringUtils.equals("1", config.getEnabled())) {
			Map<String, String> map = new HashMap<>(5);
			map.put("appid", config.getAppId());
			map.put("scope", WechatLoginUtil.WECHAT_LOGIN_SCOPE);
			map.put("responseType", "code");
			// A random 16-character lowercase value; this method returns it but does not store it.
			map.put("state", UtilServiceImpl.getUUID16().toLowerCase());

			String callbackUrl = WechatLoginUtil.buildCallbackUrl(params);
			// Encoded in UTF-8 because it travels as a query value in the authorization URL.
			map.put("redirectUri", URLEncoder.encode(callbackUrl, Charsets.UTF_8.name()));
			return map;
		}
		throw new Exception("无法获取微信扫码登录配置");
	}

	@Override
	public AccessTokenResp wechatAccessToken(String code,String orgcode) throws Exception {
		// A blank code returns an error bean without any network call.
		if (StringUtils.isBlank(code)) {
			logger.debug("获取微信接口凭证access_token时，code参数不能为空");
			return new AccessTokenResp(WechatLoginUtil.ERROR_CODE, "无法获取微信接口凭证access_token:code参数为空");
		}

		String url = WechatLoginUtil.buildAccessTokenUrl(code,orgcode);
		ResponseEntity<String> response = WechatLoginUtil.restTemplate().getForEntity(url,
				String.class);
		AccessTokenResp accessToken = WechatLoginUtil.convertResponseEntity(response, AccessTokenResp.class);
		// A non-success errcode is only logged; the bean is still returned for the caller to
		// inspect.
		if (WechatLoginUtil.SUCCESS_CODE != accessToken.getErrcode()) {
			logExceptionMsg(accessToken);
		}
		return accessToken;
	}

	@Override
	public AccessTokenResp wechatRefreshAccessToken(String refreshToken,String orgcode) throws Exception {
		// A blank refresh token returns an error bean without a request; otherwise this mirrors
		// wechatAccessToken.
		if (StringUtils.isBlank(refreshToken)) {
			return new AccessTokenResp(WechatLoginUtil.ERROR_CODE, "刷新接口调用凭证access_token失败：refresh_token不能为空");
		}

		String url = WechatLoginUtil.buildRefreshAccessTokenUrl(refreshToken, orgcode);
		ResponseEntity<String> response = WechatLoginUtil.restTemplate().getForEntity(url,
				String.class);
		AccessTokenResp accessToken = WechatLoginUtil.convertResponseEntity(response, AccessTokenResp.class);
		if (WechatLoginUtil.SUCCESS_CODE != accessToken.getErrcode()) {
			logExceptionMsg(accessToken);
		}
		return accessToken;
	}

	@Override
	public WechatUserInfo wechatUserInfo(String accessToken, String openid, String refreshToken, String orgcode) throws Exception {
		if (StringUtils.isBlank(openid)) {
			return new WechatUserInfo(WechatLoginUtil.ERROR_CODE, "获取微信用户信息失败：用户唯一标识openid不能为空");
		}
		if (StringUtils.isBlank(accessToken)) {
			return new WechatUserInfo(WechatLoginUtil.ERROR_CODE, "获取微信用户信息失败：接口调用凭证access_token不能为空");
		}

		// If the parsed response is null, getErrcode throws and userInfo stays null, so the catch
		// builds an error bean with ERROR_CODE and the exception message.
		WechatUserInfo userInfo = null;
		try {
			userInfo = getWechatUserInfo(accessToken, openid);
			if (WechatLoginUtil.SUCCESS_CODE == userInfo.getErrcode()) {
				return userInfo;
			}
		}  catch (Exception e) {
			logger.error("调微信接口获取用户信息异常：", e);
			if (null == userInfo) {
				userInfo = new WechatUserInfo();
				userInfo.setErrcode(WechatLoginUtil.ERROR_CODE);
				userInfo.setErrmsg(e.getMessage());
			}
		}

		// Only an expired-token errcode triggers a refresh, taking the refresh token from the
		// argument or else from the session entry for this openid. A failed refresh returns its
		// errcode and errmsg at once; a successful one replaces accessToken and stores the new
		// token in the session. An exception during refresh is logged and the retries below use
		// the old token.
		if (WechatLoginUtil.ACCESS_TOKEN_EXPIRED == userInfo.getErrcode()) {
			AccessTokenResp accessTokenResp = null;
			try {
				if (StringUtils.isBlank(refreshToken)) {
					accessTokenResp = WechatLoginUtil.getAccessTokenFromSession(openid);
					refreshToken = accessTokenResp.getRefreshToken();
				}
				accessTokenResp = wechatRefreshAccessToken(refreshToken, orgcode);
				if (WechatLoginUtil.SUCCESS_CODE != accessTokenResp.getErrcode()) {
					logExceptionMsg(accessTokenResp);
					return new WechatUserInfo(accessTokenResp.getErrcode(), accessTokenResp.getErrmsg());
				} else {
					accessToken = accessTokenResp.getAccessToken();
					WechatLoginUtil.setAccessTokenToSession(accessTokenResp);
				}
			} catch (Exception e) {
				logger.error("刷新access_token异常：", e);
				logExceptionMsg(userInfo);
			}
		}

		// Reached whenever the first attempt did not succeed, for any reason, so the endpoint can
		// be called up to four times plus one refresh.
		for (int i = 1; i <= 3; i++) {
			try {
				userInfo = getWechatUserInfo(accessToken, openid);
				if (WechatLoginUtil.SUCCESS_CODE == userInfo.getErrcode()) {
					return userInfo;
				} else {
					logger.warn("第{}次调微信接口获取用户信息失败：errcode = {}, errmsg = {}", i, userInfo.getErrcode(), userInfo.getErrmsg());
				}
			} catch (Exception e) {
				logger.error("第{}次调微信接口获取用户信息时发生异常：", i, e);
				// userInfo is no longer null after the first attempt, so a throwing retry leaves
				// the previous response in place and the result may describe an earlier failure.
				if (null == userInfo) {
					userInfo = new WechatUserInfo();
					userInfo.setErrcode(WechatLoginUtil.ERROR_CODE);
					userInfo.setErrmsg(e.getMessage());
				}
			}
			// Only after the third failed retry is the last response logged at error level and
			// returned.
			if (3 == i) {
				logExceptionMsg(userInfo);
			}
		}
		return userInfo;
	}

	private WechatUserInfo getWechatUserInfo(String accessToken, String openid) throws Exception {
		String url = WechatLoginUtil.buildUserInfoUrl(accessToken, openid);
		ResponseEntity<String> response = WechatLoginUtil.restTemplate().getForEntity(url,
				String.class);
		return WechatLoginUtil.convertResponseEntity(response, WechatUserInfo.class);
	}

	/**
	 * 请求失败异常信息记录
	 * @param entity 接口返回信息实体Bean
	 */
	private void logExceptionMsg(BaseResp entity) throws Exception {
		// MessageFormat formats a numeric errcode with locale grouping, so 40001 may print as
		// "40,001".
		String msg = MessageFormat.format("微信接口调用失败：errcode = {0}, errmsg = {1}", entity.getErrcode(), entity.getErrmsg());
		logger.error(msg);
	}
}
