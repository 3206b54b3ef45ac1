package com.quavora.z1.core.sms.service.impl;

import com.quavora.z1.core.base.RetVo;
import com.quavora.z1.core.base.RetVo.retstate;
import com.quavora.z1.core.sms.service.SmsService;
import com.quavora.z1.core.sms.vo.SendSmsResVo;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the SMS gateway: logs each message instead of sending it, and remembers the code
 * per phone and type until it is checked right once.
 */
@Service
public class LogSmsServiceImpl implements SmsService {

	private static final Logger logger = LoggerFactory.getLogger(LogSmsServiceImpl.class);

	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	@Override
	public SendSmsResVo sendSms(String phone, String type, String content) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone + ":" + type, code);
		logger.info("短信：phone = {}, type = {}, code = {}", phone, type, code);
		return new SendSmsResVo(retstate.OK, "验证码已发送");
	}

	@Override
	public RetVo checkSmsCode(String phone, String code, String type) {
		if (null != code && codes.remove(phone + ":" + type, code)) {
			return RetVo.getNewInstance(retstate.OK, null, null);
		}
		return RetVo.getNewInstance(retstate.ERROR, "短信验证码错误", null);
	}
}
