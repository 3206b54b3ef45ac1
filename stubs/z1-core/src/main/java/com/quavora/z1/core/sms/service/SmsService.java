package com.quavora.z1.core.sms.service;

import com.quavora.z1.core.base.RetVo;
import com.quavora.z1.core.sms.vo.SendSmsResVo;

/**
 * Stand-in for the platform's com.quavora.z1.core: an SMS gateway that sends a code of a type
 * (such as "bind") to a phone and checks it.
 */
public interface SmsService {

	SendSmsResVo sendSms(String phone, String type, String content) throws Exception;

	default SendSmsResVo sendSms(String phone, String type) throws Exception {
		return sendSms(phone, type, null);
	}

	RetVo checkSmsCode(String phone, String code, String type) throws Exception;
}
