package com.quavora.z1.core.config;

import com.quavora.z1.core.context.Context;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's com.quavora.z1.core: per-org settings, read from
 * z1.config.&lt;orgid&gt;.&lt;key&gt;. The current org is the session's orgid, else z1.orgid.
 */
@Service
public class ConfigService {

	@Autowired
	private Environment environment;

	public String getConfig(String orgid, String key) {
		return environment.getProperty("z1.config." + orgid + "." + key);
	}

	public String getConfig(String key) {
		return getConfig(getCurrentOrgID(), key);
	}

	public String getConfigExt(String orgid, String key) {
		return getConfig(orgid, key);
	}

	public String getCurrentOrgID() {
		String orgid = (String) Context.getInstance().securityService.getCurrentSession().getAttribute("orgid");
		return StringUtils.isBlank(orgid) ? environment.getProperty("z1.orgid") : orgid;
	}
}
