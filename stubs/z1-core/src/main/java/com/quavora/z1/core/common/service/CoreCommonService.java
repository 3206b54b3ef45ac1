package com.quavora.z1.core.common.service;

import com.quavora.z1.core.context.Context;
import com.quavora.z1.core.sms.service.SmsService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's com.quavora.z1.core: common look-ups.
 */
@Service
public class CoreCommonService {

	/**
	 * The SmsService bean of that class, or null when the name is blank or no such bean runs.
	 */
	public SmsService getSmsServiceImplByClassName(String className) throws Exception {
		return StringUtils.isBlank(className) ? null : (SmsService) Context.getInstance().getBean(Class.forName(className));
	}
}
