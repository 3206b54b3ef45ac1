package com.quavora.z1.core.sms.vo;

import com.quavora.z1.core.base.RetVo.retstate;

/**
 * Stand-in for the platform's com.quavora.z1.core: the gateway's answer to a send.
 */
public class SendSmsResVo {

	private final retstate state;
	private final String msg;

	public SendSmsResVo(retstate state, String msg) {
		this.state = state;
		this.msg = msg;
	}

	public retstate getState() {
		return state;
	}

	public String getMsg() {
		return msg;
	}
}
