/*
 * Holds the result of a WeChat token exchange: the access and refresh tokens plus the open id and
 * union id that identify the user. The inherited error pair tells success from failure, so read
 * the token fields only after errcode matches the success constant.
 */
package com.quavora.wechat.bean;

/**
 * 微信接口调用凭证access_token
 *
 */
public class AccessTokenResp extends BaseResp {

	private String accessToken;
	private String refreshToken;
	private String openid;
	private String unionid;

	public AccessTokenResp() {
	}

	/**
	 * Builds a failure result that carries only the error code and message and leaves every token
	 * field null.
	 */
	public AccessTokenResp(int errcode, String errmsg) {
		super(errcode, errmsg);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}
}
