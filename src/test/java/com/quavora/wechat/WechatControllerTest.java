/*
 * Tests the WeChat page endpoints end to end through MockMvc against a stub WeChat API reached at
 * stubUrl(). Most cases run under both the /wechat and /wechart prefixes, so the two mappings have
 * to behave alike. The scenarios cover bind SMS codes, JS-SDK signatures, base64 uploads, the
 * OAuth code exchange, registration, and the pay order and notification steps. Picture and SMS
 * codes are read back from captured console output.
 */
package com.quavora.wechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.wxpay.sdk.WXPayUtil;
import com.google.common.collect.ImmutableMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;

class WechatControllerTest extends WechatTestBase {

	@ParameterizedTest
	@ValueSource(strings = { "/wechat", "/wechart" })
	void sendBindSmscodeNeedsARegisteredPhoneAndThePictureCode(String path, CapturedOutput output) throws Exception {
		// The prefix length feeds the phone number: "/wechat" has 7 characters and "/wechart" has
		// 8, giving 73600000001 and 83600000001, so the two runs use different users.
		String phone = user(path.length() + "3600000001").getSHOUJH();
		// Picture code stored under the key "sms"+path; sms() sends that same key.
		String vcode = pictureCode("sms" + path, output);
		// One picture code serves all three requests, so the test relies on failed attempts not
		// using it up. An unknown phone fails even with the right code, a wrong code fails for a
		// known phone, and only a correct pair succeeds.
		assertEquals("该手机号未注册，无法绑定用户", sms(path, "13699999999", vcode).getString("msg"));
		assertEquals("图形验证码错误", sms(path, phone, vcode + "x").getString("msg"));
		assertEquals("OK", sms(path, phone, vcode).getString("state"));
		// Success is confirmed by the log line that prints the phone, type bind and the code.
		assertTrue(output.getOut().contains("phone = " + phone + ", type = bind, code = "));
	}

	@ParameterizedTest
	@ValueSource(strings = { "/wechat", "/wechart" })
	void signAndUrlVerifyAnswerTheJsSdkSignature(String path) throws Exception {
		// Explicit org, app id and secret; checkSignature recomputes the expected hash from the
		// stub's ticket for APPID.
		Map<String, String> params = ImmutableMap.of("orgId", ORGID, "appId", APPID, "appSecret", "s", "url", "http://h/p?a=1");
		checkSignature(postJson(path + "/sign", params, new MockHttpSession()));
		// The form endpoint takes lower-case parameter names for the same inputs and must return
		// the same signature shape.
		checkSignature(call(post(path + "/weixinUrlVerify").param("orgid", ORGID).param("appid", APPID)
				.param("appsecret", "s").param("url", "http://h/p?a=1")));
		// Leaving out appsecret gives a named error instead of a WeChat call.
		JSONObject missing = call(post(path + "/weixinUrlVerify").param("orgid", ORGID).param("appid", APPID).param("url", "u"));
		assertEquals("appsecret missing", missing.getString("msg"));
	}

	@Test
	void signFillsOrgAndAppFromThePaySettings() throws Exception {
		// Given only a url, /wechat/sign fills orgId and appId from the pay settings, while the
		// /wechart mapping does not and reports the missing appid.
		checkSignature(postJson("/wechat/sign", ImmutableMap.of("url", "http://h/p?a=1"), new MockHttpSession()));
		assertEquals("appid missing", postJson("/wechart/sign", ImmutableMap.of("url", "u"), new MockHttpSession()).getString("msg"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "/wechat", "/wechart" })
	void uploadsSaveTheDecodedFileAndRecompressLargeHeads(String path) throws Exception {
		// An 8-pixel JPEG stays small, so it must be saved byte for byte under
		// target/upload/filesres with a .jpeg suffix.
		byte[] small = image(8);
		String saved = call(post(path + "/uploadfile").param("file", dataUri(small))).getJSONObject("data").getString("fullPath");
		assertTrue(saved.startsWith("target/upload/filesres/") && saved.endsWith(".jpeg"));
		assertArrayEquals(small, Files.readAllBytes(new File(saved).toPath()));

		// A 640 by 640 image of random colours compresses poorly and comes to more than 200 KB,
		// which the head upload must store smaller under the toux folder.
		byte[] large = image(640);
		assertTrue(large.length > 200 * 1024);
		String head = call(post(path + "/uploadtoux").param("file", dataUri(large))).getJSONObject("data").getString("fullPath");
		assertTrue(head.startsWith("target/upload/filesres/toux/"));
		assertTrue(new File(head).length() < large.length);
	}

	@ParameterizedTest
	@ValueSource(strings = { "/wechat", "/wechart" })
	void uploadsRefuseAnOddFileType(String path) throws Exception {
		// The declared media type image/x/../y must be refused with the unsupported-type message.
		JSONObject ret = call(post(path + "/uploadfile").param("file", "data:image/x/../y;base64,AAAA"));
		assertEquals("不支持的文件类型", ret.getString("msg"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "/wechat", "/wechart" })
	void oauthaccesstokenExchangesACodeOnce(String path) throws Exception {
		// A code from the stub for APPID; the returned openid must be o followed by 27 lower-case
		// hex digits.
		String code = oauthCode(APPID);
		assertTrue(call(get(path + "/oauthaccesstoken?code=" + code)).getJSONObject("data").getString("openid").matches("o[0-9a-f]{27}"));
		// Each code works only once: sending it again gets the invalid code message.
		assertEquals("invalid code", call(get(path + "/oauthaccesstoken?code=" + code)).getString("msg"));
	}

	@Test
	void oauthaccesstokenRefusesABlankCode() throws Exception {
		// An empty code must make the request itself throw rather than return an error body.
		assertThrows(Exception.class, () -> mvc.perform(get("/wechat/oauthaccesstoken?code=")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "/wechat", "/wechart" })
	void registrationChecksThePictureCodeAndLogsIn(String path, CapturedOutput output) throws Exception {
		// The phone is 73500000001 or 83500000001, by prefix length. The first attempt sends the
		// picture code with an extra x and must be refused, and the immutable map is copied into a
		// HashMap so validCode can be replaced.
		Map<String, Object> params = new HashMap<>(ImmutableMap.of("SHOUJH", path.length() + "3500000001", "ORGID", ORGID, "PSW", "pw",
				"vcodekey", "reg" + path, "validCode", pictureCode("reg" + path, output) + "x"));
		assertEquals("错误的图形验证码", postJson(path + "/regeditandLoginByOpenId", params, new MockHttpSession()).getString("msg"));
		// A fresh picture code for the same key makes the retry valid.
		params.put("validCode", pictureCode("reg" + path, output));
		MockHttpSession session = new MockHttpSession();
		JSONObject user = postJson(path + "/regeditandLoginByOpenId", params, session).getJSONObject("data");
		assertEquals(coreUserService.findUserByPhone(path.length() + "3500000001").getRWID(), user.getString("id"));
		// Registration also logs the user in, which leaves the org id in the session.
		assertEquals(ORGID, session.getAttribute("orgid"));
	}

	@Test
	void payCreateAnswersJsPayParametersSignedWithTheMerchantKey() throws Exception {
		// Amount 0.01 with return and notify URLs; the answer holds returnUrl unchanged and a
		// block of JS payment parameters.
		JSONObject data = call(get("/wechat/pay/create?openid=o1&orderId=A1&orderDesc=d&account=0.01&returnUrl=/r&notifyUrl=http://n/"))
				.getJSONObject("data");
		JSONObject pay = data.getJSONObject("wxPayMpOrderResult");
		assertEquals("/r", data.getString("returnUrl"));
		assertTrue(pay.getString("packageValue").startsWith("prepay_id=wx"));
		// paySign must equal the MD5 signature over exactly these five fields with the merchant
		// key; packageValue is signed under the name package.
		Map<String, String> fields = ImmutableMap.of("appId", APPID, "timeStamp", pay.getString("timeStamp"),
				"nonceStr", pay.getString("nonceStr"), "package", pay.getString("packageValue"), "signType", "MD5");
		assertEquals(WXPayUtil.generateSignature(fields, MCH_KEY), pay.getString("paySign"));
	}

	@Test
	void notifyOrderAnswersSuccessOnlyForAGoodSignature() throws Exception {
		// A successful notification for order A1 with total_fee 1. Signed with MCH_KEY, the
		// endpoint must answer SUCCESS; the same fields signed with key x must make the request
		// throw.
		Map<String, String> notify = new HashMap<>(ImmutableMap.<String, String>builder().put("appid", APPID).put("mch_id", "1900000001")
				.put("nonce_str", "n1").put("return_code", "SUCCESS").put("result_code", "SUCCESS").put("openid", "o1")
				.put("trade_type", "JSAPI").put("total_fee", "1").put("transaction_id", "42").put("out_trade_no", "A1")
				.put("time_end", "20261217120000").build());
		String answer = mvc.perform(post("/wechat/notify/order").content(WXPayUtil.generateSignedXml(notify, MCH_KEY)))
				.andReturn().getResponse().getContentAsString();
		assertTrue(answer.contains("<return_code><![CDATA[SUCCESS]]></return_code>"));
		assertThrows(Exception.class, () -> mvc.perform(post("/wechat/notify/order").content(WXPayUtil.generateSignedXml(notify, "x"))));
	}

	@Test
	void getwxAccesstokenTakesACodeThenItsToken() throws Exception {
		// A single call makes the stub issue a code for APPID and exchanges that code, so an
		// openid comes back.
		JSONObject ret = call(get("/wechat/getwxAccesstoken?appId=" + APPID + "&redirectUrl=http://h/r?x=1&scope=snsapi_base"));
		assertEquals("OK", ret.getString("state"));
		assertTrue(ret.getJSONObject("data").getString("openid").matches("o[0-9a-f]{27}"));
		// An unknown appId ends with the invalid code message from the exchange step.
		assertEquals("invalid code", call(get("/wechat/getwxAccesstoken?appId=other&redirectUrl=http://h/&scope=s")).getString("msg"));
	}

	/**
	 * Sends the bind SMS request with picture key "sms"+path, the same key that pictureCode used
	 * in the SMS test.
	 */
	private JSONObject sms(String path, String phone, String vcode) throws Exception {
		return call(get(path + "/send/bind/smscode").param("phone", phone).param("vcodekey", "sms" + path).param("vcode", vcode)
				.param("orgid", ORGID));
	}

	/** The signature is sha1 over the jsapi ticket that WeChat keeps for the appid. */
	private void checkSignature(JSONObject ret) {
		// Fetches the token and the ticket from the stub the same way getSign does, then
		// recomputes the hash. This only matches if the stub hands out the same ticket for APPID
		// on every request.
		JSONObject data = ret.getJSONObject("data");
		RestTemplate rest = new RestTemplate();
		String token = JSON.parseObject(rest.getForObject(stubUrl() + "/cgi-bin/token?appid=" + APPID + "&secret=s", String.class))
				.getString("access_token");
		String ticket = JSON.parseObject(rest.getForObject(stubUrl() + "/cgi-bin/ticket/getticket?access_token=" + token, String.class))
				.getString("ticket");
		assertEquals(APPID, data.getString("appId"));
		assertEquals(DigestUtils.sha1Hex("jsapi_ticket=" + ticket + "&noncestr=" + data.getString("nonceStr") + "&timestamp="
				+ data.getString("timestamp") + "&url=http://h/p?a=1"), data.getString("signature"));
	}

	/**
	 * Random RGB noise seeded with the size, so each size gives the same pixels on every run; the
	 * noise keeps the JPEG from compressing much.
	 */
	private static byte[] image(int size) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(size);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}

	/**
	 * Wraps the bytes as a base64 JPEG data URI, the form the upload endpoints accept in the file
	 * parameter.
	 */
	private static String dataUri(byte[] bytes) {
		return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes);
	}
}
