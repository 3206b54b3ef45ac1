package com.quavora.z1.core.base;

/**
 * Stand-in for the platform's com.quavora.z1.core: the answer of every service call, a state
 * with its message and data.
 */
public class RetVo {

	public enum retstate {
		OK, ERROR
	}

	private final retstate state;
	private final String msg;
	private final Object data;

	private RetVo(retstate state, String msg, Object data) {
		this.state = state;
		this.msg = msg;
		this.data = data;
	}

	public static RetVo getNewInstance(retstate state, String msg, Object data) {
		return new RetVo(state, msg, data);
	}

	public retstate getState() {
		return state;
	}

	public String getMsg() {
		return msg;
	}

	public Object getData() {
		return data;
	}
}
