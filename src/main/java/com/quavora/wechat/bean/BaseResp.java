/*
 * Carries the errcode and errmsg pair that the token, ticket and user-info responses extend, so
 * one error check and one logging path can serve all of them.
 */
package com.quavora.wechat.bean;

/**
 * 微信接口返回信息，errcode为0表示成功
 *
 */
public class BaseResp {

	private int errcode;
	private String errmsg;

	public BaseResp() {
	}

	public BaseResp(int errcode, String errmsg) {
		this.errcode = errcode;
		this.errmsg = errmsg;
	}

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
}
