package wechatapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for WeChat's servers, JDK only, on the loopback address:
 * java stubs/wechat-api/WechatApiStub.java PORT MCHKEY [TOKEN_SECONDS]
 * <ul>
 * <li>/connect/qrconnect and /connect/oauth2/authorize send the browser to redirect_uri with a fresh
 * code and the state; the optional parameter user names the WeChat user who scans (else a new one).</li>
 * <li>/sns/oauth2/access_token turns a code, once, into an access token, a refresh token and the
 * user's openid for that appid; /sns/oauth2/refresh_token gives a new access token.</li>
 * <li>/sns/userinfo answers the profile for a live token, errcode 42001 once it is older than
 * TOKEN_SECONDS (public field tokenSeconds, default 7200).</li>
 * <li>/cgi-bin/token (client_credential) and /cgi-bin/ticket/getticket for the JS-SDK; an appid keeps
 * its jsapi ticket while the stand-in runs.</li>
 * <li>/pay/unifiedorder checks the MD5 signature with MCHKEY and answers a signed prepay_id. No
 * order is ever reported as paid.</li>
 * </ul>
 */
public class WechatApiStub {

	private static final Pattern XML_FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL);

	public volatile long tokenSeconds;

	private final HttpServer server;
	private final String mchKey;
	/** code, refresh token or access token: {appid, openid, unionid, expiry} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
	/** client_credential token: {appid, expiry}; jsapi ticket by appid */
	private final Map<String, String[]> clientTokens = new ConcurrentHashMap<>();
	private final Map<String, String> tickets = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		WechatApiStub stub = new WechatApiStub(Integer.parseInt(args[0]), args[1], args.length > 2 ? Long.parseLong(args[2]) : 7200);
		System.out.println("WeChat stand-in on port " + stub.getPort());
	}

	public WechatApiStub(int port, String mchKey, long tokenSeconds) throws IOException {
		this.mchKey = mchKey;
		this.tokenSeconds = tokenSeconds;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : null == query ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String appid = q.getOrDefault("appid", "");
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/connect/qrconnect":
			case "/connect/oauth2/authorize": {
				String user = q.getOrDefault("user", random());
				String code = random();
				codes.put(code, new String[] { appid, "o" + md5(appid + ":" + user).substring(0, 27), "u" + md5(user).substring(0, 27), "" });
				String uri = q.get("redirect_uri");
				exchange.getResponseHeaders().add("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code + "&state="
						+ URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
				send(exchange, 302, "");
				return;
			}
			// secret and grant_type are ignored here, and any issued code is exchanged for its own
			// appid, unlike WeChat, which also rejects a wrong appsecret.
			case "/sns/oauth2/access_token": {
				String[] grant = codes.remove(q.getOrDefault("code", ""));
				if (null == grant || !grant[0].equals(appid)) {
					send(exchange, 200, error(40029, "invalid code"));
					return;
				}
				String refreshToken = random();
				refreshTokens.put(refreshToken, grant);
				send(exchange, 200, userToken(grant, refreshToken));
				return;
			}
			// The refresh token is given back unchanged and never expires in this stub, unlike
			// WeChat's, which lapse after a fixed period.
			case "/sns/oauth2/refresh_token": {
				String refreshToken = q.getOrDefault("refresh_token", "");
				String[] grant = refreshTokens.get(refreshToken);
				send(exchange, 200, null == grant || !grant[0].equals(appid) ? error(40030, "invalid refresh_token") : userToken(grant, refreshToken));
				return;
			}
			case "/sns/userinfo": {
				String[] grant = accessTokens.get(q.getOrDefault("access_token", ""));
				if (null == grant || !grant[1].equals(q.get("openid"))) {
					send(exchange, 200, error(40001, "invalid credential, access_token is invalid"));
				} else if (System.currentTimeMillis() > Long.parseLong(grant[3])) {
					send(exchange, 200, error(42001, "access_token expired"));
				} else {
					String openid = grant[1];
					send(exchange, 200, "{\"openid\":\"" + openid + "\",\"nickname\":\"微信用户" + openid.substring(22) + "\",\"sex\":"
							+ (openid.charAt(1) % 2 + 1) + ",\"province\":\"广东\",\"city\":\"广州\",\"country\":\"中国\",\"headimgurl\":\"http://"
							+ exchange.getRequestHeaders().getFirst("Host") + "/avatar/" + openid + "\",\"privilege\":[],\"unionid\":\"" + grant[2] + "\"}");
				}
				return;
			}
			case "/cgi-bin/token": {
				// Any non-empty secret is accepted here, unlike WeChat, which checks it against
				// the appid.
				if (appid.isEmpty() || q.getOrDefault("secret", "").isEmpty()) {
					send(exchange, 200, appid.isEmpty() ? error(41002, "appid missing") : error(41004, "appsecret missing"));
					return;
				}
				String token = random();
				clientTokens.put(token, new String[] { appid, String.valueOf(expiry()) });
				send(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":" + tokenSeconds + "}");
				return;
			}
			case "/cgi-bin/ticket/getticket": {
				String[] client = clientTokens.get(q.getOrDefault("access_token", ""));
				send(exchange, 200, null == client ? error(40001, "invalid credential, access_token is invalid")
						: System.currentTimeMillis() > Long.parseLong(client[1]) ? error(42001, "access_token expired")
						: "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + tickets.computeIfAbsent(client[0], k -> random()) + "\",\"expires_in\":7200}");
				return;
			}
			// Only the signature is checked, unlike WeChat, which also rejects orders missing
			// required fields such as the amount or trade number.
			case "/pay/unifiedorder": {
				Map<String, String> order = new TreeMap<>();
				Matcher m = XML_FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				while (m.find()) {
					order.put(m.group(1), null != m.group(2) ? m.group(2) : m.group(3));
				}
				Map<String, String> answer = new TreeMap<>();
				if (!sign(order).equals(order.get("sign"))) {
					answer.put("return_code", "FAIL");
					answer.put("return_msg", "签名错误");
				} else {
					answer.put("return_code", "SUCCESS");
					answer.put("return_msg", "OK");
					answer.put("result_code", "SUCCESS");
					answer.put("appid", order.get("appid"));
					answer.put("mch_id", order.get("mch_id"));
					answer.put("nonce_str", random());
					answer.put("prepay_id", "wx" + random());
					answer.put("trade_type", order.get("trade_type"));
					answer.put("sign", sign(answer));
				}
				StringBuilder xml = new StringBuilder("<xml>");
				answer.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
				send(exchange, 200, xml.append("</xml>").toString());
				return;
			}
			default:
				send(exchange, 404, "");
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	private String userToken(String[] grant, String refreshToken) {
		String accessToken = random();
		accessTokens.put(accessToken, new String[] { grant[0], grant[1], grant[2], String.valueOf(expiry()) });
		return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + tokenSeconds + ",\"refresh_token\":\"" + refreshToken
				+ "\",\"openid\":\"" + grant[1] + "\",\"scope\":\"snsapi_login\",\"unionid\":\"" + grant[2] + "\"}";
	}

	private long expiry() {
		return System.currentTimeMillis() + tokenSeconds * 1000;
	}

	/** WeChat Pay's MD5 signature: the non-empty fields but sign, sorted, then the merchant key */
	private String sign(Map<String, String> fields) throws Exception {
		StringBuilder text = new StringBuilder();
		new TreeMap<>(fields).forEach((k, v) -> {
			if (!"sign".equals(k) && null != v && !v.isEmpty()) {
				text.append(k).append('=').append(v).append('&');
			}
		});
		return md5(text.append("key=").append(mchKey).toString()).toUpperCase();
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static String error(int errcode, String errmsg) {
		return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", body.startsWith("<") ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
