/*
 * Calls the WeChat public-account API for browser pages. It signs JS-SDK page URLs, trades a
 * web-authorization code for a token through the login service, and can fetch such a code itself
 * by reading the redirect target. The signing and exchange methods answer with a RetVo, and any
 * WeChat error code is logged and turned into an ERROR result that carries WeChat's message.
 * Nothing is cached between calls, so each signature request fetches a fresh access token and
 * ticket.
 */
package com.quavora.wechat.security;

import com.quavora.wechat.bean.AccessTokenResp;
import com.quavora.wechat.bean.BaseResp;
import com.quavora.wechat.service.WechatLoginService;
import com.quavora.wechat.utils.WechatLoginUtil;
import com.quavora.z1.core.base.RetVo;
import com.quavora.z1.core.base.RetVo.retstate;
import com.quavora.z1.core.util.UtilServiceImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 微信公众号接口：JS-SDK签名、网页授权code与access_token
 *
 */
@Service
public class WeChatServiceImpl {

	private static final Logger logger = LoggerFactory.getLogger(WeChatServiceImpl.class);

	@Autowired
	private WechatLoginService wechatLoginService;

	/**
	 * Host of the authorization page, kept apart from WechatLoginUtil.apiHost(), which serves the
	 * token and ticket calls.
	 */
	@Value("${wechat.open-host}")
	private String openHost;

	/**
	 * JS-SDK签名：以client_credential取access_token，再取jsapi_ticket，
	 * 对jsapi_ticket、noncestr、timestamp、url做sha1
	 */
	public RetVo getSign(String appId, String appSecret, String orgid, String url) throws Exception {
		RestTemplate restTemplate = WechatLoginUtil.restTemplate();
		// The ticket request needs this app-level token, so a token error returns straight away
		// and no ticket request is made.
		AccessTokenResp accessToken = WechatLoginUtil.convertResponseEntity(restTemplate.getForEntity(WechatLoginUtil.apiHost()
				+ "/cgi-bin/token?grant_type=client_credential&appid={appid}&secret={secret}", String.class, appId, appSecret),
				AccessTokenResp.class);
		if (WechatLoginUtil.SUCCESS_CODE != accessToken.getErrcode()) {
			return error(accessToken);
		}
		TicketResp ticket = WechatLoginUtil.convertResponseEntity(restTemplate.getForEntity(WechatLoginUtil.apiHost()
				+ "/cgi-bin/ticket/getticket?access_token={token}&type=jsapi", String.class, accessToken.getAccessToken()),
				TicketResp.class);
		if (WechatLoginUtil.SUCCESS_CODE != ticket.getErrcode()) {
			return error(ticket);
		}
		// Random nonce. It and the timestamp in seconds are returned together with the signature,
		// because the page must hand exactly these values to the JS-SDK configuration.
		String nonceStr = UtilServiceImpl.getUUID16();
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		Map<String, String> map = new HashMap<>(5);
		map.put("appId", appId);
		map.put("nonceStr", nonceStr);
		map.put("timestamp", timestamp);
		map.put("url", url);
		map.put("signature", DigestUtils.sha1Hex("jsapi_ticket=" + ticket.getTicket() + "&noncestr=" + nonceStr
				+ "&timestamp=" + timestamp + "&url=" + url));
		return RetVo.getNewInstance(retstate.OK, "ok", map);
	}

	/**
	 * 以当前机构的微信配置，用网页授权code换取access_token与openid
	 */
	public RetVo getOauthAccessToken(String code) throws Exception {
		// On success the whole AccessTokenResp, openid included, is returned as the data.
		AccessTokenResp accessToken = wechatLoginService.wechatAccessToken(code, null);
		if (WechatLoginUtil.SUCCESS_CODE != accessToken.getErrcode()) {
			return error(accessToken);
		}
		return RetVo.getNewInstance(retstate.OK, "ok", accessToken);
	}

	/**
	 * 请求网页授权地址，不跟随跳转，从跳转地址中取code
	 */
	public String getOauthCode(String appId, String redirectUrl, String scope) throws Exception {
		URI uri = UriComponentsBuilder.fromHttpUrl(openHost
				+ "/connect/oauth2/authorize?appid={appid}&redirect_uri={uri}&response_type=code&scope={scope}&state={state}")
				.encode().buildAndExpand(appId, redirectUrl, scope, UtilServiceImpl.getUUID16()).toUri();
		// Redirects are switched off so the 302 from the authorization page is read rather than
		// followed; the code is in the query of its Location header.
		RestTemplate restTemplate = new RestTemplate(new SimpleClientHttpRequestFactory() {
			@Override
			protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
				super.prepareConnection(connection, httpMethod);
				connection.setInstanceFollowRedirects(false);
			}
		});
		// Gives null when there is no Location header, or when the header has no code parameter.
		URI location = restTemplate.getForEntity(uri, String.class).getHeaders().getLocation();
		return null == location ? null : UriComponentsBuilder.fromUri(location).build().getQueryParams().getFirst("code");
	}

	/**
	 * Logs both error fields but passes only errmsg to the caller; errcode is not returned.
	 */
	private RetVo error(BaseResp resp) {
		logger.error("微信接口调用失败：errcode = {}, errmsg = {}", resp.getErrcode(), resp.getErrmsg());
		return RetVo.getNewInstance(retstate.ERROR, resp.getErrmsg(), null);
	}

	/**
	 * Shape of the jsapi ticket response; the ticket string is read only after the errcode check
	 * passes.
	 */
	public static class TicketResp extends BaseResp {

		private String ticket;

		public String getTicket() {
			return ticket;
		}

		public void setTicket(String ticket) {
			this.ticket = ticket;
		}
	}
}
