/*
 * Profile of a WeChat user. It extends the error pair, so a failed lookup comes back as this same
 * type with only errcode and errmsg set, as the two-argument constructor builds it. It matches the
 * stored CoreWxUserinfo row field for field, leaving out the row id, the owner and the audit
 * columns, so saving a profile is a one-to-one copy apart from sex.
 */
package com.quavora.wechat.bean;

/**
 * 微信用户信息
 *
 */
public class WechatUserInfo extends BaseResp {

	private String openid;
	private String nickname;
	/**
	 * Text here but an Integer in the stored row, so it has to be converted when saved; the tests
	 * expect "1" to become 1 and anything else 0.
	 */
	private String sex;
	private String province;
	private String city;
	private String country;
	private String headimgurl;
	private String language;
	private String unionid;
	/**
	 * Carried with the profile so that it can be stored in the row's REFRESH_TOKEN column.
	 */
	private String refreshToken;

	public WechatUserInfo() {
	}

	public WechatUserInfo(int errcode, String errmsg) {
		super(errcode, errmsg);
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
