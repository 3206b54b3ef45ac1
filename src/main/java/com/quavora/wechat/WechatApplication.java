/*
 * Boots the Spring application, scanning components under the whole com.quavora package tree and
 * registering MyBatis mapper interfaces found in the wechat mapper package.
 */
package com.quavora.wechat;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.quavora")
@MapperScan("com.quavora.wechat.mapper")
public class WechatApplication {

	public static void main(String[] args) {
		SpringApplication.run(WechatApplication.class, args);
	}
}
