/*
 * Turns an organization id into a WeChat Pay client built from that organization's stored merchant
 * settings. The request-based getService takes the org id from the current user, or else from the
 * orgId request parameter, and then delegates to the org-id overload. That overload reads the JSON
 * entry stored under KEY_WXPAY, parses it into properties, checks the enabled flag and passes the
 * properties to buildService. Each call builds a new service object, and nothing is cached between
 * calls.
 */
package com.quavora.wechat.service.impl;

import com.alibaba.fastjson.JSON;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.quavora.wechat.config.WxkdayunPayProperties;
import com.quavora.wechat.service.WxPayServiceManager;
import com.quavora.z1.core.context.Context;
import com.quavora.z1.core.security.entity.UserVo;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WxPayServiceManagerImpl implements WxPayServiceManager {

    /**
     * Extended-config key under which each organization's pay settings are stored as JSON.
     */
    public static final String KEY_WXPAY = "A103E092F64845C5B9F097D46A3B27E7";

    /**
     * Base URL that every built service uses as its pay host.
     */
    @Value("${wechat.pay-host}")
    private String payHost;

    @Override
    public String getConfigContent(String orgid, String key) {
        return Context.getInstance().config.getConfigExt(orgid, key);
    }

    @Override
    public WxPayService getService(String orgId) throws Exception {

        // Blank ids are rejected before any config lookup happens.
        if(StringUtils.isBlank(orgId)) {
            throw new Exception("orgid参数不允许为空");
        }

        String config = this.getConfigContent(orgId, KEY_WXPAY);
        if(StringUtils.isNotBlank(config)) {
            WxkdayunPayProperties properties = JSON.parseObject(config, WxkdayunPayProperties.class);
            // Only the exact string "1" counts as enabled, so "0" or "true" aborts with an
            // exception.
            if(!properties.getEnabled().equals("1")){
                throw new Exception("请确认[平台设置]对应机构是否启用微信支付参数!");
            }

            return buildService(properties);
        } else {
            throw new Exception("无法获取微信服务,请确认[平台设置]内对应机构是否设置微信支付参数");
        }

    }

    /**
     * A pay service for these merchant settings, on the pay host of the setting wechat.pay-host.
     */
    public WxPayService buildService(WxkdayunPayProperties properties) {
        // Each setting is trimmed to null, so blank or whitespace-only values reach the pay config
        // as null rather than as empty strings.
        WxPayConfig payConfig = new WxPayConfig();
        payConfig.setAppId(StringUtils.trimToNull(properties.getAppId()));
        payConfig.setMchId(StringUtils.trimToNull(properties.getMchId()));
        payConfig.setMchKey(StringUtils.trimToNull(properties.getMchKey()));
        payConfig.setSubAppId(StringUtils.trimToNull(properties.getSubAppId()));
        payConfig.setSubMchId(StringUtils.trimToNull(properties.getSubMchId()));
        payConfig.setKeyPath(StringUtils.trimToNull(properties.getKeyPath()));
        // 可以指定是否使用沙箱环境
        payConfig.setUseSandboxEnv(false);
        payConfig.setPayBaseUrl(payHost);

        WxPayServiceImpl wxPayService = new WxPayServiceImpl();
        wxPayService.setConfig(payConfig);

        return wxPayService;
    }

    @Override
    public WxPayService getService(HttpServletRequest request) throws Exception {

        String orgid = getOrgid(request);
        if(StringUtils.isBlank(orgid)) {
            throw new Exception("orgid参数不允许为空");
        }

        return getService(orgid);
    }

    /**
     * The logged-in user's current org takes precedence, and the orgId request parameter is read
     * only when there is no current user; a blank result makes getService throw.
     */
    String getOrgid(HttpServletRequest request) {
        UserVo user = Context.getInstance().securityService.getCurrentUser();
        if(user!= null) {
            return user.getCurrentOrgId();
        } else {
            return request.getParameter("orgId");
        }
    }

}
