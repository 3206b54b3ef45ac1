/*
 * Integration tests for three services of the program: the WeChat Pay service looked up per org,
 * the store of WeChat profiles in CORE_WX_USERINFO with its binding to system users, and the login
 * service's profile fetch. Tokens come straight from the OAuth endpoints of the WechatApiStub
 * server that WechatTestBase starts. Rows are seeded and read back with the inherited
 * JdbcTemplate, and system users are added through CoreUserService. The server, its tokenSeconds
 * and the database are shared by every test, so each test works on openids of its own.
 */
package com.quavora.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.quavora.wechat.bean.CoreWxUserinfo;
import com.quavora.wechat.bean.WechatUserInfo;
import com.quavora.wechat.service.CoreWxUserinfoService;
import com.quavora.wechat.service.WechatLoginService;
import com.quavora.wechat.service.WxPayServiceManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.RestTemplate;

class WechatServicesTest extends WechatTestBase {

	@Autowired
	private WxPayServiceManager wxPayServiceManager;
	@Autowired
	private CoreWxUserinfoService coreWxUserinfoService;
	@Autowired
	private WechatLoginService wechatLoginService;
	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * Expects the merchant id and key of ORGID from the loaded settings, and the stub server as
	 * pay host, because WechatTestBase points wechat.pay-host at it.
	 */
	@Test
	void payServiceIsBuiltFromTheOrgsEnabledSettingsOnly() throws Exception {
		WxPayConfig config = wxPayServiceManager.getService(ORGID).getConfig();
		assertEquals("1900000001", config.getMchId());
		assertEquals(MCH_KEY, config.getMchKey());
		assertEquals(stubUrl(), config.getPayBaseUrl());
		// The request form must resolve the org from its orgId parameter to give ORGID's appid.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("orgId", ORGID);
		assertEquals(APPID, wxPayServiceManager.getService(request).getConfig().getAppId());

		assertEquals("orgid参数不允许为空", assertThrows(Exception.class, () -> wxPayServiceManager.getService(" ")).getMessage());
		assertEquals("无法获取微信服务,请确认[平台设置]内对应机构是否设置微信支付参数",
				assertThrows(Exception.class, () -> wxPayServiceManager.getService("NONE")).getMessage());
		// OFF has settings, added by WechatTestBase with enabled set to 0, so it gets the
		// not-enabled message rather than the not-set one that NONE gets.
		assertEquals("请确认[平台设置]对应机构是否启用微信支付参数!",
				assertThrows(Exception.class, () -> wxPayServiceManager.getService("OFF")).getMessage());
	}

	@Test
	void syncStoresTheProfileAndFindsItByEachKey() throws Exception {
		// userToken logs in a fresh random WeChat user, so this openid and unionid match no
		// earlier row.
		JSONObject token = userToken();
		String openid = token.getString("openid");
		CoreWxUserinfo stored = coreWxUserinfoService.syncWechatUserinfo(token.getString("access_token"), openid, "1001");
		// The stored row must be found both by its openid and by the unionid, which the stub
		// server gives the same for one user.
		assertEquals(stored.getRWID(), coreWxUserinfoService.findEntityByOpenid(openid).getRWID());
		assertEquals(stored.getRWID(), coreWxUserinfoService.findEntityByUnionid(token.getString("unionid")).getRWID());
		String userId = user("13400000001").getRWID();
		// Binding sets the row's user id, which findEntityByUserid then looks up.
		coreWxUserinfoService.bindWxUserInfo(stored.getRWID(), userId, openid);
		assertEquals(stored.getRWID(), coreWxUserinfoService.findEntityByUserid(userId).getRWID());

		// A second sync of the same openid must update that row, not add one, and keep the USER_ID
		// set by the bind.
		CoreWxUserinfo again = coreWxUserinfoService.syncWechatUserinfo(token.getString("access_token"), openid, "1001");
		assertEquals(stored.getRWID(), again.getRWID());
		assertEquals(userId, again.getUSER_ID());
		// A blank openid and an unknown user id give null rather than an exception.
		assertNull(coreWxUserinfoService.findEntityByOpenid(" "));
		assertNull(coreWxUserinfoService.findEntityByUserid("nobody"));
	}

	@Test
	void addReplacesAndBindKeepsOneRowPerOpenid() throws Exception {
		// add with an openid that already has a row replaces it: after A1 then A2, only A2 is
		// left.
		for (String rwid : new String[] { "A1", "A2" }) {
			coreWxUserinfoService.add(row(rwid, "o-add"));
		}
		assertEquals(Collections.singletonList("A2"), rwids("o-add"));

		// Inserted by SQL, bypassing add, so two rows share o-bind until a bind succeeds.
		jdbc.update("INSERT INTO CORE_WX_USERINFO (RWID, OPEN_ID) VALUES ('B1', 'o-bind'), ('B2', 'o-bind')");
		String userId = user("13400000002").getRWID();
		assertEquals("绑定失败：无法获取相应的绑定信息",
				assertThrows(Exception.class, () -> coreWxUserinfoService.bindWxUserInfo("B9", userId, "o-bind")).getMessage());
		assertEquals("绑定失败：无法获取需要绑定的系统用户信息",
				assertThrows(Exception.class, () -> coreWxUserinfoService.bindWxUserInfo("B1", "nobody", "o-bind")).getMessage());
		// A successful bind keeps only the bound row for the openid, so B2 is gone and
		// findBindedUserinfoByOpenid returns B1.
		coreWxUserinfoService.bindWxUserInfo("B1", userId, "o-bind");
		assertEquals(Collections.singletonList("B1"), rwids("o-bind"));
		assertEquals("B1", coreWxUserinfoService.findBindedUserinfoByOpenid("o-bind").getRWID());

		// the first bind commits inside its lock even within a caller's transaction: the second finds its row gone
		jdbc.update("INSERT INTO CORE_WX_USERINFO (RWID, OPEN_ID) VALUES ('C1', 'o-race'), ('C2', 'o-race')");
		// Wrapped in a FutureTask so the bind's exception can be read back through get on this
		// thread.
		FutureTask<CoreWxUserinfo> second = new FutureTask<>(() -> coreWxUserinfoService.bindWxUserInfo("C2", userId, "o-race"));
		// The sleep holds the outer transaction open while the other thread binds C2, so that bind
		// must already see C2 deleted before this transaction commits.
		transactionTemplate.executeWithoutResult(status -> {
			try {
				coreWxUserinfoService.bindWxUserInfo("C1", userId, "o-race");
				new Thread(second).start();
				Thread.sleep(1000);
			} catch (Exception e) {
				// The lambda may not throw checked exceptions, so any is rethrown unchecked, which
				// also makes TransactionTemplate roll the outer transaction back.
				throw new IllegalStateException(e);
			}
		});
		// get wraps the bind's exception in ExecutionException; its cause carries the missing-row
		// message.
		assertEquals("绑定失败：无法获取相应的绑定信息", assertThrows(ExecutionException.class, second::get).getCause().getMessage());
		assertEquals(Collections.singletonList("C1"), rwids("o-race"));
	}

	@Test
	void userInfoReportsWechatErrorsAfterItsRetries() throws Exception {
		// -9999 for a blank openid comes from the service itself, since the stub server never
		// answers that code; 40001 is the stub server's answer to an access token it never issued.
		assertEquals(-9999, wechatLoginService.wechatUserInfo("t", " ", null, "1001").getErrcode());
		JSONObject token = userToken();
		assertEquals(40001, wechatLoginService.wechatUserInfo("bad", token.getString("openid"), null, "1001").getErrcode());
		// With tokenSeconds at -1, the stub server stamps the new access token with an expiry of
		// now minus 1000 ms, so /sns/userinfo answers 42001 at once; the finally restores 7200
		// because the server is static and shared by every test.
		wechat.tokenSeconds = -1;
		try {
			token = userToken();
		} finally {
			wechat.tokenSeconds = 7200;
		}
		// With an expired token, the call can only go on through the refresh token, and the stub
		// server's /sns/oauth2/refresh_token answers 40030 for bad.
		WechatUserInfo info = wechatLoginService.wechatUserInfo(token.getString("access_token"), token.getString("openid"), "bad", "1001");
		assertEquals(40030, info.getErrcode());
		// The real refresh token yields a new access token that lives 7200 seconds again, so the
		// profile comes back with the same openid.
		info = wechatLoginService.wechatUserInfo(token.getString("access_token"), token.getString("openid"),
				token.getString("refresh_token"), "1001");
		assertEquals(token.getString("openid"), info.getOpenid());
	}

	/**
	 * Logs a new random WeChat user into APPID through the stub server's authorize and
	 * access_token endpoints, without going through the program; the secret s is not checked
	 * there, and each code works once.
	 */
	private JSONObject userToken() throws Exception {
		return JSON.parseObject(new RestTemplate().getForObject(stubUrl() + "/sns/oauth2/access_token?appid=" + APPID
				+ "&secret=s&grant_type=authorization_code&code=" + oauthCode(APPID), String.class));
	}

	/**
	 * An entity with just an id and an openid, for the add test.
	 */
	private static CoreWxUserinfo row(String rwid, String openid) {
		CoreWxUserinfo row = new CoreWxUserinfo();
		row.setRWID(rwid);
		row.setOPEN_ID(openid);
		return row;
	}

	/**
	 * Reads the table directly, so every row of the openid is counted, whatever the service would
	 * return.
	 */
	private List<String> rwids(String openid) {
		return jdbc.queryForList("SELECT RWID FROM CORE_WX_USERINFO WHERE OPEN_ID = ?", String.class, openid);
	}
}
