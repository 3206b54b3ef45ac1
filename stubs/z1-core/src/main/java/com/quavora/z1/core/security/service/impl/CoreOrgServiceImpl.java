package com.quavora.z1.core.security.service.impl;

import com.quavora.z1.core.security.service.CoreOrgService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's com.quavora.z1.core: org ids read from z1.org.&lt;orgcode&gt;.
 */
@Service
public class CoreOrgServiceImpl implements CoreOrgService {

	@Autowired
	private Environment environment;

	@Override
	public String getOrgId(String orgcode) {
		return environment.getProperty("z1.org." + orgcode);
	}
}
