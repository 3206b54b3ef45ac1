/*
 * Runs a WeChat QR-scan login across several endpoints that share state through the HTTP session.
 * index validates the org code and returns the QR connect parameters. The callback exchanges the
 * scan's code for an access token and stores a parameter map in the session under the openid as
 * attribute name. The result page then goes either to login, when the openid already has a bound
 * record, or to bind: userinfo syncs the WeChat profile and dobind ties it to a system user found
 * by phone. userinfo, dobind and dologin each depend on that session entry, so the callback must
 * have run earlier in the same session.
 */
package com.quavora.wechat.controller;

import com.google.common.base.Charsets;
import com.quavora.wechat.bean.AccessTokenResp;
import com.quavora.wechat.bean.CoreWxUserinfo;
import com.quavora.wechat.bean.WechatConfig;
import com.quavora.wechat.bean.WechatUserInfo;
import com.quavora.wechat.service.CoreWxUserinfoService;
import com.quavora.wechat.service.WechatLoginService;
import com.quavora.wechat.utils.WechatLoginUtil;
import com.quavora.z1.core.base.BaseController;
import com.quavora.z1.core.base.RetVo;
import com.quavora.z1.core.base.RetVo.retstate;
import com.quavora.z1.core.common.service.CoreCommonService;
import com.quavora.z1.core.context.Context;
import com.quavora.z1.core.security.entity.CoreUser;
import com.quavora.z1.core.security.entity.UserVo;
import com.quavora.z1.core.security.service.CoreOrgService;
import com.quavora.z1.core.security.service.CoreUserService;
import com.quavora.z1.core.security.shiro.token.ZlUserToken;
import com.quavora.z1.core.sms.service.SmsService;
import com.quavora.z1.core.util.CookieUtil;
import com.quavora.z1.core.util.UtilServiceImpl;
import com.quavora.z1.core.util.VerifyCodeUtil;
import com.quavora.z1.core.util.WebUtils;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/web/ssologin/wechat")
public class WechatLoginController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(WechatLoginController.class);

	@Autowired
	private WechatLoginService wechatLoginService;

	@Autowired
	private CoreWxUserinfoService coreWxUserinfoService;

	@Autowired
	private CoreOrgService coreOrgService;

	@Autowired
	private CoreUserService coreUserService;

	@Autowired
	private CoreCommonService coreCommonService;

	/**
	 * Returns ERROR for a blank or unknown orgcode. Otherwise it returns the connect parameters
	 * the service builds from the full request map.
	 */
	@RequestMapping(value = "/index", method = RequestMethod.GET)
	@ResponseBody
	public RetVo index(@RequestParam Map<String, String> params, HttpServletRequest request) throws Exception {
		String orgcode = params.get("orgcode");
		if (StringUtils.isBlank(orgcode))
			return RetVo.getNewInstance(retstate.ERROR, "错误的机构代码", null);

		String orgid = this.coreOrgService.getOrgId(orgcode);
		if (StringUtils.isBlank(orgid)) {
			return RetVo.getNewInstance(retstate.ERROR, "错误的机构代码", null);
		}
		Map<String, String> map = this.wechatLoginService.getQrConnectParams(params);
		return RetVo.getNewInstance(retstate.OK, "ok", map);
	}

	/**
	 * 微信扫码登录回调接口
	 */
	@RequestMapping("/callback")
	public String callback(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String code = request.getParameter("code");
		String state = request.getParameter("state");
		String orgcode = request.getParameter("orgcode");
		String loginUrl = request.getParameter("loginUrl");
		// The local map holds the attributes for the callback view. The params map built below is
		// what gets stored in the session.
		Map<String, String> map = new HashMap<>(8);
		try {
			String orgid = this.coreOrgService.getOrgId(orgcode);

			Map<String, String> params = new HashMap<>(8);
			params.put("state", state);
			params.put("orgcode", orgcode);
			params.put("orgid", orgid);
			params.put("loginUrl", loginUrl);

			map.put("state", state);
			// showMsg is the default page action. It is replaced by login or bind only once a
			// token and openid are obtained.
			map.put("methodName", "showMsg");
			map.put("orgcode", orgcode);
			map.put("orgid", orgid);
			String msg = null;
			if (StringUtils.isBlank(code)) {
				map.put("msg", "无法获取微信登录参数code");
				request.setAttribute("callback", map);
				return "web/wechat_callback";
			}

			// Any exception from the token exchange or the lookups falls into the catch below and
			// still renders the same view.
			AccessTokenResp accessToken = this.wechatLoginService.wechatAccessToken(code, orgcode);
			logger.info("accessToken errcode = {}", accessToken.getErrcode());

			if (WechatLoginUtil.SUCCESS_CODE != accessToken.getErrcode()) {
				msg = MessageFormat.format("获取微信接口调用凭证access_token失败：{0}", accessToken.getErrmsg());
				logger.error(msg);
				map.put("msg", msg);
				request.setAttribute("callback", map);
				return "web/wechat_callback";
			}

			// These tokens and the openid stay only in the session map. userinfo later reuses
			// accessToken and refreshToken to fetch the profile.
			params.put("accessToken", accessToken.getAccessToken());
			params.put("openid", accessToken.getOpenid());
			params.put("refreshToken", accessToken.getRefreshToken());
			params.put("unionid", accessToken.getUnionid());
			logger.info("code = {}, state = {}, openid = {} sessionid={}", code, state, accessToken.getOpenid(),
					request.getSession().getId());
			map.put("openid", accessToken.getOpenid());

			// Only a record already bound to a user sends the page to login; any other openid goes
			// to bind.
			CoreWxUserinfo wxUserinfo = this.coreWxUserinfoService.findBindedUserinfoByOpenid(accessToken.getOpenid());
			if (null != wxUserinfo) {
				map.put("methodName", "login");
				map.put("RWID", wxUserinfo.getRWID());
				if (StringUtils.isNotBlank(loginUrl))
					map.put("loginUrl", new String(Base64.decodeBase64(loginUrl), Charsets.UTF_8));
			} else {
				map.put("methodName", "bind");
			}
			// The openid itself is the attribute name. userinfo, doBind and isAuthorizedInSession
			// all find this map by that name.
			request.getSession().setAttribute(accessToken.getOpenid(), params);
			request.setAttribute("callback", map);

		} catch (Exception e) {
			logger.error("微信扫码登录异常:", e);
			map.put("msg", "微信扫码登录异常");
			request.setAttribute("callback", map);
		}
		return "web/wechat_callback";
	}

	/**
	 * Renders the bind page, echoing state, openid and org, and adds a new UUID as vcodekey.
	 * doBind passes that key with the entered vcode to VerifyCodeUtil.checkValidCode.
	 */
	@RequestMapping(value = "/bind", method = RequestMethod.GET)
	public String bind(@RequestParam Map<String, String> params, HttpServletRequest request) throws Exception {
		String state = params.get("state");
		String openid = params.get("openid");
		String orgcode = params.get("orgcode");
		String orgid = this.coreOrgService.getOrgId(orgcode);
		Map<String, String> result = new HashMap<>(2);
		result.put("state", state);
		result.put("openid", openid);
		result.put("orgcode", orgcode);
		result.put("orgid", orgid);
		request.setAttribute("bind", result);
		request.setAttribute("vcodekey", UtilServiceImpl.getUUID());
		return "web/wechat_bind";
	}

	@RequestMapping(value = "/userinfo", method = RequestMethod.GET)
	@ResponseBody
	public RetVo userinfo(@RequestParam Map<String, String> params, HttpServletRequest request) throws Exception {
		String state = params.get("state");
		String openid = params.get("openid");

		String msg = null;
		logger.info("sessionid = {}", request.getSession().getId());
		// Works only if the callback stored the map under this openid in the same session. A
		// missing or non-Map value returns ERROR.
		Object sessionObj = request.getSession().getAttribute(openid);
		logger.info("session object = {}", sessionObj);
		if (null == sessionObj || !(sessionObj instanceof Map)) {
			return RetVo.getNewInstance(retstate.ERROR, "获取微信用户信息失败", null);
		}
		Map<String, String> map = (Map<String, String>) sessionObj;
		WechatUserInfo userInfo = this.wechatLoginService.wechatUserInfo(map.get("accessToken"), openid,
				map.get("refreshToken"), map.get("orgcode"));
		if (WechatLoginUtil.SUCCESS_CODE != userInfo.getErrcode()) {
			msg = MessageFormat.format("获取微信用户信息失败：{0}", userInfo.getErrmsg());
			logger.error(msg);
			return RetVo.getNewInstance(retstate.ERROR, msg, null);
		}
		// The synced record's RWID goes back to the client, which sends it as RWID to dobind or
		// dologin.
		CoreWxUserinfo wxUserinfo = this.coreWxUserinfoService.syncWechatUserinfo(userInfo);
		// BeanUtils.describe turns the profile's readable properties into string entries. The flow
		// fields are then added on top.
		Map<String, String> result = BeanUtils.describe(userInfo);
		result.put("state", state);
		result.put("orgcode", map.get("orgcode"));
		result.put("orgid", map.get("orgid"));
		result.put("RWID", wxUserinfo.getRWID());
		result.put("tokenidname", "tokenId");
		return RetVo.getNewInstance(retstate.OK, "绑定成功", result);
	}

	/**
	 * The checks run in order: user by phone, then picture code, then SMS code, then the session
	 * check on the WeChat record. The first failure returns ERROR, and binding happens only after
	 * all of them pass.
	 */
	@RequestMapping(value = "/dobind", method = RequestMethod.POST)
	@ResponseBody
	public RetVo doBind(@RequestBody Map<String, String> params, HttpServletRequest request) throws Exception {
		logger.info("请求参数：{}", params);
		String rwid = params.get("RWID");
		String phone = params.get("phone");
		String smscode = params.get("smscode");
		String vcodekey = params.get("vcodekey");
		String vcode = params.get("vcode");
		String orgid = params.get("orgid");
		String openid = params.get("openid");
		CoreUser user = this.coreUserService.findUserByPhone(phone);
		if (null == user) {
			return RetVo.getNewInstance(retstate.ERROR, "根据手机号无法获取系统用户信息", null);
		}
		if (!VerifyCodeUtil.checkValidCode(vcodekey, vcode, true)) {
			return RetVo.getNewInstance(retstate.ERROR, "错误的验证码", null);
		}
		// orgid is set on the current security session before the SMS service is resolved.
		Context.getInstance().securityService.getCurrentSession().setAttribute("orgid", orgid);
		String smsServiceClassName = null;
		// A non-blank interface class in the org's WeChat config wins. If there is none, the class
		// name comes from the org-level config entry.
		WechatConfig config = WechatLoginUtil.getWechatConfigByOrgid(orgid);
		if (null != config && !StringUtils.isBlank(config.getInterfaceImplClass())) {
			smsServiceClassName = config.getInterfaceImplClass();
		} else {
			smsServiceClassName = Context.getInstance().config.getConfig(orgid,
					"0E35E6BD4A0642A68F19C95EDA49ECA2");
		}
		SmsService smsService = this.coreCommonService.getSmsServiceImplByClassName(smsServiceClassName);
		if (null == smsService) {
			return RetVo.getNewInstance(retstate.ERROR, "无法获取短信服务平台实现类", null);
		}
		// The code is checked under the bind type. An ERROR result is passed back to the caller
		// unchanged.
		RetVo retVo = smsService.checkSmsCode(phone, smscode, "bind");
		if (retstate.ERROR == retVo.getState()) {
			return retVo;
		}

		// 仅绑定本会话扫码所得的微信用户信息
		CoreWxUserinfo bindinfo = (CoreWxUserinfo) this.coreWxUserinfoService.getEntity(rwid);
		Object attribute = request.getSession().getAttribute(openid);
		// The record must exist, its OPEN_ID must equal the submitted openid, and this session
		// must hold the callback's map for that openid.
		if (null == bindinfo || !StringUtils.equals(openid, bindinfo.getOPEN_ID()) || !(attribute instanceof Map)) {
			return RetVo.getNewInstance(retstate.ERROR, "绑定失败：无法获取微信用户信息", null);
		}
		CoreWxUserinfo wxUserinfo = this.coreWxUserinfoService.bindWxUserInfo(rwid, user.getRWID(), openid);
		Map<String, String> map = new HashMap<>(3);
		map.put("RWID", wxUserinfo.getRWID());
		map.put("orgid", orgid);
		if (null != attribute && attribute instanceof Map) {
			Map<String, Object> sessionAttr = (Map<String, Object>) attribute;
			// This is the Base64 loginUrl the callback stored, decoded the same way for the
			// client's redirect.
			String loginUrl = (String) sessionAttr.get("loginUrl");
			if (StringUtils.isNotBlank(loginUrl)) {
				loginUrl = new String(Base64.decodeBase64(loginUrl), Charsets.UTF_8);
				map.put("loginUrl", loginUrl);
			}
		}
		return RetVo.getNewInstance(retstate.OK, "绑定成功", map);
	}

	/**
	 * Logs in only when isAuthorizedInSession ties the submitted RWID to an openid scanned in this
	 * session. Otherwise it returns ERROR without calling the security service.
	 */
	@RequestMapping(value = "/dologin", method = RequestMethod.POST)
	@ResponseBody
	public RetVo doLogin(@RequestBody Map<String, Object> params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String orgcode = (String) params.get("orgcode");
		String loginUrl = (String) params.get("loginUrl");
		String orgid = (String) params.get("orgid");
		String rwid = (String) params.get("RWID");

		if (!this.isAuthorizedInSession(rwid, request)) {
			return RetVo.getNewInstance(retstate.ERROR, "登录失败：无法获取微信用户信息", null);
		}
		return this.innerWeixlogin(rwid, orgcode, loginUrl, orgid, request, response);
	}

	/**
	 * Scans every session attribute for a callback-style map: it must have an accessToken key, and
	 * its openid must equal the attribute name. For each match, it looks up the bound record for
	 * that openid. For example, an attribute o1 mapping to {accessToken, openid=o1} whose bound
	 * record has RWID R1 gives true for rwid R1 and false for R2.
	 */
	private boolean isAuthorizedInSession(String rwid, HttpServletRequest request) throws Exception {
		if (StringUtils.isBlank(rwid)) {
			return false;
		}
		// getSession(false) keeps this check from creating a session. A request with no session is
		// refused.
		HttpSession session = request.getSession(false);
		if (null == session) {
			return false;
		}
		Enumeration<String> names = session.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			Object attr = session.getAttribute(name);
			if (attr instanceof Map && ((Map<?, ?>) attr).containsKey("accessToken")
					&& name.equals(((Map<?, ?>) attr).get("openid"))) {
				CoreWxUserinfo info = this.coreWxUserinfoService.findBindedUserinfoByOpenid(name);
				if (null != info && rwid.equals(info.getRWID())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the WeChat record and then its system user, and logs in with an SSO-type ZlUserToken
	 * built from the user's org, account and stored password plus the client address, client type
	 * and loginUrl. A record with a blank USER_ID, or a user that cannot be found, returns ERROR
	 * before any login attempt.
	 */
	private RetVo innerWeixlogin(String rwid, String orgcode, String loginUrl, String orgid,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		CoreWxUserinfo userinfo = (CoreWxUserinfo) this.coreWxUserinfoService.getEntity(rwid);
		RetVo result = null;
		if (null != userinfo && !StringUtils.isBlank(userinfo.getUSER_ID())) {
			CoreUser user = this.coreUserService.findUserbyId(userinfo.getUSER_ID());
			if (null == user) {
				return RetVo.getNewInstance(retstate.ERROR, "登录失败：无法获取系统用户信息", null);
			}
			Context cxt = Context.getInstance();
			ZlUserToken userToken = new ZlUserToken(user.getORGID(), // 机构id
					user.getZHANGHM(), // 用户帐号
					user.getPSW(), // 用户密码
					false,
					WebUtils.getRemoteAddr(request), ZlUserToken.ValidateType.ctSSO, WebUtils.getClientType(request),
					loginUrl);

			// 验证用户信息
			String stret = "";
			Subject subject = null;
			// An AuthenticationException becomes the result message. Success needs that message
			// blank and an authenticated subject.
			try {
				subject = cxt.securityService.login(userToken);
			} catch (AuthenticationException uae) {
				stret = uae.getMessage();
			}
			if (StringUtils.isBlank(stret) && subject != null && subject.isAuthenticated()) {
				final UserVo userVo = (UserVo) subject.getPrincipal();

				System.out.println("sessionid:" + cxt.securityService.getCurrentSession().getId());

				// 记录扫码登录时指定的机构
				cxt.securityService.getCurrentSession().setAttribute("orgcode", orgcode);

				// orgcode and orgid are written to both the session and cookies, so later requests
				// see the org chosen at scan time.
				cxt.securityService.getCurrentSession().setAttribute("orgid", orgid);
				CookieUtil.setCookie("orgcode", orgcode, request, response);
				CookieUtil.setCookie("orgid", orgid, request, response);

				// 同一账号仅允许一个登录
				if ("1".equals(cxt.config.getConfig(orgid, "8A460D4358AF486AB91494ECB3CBC5E0"))) {
					cxt.securityService.killSessionByUserid(userVo.getId());
				}

				// On success the message is the empty stret, and the data is the authenticated
				// UserVo.
				result = RetVo.getNewInstance(retstate.OK, stret, userVo);
			} else {
				result = RetVo.getNewInstance(retstate.ERROR, stret, null);
			}
		} else {
			result = RetVo.getNewInstance(retstate.ERROR, "登录失败：无法获取微信用户信息", null);
		}
		return result;
	}

}
