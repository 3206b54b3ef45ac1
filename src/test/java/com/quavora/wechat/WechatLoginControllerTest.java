/*
 * Tests the QR-code login flow under /web/ssologin/wechat against the stub. It covers the index
 * answer used to build the QR page, the callback that chooses between bind and login, the bind
 * page, fetching and storing the profile, binding by phone with picture and SMS codes, and the
 * final login. The session carries the scan from step to step, so most tests keep one
 * MockHttpSession across calls and use a fresh one to show that a request without that scan is
 * refused. Database rows are checked and changed directly through jdbc.
 */
package com.quavora.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.quavora.z1.core.security.entity.CoreUser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

class WechatLoginControllerTest extends WechatTestBase {

	@Test
	void indexAnswersQrParametersForAKnownOrgOnly() throws Exception {
		// Org code 1001 with loginUrl /a; the redirect must decode to the callback address
		// carrying orgcode and the encoded loginUrl.
		JSONObject data = call(get("/web/ssologin/wechat/index?orgcode=1001&loginUrl=/a")).getJSONObject("data");
		assertEquals(APPID, data.getString("appid"));
		assertEquals("snsapi_login", data.getString("scope"));
		assertEquals("code", data.getString("responseType"));
		// The OAuth state must be exactly 16 characters long.
		assertEquals(16, data.getString("state").length());
		assertEquals("http://localhost:8080/web/ssologin/wechat/callback?orgcode=1001&loginUrl=L2E",
				URLDecoder.decode(data.getString("redirectUri"), StandardCharsets.UTF_8));
		// An empty org code and an unknown one both give the same wrong-org error.
		for (String orgcode : new String[] { "", "9999" }) {
			JSONObject ret = call(get("/web/ssologin/wechat/index?orgcode=" + orgcode));
			assertEquals("ERROR", ret.getString("state"));
			assertEquals("错误的机构代码", ret.getString("msg"));
		}
	}

	@Test
	void callbackTellsToBindThenToLoginAndShowsErrors() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// First scan of an unbound user: the callback asks for binding and keeps the scan in the
		// session, keyed by the openid.
		Map<String, String> callback = scan("callback-user", session);
		assertEquals("bind", callback.get("methodName"));
		String openid = callback.get("openid");
		assertEquals(openid, ((Map<?, ?>) session.getAttribute(openid)).get("openid"));

		// Fetching the profile stores the row, and binding is then done directly in SQL to reach
		// the login branch.
		String rwid = userinfo(openid, session).getString("RWID");
		jdbc.update("UPDATE CORE_WX_USERINFO SET USER_ID = ? WHERE RWID = ?", user("13700000001").getRWID(), rwid);
		// A new session scanning the same stub user now gets login, the row id and /home as the
		// login url.
		callback = scan("callback-user", new MockHttpSession());
		assertEquals("login", callback.get("methodName"));
		assertEquals(rwid, callback.get("RWID"));
		assertEquals("/home", callback.get("loginUrl"));

		// Without a code the callback still renders the callback view and puts the error in the
		// callback attribute.
		MvcResult noCode = mvc.perform(get("/web/ssologin/wechat/callback?orgcode=1001&state=s")).andReturn();
		assertEquals("web/wechat_callback", noCode.getModelAndView().getViewName());
		assertEquals("无法获取微信登录参数code", ((Map<?, ?>) noCode.getRequest().getAttribute("callback")).get("msg"));
		// A code the stub rejects shows WeChat's message after a fixed prefix.
		Map<?, ?> badCode = (Map<?, ?>) mvc.perform(get("/web/ssologin/wechat/callback?orgcode=1001&code=used"))
				.andReturn().getRequest().getAttribute("callback");
		assertEquals("获取微信接口调用凭证access_token失败：invalid code", badCode.get("msg"));
	}

	@Test
	void bindPageCarriesTheScanAndAFreshPictureKey() throws Exception {
		// The bind page repeats the scan fields and adds the org id found for org code 1001.
		MvcResult result = mvc.perform(get("/web/ssologin/wechat/bind?state=s&openid=o1&orgcode=1001")).andReturn();
		assertEquals("web/wechat_bind", result.getModelAndView().getViewName());
		assertEquals(ImmutableMap.of("state", "s", "openid", "o1", "orgcode", "1001", "orgid", ORGID),
				result.getRequest().getAttribute("bind"));
		// A new picture key of 32 upper-case hex characters, also used in the page's verifycode
		// link.
		assertTrue(((String) result.getRequest().getAttribute("vcodekey")).matches("[0-9A-F]{32}"));
		assertTrue(result.getResponse().getContentAsString().contains("/verifycode?vcodekey="));
	}

	@Test
	void userinfoStoresTheProfileOnceAndNeedsTheSessionToken() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String openid = scan("userinfo-user", session).get("openid");
		// The nickname must end with the openid from character 22 onwards.
		JSONObject first = userinfo(openid, session);
		assertEquals("微信用户" + openid.substring(22), first.getString("nickname"));
		// A second fetch returns the same RWID and the count stays at 1, so repeated fetches
		// update the row instead of inserting a new one.
		assertEquals(first.getString("RWID"), userinfo(openid, session).getString("RWID"));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM CORE_WX_USERINFO WHERE OPEN_ID = ?", Integer.class, openid));
		// sex "1" must be stored as 1 and any other value as 0.
		assertEquals("1".equals(first.getString("sex")) ? 1 : 0,
				jdbc.queryForObject("SELECT SEX FROM CORE_WX_USERINFO WHERE OPEN_ID = ?", Integer.class, openid));

		// Without the session that holds the scan's token, the profile cannot be fetched.
		JSONObject ret = call(get("/web/ssologin/wechat/userinfo?state=s&openid=" + openid));
		assertEquals("获取微信用户信息失败", ret.getString("msg"));
	}

	@Test
	void userinfoRefreshesAnExpiredToken() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// A negative lifetime makes the issued token expire at once; the finally block restores
		// 7200 so later tests get normal tokens.
		wechat.tokenSeconds = -1;
		String openid;
		try {
			openid = scan("expired-user", session).get("openid");
		} finally {
			wechat.tokenSeconds = 7200;
		}
		// Token saved before the refresh, to compare with the one afterwards.
		String expired = (String) ((Map<?, ?>) session.getAttribute(openid)).get("accessToken");
		assertEquals(openid, userinfo(openid, session).getString("openid"));
		// The user-info call must have put a new token in the session.
		assertTrue(!expired.equals(((Map<?, ?>) session.getAttribute(openid)).get("accessToken")));
	}

	@Test
	void dobindChecksPhonePictureAndSmsCodes(CapturedOutput output) throws Exception {
		MockHttpSession session = new MockHttpSession();
		String openid = scan("bind-user", session).get("openid");
		String rwid = userinfo(openid, session).getString("RWID");
		CoreUser user = user("13700000002");

		// Each case passes the checks before the one it targets: first an unknown phone, then a
		// wrong picture code, then a wrong SMS code.
		assertEquals("根据手机号无法获取系统用户信息", dobind(rwid, openid, "13700009999", "k1", pictureCode("k1", output), "1", session));
		assertEquals("错误的验证码", dobind(rwid, openid, user.getSHOUJH(), "k1", "wrong", "1", session));
		String sms = smsCode(user.getSHOUJH(), output);
		assertEquals("短信验证码错误", dobind(rwid, openid, user.getSHOUJH(), "k1", pictureCode("k1", output), "000000x", session));
		// only the record of a scan held by this session is bound
		assertEquals("绑定失败：无法获取微信用户信息", dobind(rwid, openid, user.getSHOUJH(), "k1", pictureCode("k1", output), sms,
				new MockHttpSession()));
		// A second scan in another session: its openid with this row id also fails, so the row
		// must belong to the session's own scan.
		MockHttpSession other = new MockHttpSession();
		String otherOpenid = scan("bind-other", other).get("openid");
		sms = smsCode(user.getSHOUJH(), output);
		assertEquals("绑定失败：无法获取微信用户信息", dobind(rwid, otherOpenid, user.getSHOUJH(), "k1", pictureCode("k1", output), sms, other));
		// Each bind attempt gets a fresh SMS code, so the outcome does not depend on whether a
		// failed bind uses the code up.
		sms = smsCode(user.getSHOUJH(), output);
		assertEquals("绑定成功", dobind(rwid, openid, user.getSHOUJH(), "k1", pictureCode("k1", output), sms, session));
		// USER_ID now holds the account's RWID.
		assertEquals(user.getRWID(), jdbc.queryForObject("SELECT USER_ID FROM CORE_WX_USERINFO WHERE RWID = ?", String.class, rwid));
	}

	@Test
	void dologinOnlyForTheBoundUserOfThisSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String openid = scan("login-user", session).get("openid");
		String rwid = userinfo(openid, session).getString("RWID");
		CoreUser user = user("13700000003");
		// Bound directly in SQL so that this test covers only the login step.
		jdbc.update("UPDATE CORE_WX_USERINFO SET USER_ID = ? WHERE RWID = ?", user.getRWID(), rwid);
		Map<String, String> login = ImmutableMap.of("orgcode", "1001", "orgid", ORGID, "RWID", rwid);

		// The row id alone is not enough: a session without the scan is refused.
		assertEquals("登录失败：无法获取微信用户信息", postJson("/web/ssologin/wechat/dologin", login, new MockHttpSession()).getString("msg"));
		MockHttpServletResponse response = mvc.perform(post("/web/ssologin/wechat/dologin").session(session)
				.contentType("application/json").content(JSONObject.toJSONString(login))).andReturn().getResponse();
		JSONObject ret = JSONObject.parseObject(response.getContentAsString());
		assertEquals(user.getRWID(), ret.getJSONObject("data").getString("id"));
		// Login sets the orgid cookie and stores orgcode in the session.
		assertEquals(ORGID, response.getCookie("orgid").getValue());
		assertEquals("1001", session.getAttribute("orgcode"));

		MockHttpSession other = new MockHttpSession();
		// Another session scanning the same user can also log in, and the earlier session is then
		// invalidated.
		scan("login-user", other);
		assertEquals("OK", postJson("/web/ssologin/wechat/dologin", login, other).getString("state"));
		assertTrue(session.isInvalid());
	}

	/**
	 * Fetches the profile with the given session and fails the test if no data comes back.
	 */
	private JSONObject userinfo(String openid, MockHttpSession session) throws Exception {
		JSONObject data = call(get("/web/ssologin/wechat/userinfo?state=s&openid=" + openid).session(session)).getJSONObject("data");
		assertNotNull(data);
		return data;
	}

	/**
	 * Requests a bind SMS with picture key k1, then reads the code from the captured log line
	 * using the given pattern.
	 */
	private String smsCode(String phone, CapturedOutput output) throws Exception {
		assertEquals("OK", call(get("/wechat/send/bind/smscode").param("phone", phone).param("vcodekey", "k1")
				.param("vcode", pictureCode("k1", output)).param("orgid", ORGID)).getString("state"));
		return lastLogged("phone = " + phone + ", type = bind, code = (\\d+)", output);
	}

	/**
	 * Posts the bind request with orgid fixed to ORGID and returns only the message, which callers
	 * compare with the expected outcome.
	 */
	private String dobind(String rwid, String openid, String phone, String vcodekey, String vcode, String smscode,
			MockHttpSession session) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("RWID", rwid);
		params.put("openid", openid);
		params.put("phone", phone);
		params.put("vcodekey", vcodekey);
		params.put("vcode", vcode);
		params.put("smscode", smscode);
		params.put("orgid", ORGID);
		return postJson("/web/ssologin/wechat/dobind", params, session).getString("msg");
	}
}
