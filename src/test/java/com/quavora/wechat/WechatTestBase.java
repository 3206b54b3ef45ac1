/*
 * Base of the program's Spring Boot tests. It boots the whole application with the demo settings,
 * an extra org OFF and an upload folder under target, starts one WechatApiStub server when the
 * class is loaded, and points the WeChat api, open and pay hosts at it. Subclasses call the
 * program through MockMvc and the stub server through plain HTTP, and the helpers chain the two.
 * For example, scan asks the program for its QR login data, has the stub server redirect with a
 * code, and replays that redirect into the program. Standard output is captured, so values the
 * program only logs can be read back.
 */
package com.quavora.wechat;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quavora.z1.core.security.entity.CoreUser;
import com.quavora.z1.core.security.service.CoreUserService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import wechatapi.WechatApiStub;

/**
 * The program with the demo settings, against the WeChat stand-in started in this JVM.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
@TestPropertySource(locations = "file:stubs/demo.properties", properties = { "upload-path=target/upload",
		"z1.config.OFF.A103E092F64845C5B9F097D46A3B27E7={\"enabled\":\"0\",\"mchId\":\"1\"}" })
public abstract class WechatTestBase {

	protected static final String ORGID = "9C876276D8884BFF94DF343E2A4EED7D";
	protected static final String APPID = "wxdemo0000000001";
	// The stub server checks and signs WeChat Pay messages with this key, so a pay call from the
	// program only passes when the org's configured key equals it.
	protected static final String MCH_KEY = "demomchkey0000000000000000000000";
	// Started during class initialization, which runs before Spring calls the static hosts method;
	// tokens last 7200 seconds unless a test changes tokenSeconds.
	protected static final WechatApiStub wechat = start();

	@Autowired
	protected MockMvc mvc;
	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected CoreUserService coreUserService;

	// Port 0 lets the system pick a free port; the IOException is rethrown unchecked because a
	// static field initializer cannot throw checked exceptions.
	private static WechatApiStub start() {
		try {
			return new WechatApiStub(0, MCH_KEY, 7200);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The port is known only at run time, so the three host properties are registered here rather
	// than in a properties file.
	@DynamicPropertySource
	static void hosts(DynamicPropertyRegistry registry) {
		for (String host : new String[] { "api", "open", "pay" }) {
			registry.add("wechat." + host + "-host", () -> stubUrl());
		}
	}

	protected static String stubUrl() {
		return "http://localhost:" + wechat.getPort();
	}

	// Decodes explicitly as UTF-8, since MockHttpServletResponse otherwise uses its own default
	// charset and Chinese messages would not compare equal.
	protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
		return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	protected JSONObject postJson(String url, Object body, MockHttpSession session) throws Exception {
		return call(post(url).session(session).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
	}

	/** The Location that the stand-in's authorize or qrconnect page sends the browser to. */
	protected static String redirect(String path) throws Exception {
		// The JDK client does not follow redirects by default, so the 302's Location header is
		// returned as is; a reply without one, such as a 404, makes get throw
		// NoSuchElementException.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stubUrl() + path)).build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
	}

	protected static String oauthCode(String appid) throws Exception {
		String location = redirect("/connect/oauth2/authorize?appid=" + appid + "&redirect_uri=http%3A%2F%2Fh%2F&state=1");
		return location.substring(location.indexOf("code=") + 5, location.indexOf("&state"));
	}

	/** A WeChat user scans the login QR code of org 1001: the callback's map, the token kept in the session. */
	@SuppressWarnings("unchecked")
	protected Map<String, String> scan(String user, MockHttpSession session) throws Exception {
		// The user name fixes the openid, which the stub server derives from appid and user, so
		// scanning again with the same user gives the same WeChat account.
		JSONObject qr = call(get("/web/ssologin/wechat/index?orgcode=1001&loginUrl=/home")).getJSONObject("data");
		String location = redirect("/connect/qrconnect?appid=" + qr.getString("appid") + "&redirect_uri=" + qr.getString("redirectUri")
				+ "&state=" + qr.getString("state") + "&user=" + user);
		// The Location is replayed into the program within the given session; the callback
		// handler's result is read as the request attribute callback and cast without a check.
		return (Map<String, String>) mvc.perform(get(URI.create(location)).session(session)).andReturn().getRequest().getAttribute("callback");
	}

	protected CoreUser user(String phone) throws Exception {
		CoreUser user = new CoreUser();
		user.setSHOUJH(phone);
		user.setZHANGHM(phone);
		user.setORGID(ORGID);
		user.setOPENID(phone);
		// Each call adds a new user with a new RWID, even for a phone used before; the phone
		// doubles as account name and OPENID.
		return coreUserService.addEntity(user);
	}

	/** Draws the picture code for the key and reads it from the log. */
	protected String pictureCode(String vcodekey, CapturedOutput output) throws Exception {
		// The GET only makes the program draw and log the code; its response is ignored.
		mvc.perform(get("/verifycode").param("vcodekey", vcodekey));
		return lastLogged("vcodekey = " + vcodekey + ", code = (\\w+)", output);
	}

	// The last match is taken because captured output grows over the whole test, and a key drawn
	// twice is logged twice; null when nothing matches.
	protected static String lastLogged(String regex, CapturedOutput output) {
		Matcher m = Pattern.compile(regex).matcher(output.getOut());
		String last = null;
		while (m.find()) {
			last = m.group(1);
		}
		return last;
	}

	// Form encoding: a space becomes +, not %20.
	protected static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
