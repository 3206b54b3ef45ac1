/*
 * Mirrors one row of the stored WeChat user table. It holds the open id and union id that identify
 * whoever scanned, the profile copied from a WechatUserInfo, the refresh token, and USER_ID, which
 * links the record to a system account. Field and accessor names copy the upper-case column names
 * as they stand.
 */
package com.quavora.wechat.bean;

import java.util.Date;

/**
 * 微信用户信息，表CORE_WX_USERINFO，USER_ID为绑定的系统用户
 *
 */
public class CoreWxUserinfo {

	/**
	 * Row id; the login flow passes it back as RWID in bind and login requests, and the user-info
	 * endpoint returns it.
	 */
	private String RWID;
	private String OPEN_ID;
	/**
	 * Empty until the user is bound; once it is set, the login callback answers login instead of
	 * bind.
	 */
	private String USER_ID;
	private String UNION_ID;
	private String NICKNAME;
	/**
	 * A number here but text in WechatUserInfo; the tests expect "1" to be stored as 1 and any
	 * other value as 0.
	 */
	private Integer SEX;
	private String PROVINCE;
	private String CITY;
	private String COUNTRY;
	private String HEADIMGURL;
	private String LANGUAGE;
	/**
	 * Column counterpart of WechatUserInfo.refreshToken.
	 */
	private String REFRESH_TOKEN;
	/**
	 * Audit pair: when the row last changed and who changed it.
	 */
	private Date SYS_MODIFYTIME;
	private String SYS_MODIFYBY;

	public String getRWID() {
		return RWID;
	}

	public void setRWID(String rWID) {
		RWID = rWID;
	}

	public String getOPEN_ID() {
		return OPEN_ID;
	}

	public void setOPEN_ID(String oPEN_ID) {
		OPEN_ID = oPEN_ID;
	}

	public String getUSER_ID() {
		return USER_ID;
	}

	public void setUSER_ID(String uSER_ID) {
		USER_ID = uSER_ID;
	}

	public String getUNION_ID() {
		return UNION_ID;
	}

	public void setUNION_ID(String uNION_ID) {
		UNION_ID = uNION_ID;
	}

	public String getNICKNAME() {
		return NICKNAME;
	}

	public void setNICKNAME(String nICKNAME) {
		NICKNAME = nICKNAME;
	}

	public Integer getSEX() {
		return SEX;
	}

	public void setSEX(Integer sEX) {
		SEX = sEX;
	}

	public String getPROVINCE() {
		return PROVINCE;
	}

	public void setPROVINCE(String pROVINCE) {
		PROVINCE = pROVINCE;
	}

	public String getCITY() {
		return CITY;
	}

	public void setCITY(String cITY) {
		CITY = cITY;
	}

	public String getCOUNTRY() {
		return COUNTRY;
	}

	public void setCOUNTRY(String cOUNTRY) {
		COUNTRY = cOUNTRY;
	}

	public String getHEADIMGURL() {
		return HEADIMGURL;
	}

	public void setHEADIMGURL(String hEADIMGURL) {
		HEADIMGURL = hEADIMGURL;
	}

	public String getLANGUAGE() {
		return LANGUAGE;
	}

	public void setLANGUAGE(String lANGUAGE) {
		LANGUAGE = lANGUAGE;
	}

	public String getREFRESH_TOKEN() {
		return REFRESH_TOKEN;
	}

	public void setREFRESH_TOKEN(String rEFRESH_TOKEN) {
		REFRESH_TOKEN = rEFRESH_TOKEN;
	}

	public Date getSYS_MODIFYTIME() {
		return SYS_MODIFYTIME;
	}

	public void setSYS_MODIFYTIME(Date sYS_MODIFYTIME) {
		SYS_MODIFYTIME = sYS_MODIFYTIME;
	}

	public String getSYS_MODIFYBY() {
		return SYS_MODIFYBY;
	}

	public void setSYS_MODIFYBY(String sYS_MODIFYBY) {
		SYS_MODIFYBY = sYS_MODIFYBY;
	}
}
