package com.quavora.z1.core.context;

import com.quavora.z1.core.config.ConfigService;
import com.quavora.z1.core.security.service.SecurityService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's com.quavora.z1.core: static access to the Spring context, the
 * settings and the security service.
 */
@Component
public class Context implements ApplicationContextAware {

	private static Context instance;
	private static ApplicationContext applicationContext;

	@Autowired
	public ConfigService config;

	@Autowired
	public SecurityService securityService;

	public static Context getInstance() {
		return instance;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
		instance = this;
	}

	/**
	 * The bean of that type, or null when there is none.
	 */
	public <T> T getBean(Class<T> clazz) {
		try {
			return applicationContext.getBean(clazz);
		} catch (BeansException e) {
			return null;
		}
	}
}
