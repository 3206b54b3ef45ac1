/*
 * Static helpers for the WeChat scan-to-login OAuth flow: reading per-org login settings, building
 * the callback, access-token, refresh-token and user-info URLs, creating a RestTemplate with
 * timeouts, turning HTTP replies into response beans, mapping between WeChat and platform user
 * records, and keeping tokens in the HTTP session keyed by openid. Every URL builder except
 * buildUserInfoUrl loads the org's WechatConfig through getWechatConfig and refuses to continue
 * unless its enabled flag is "1". The session helpers need a servlet request bound to the current
 * thread through RequestContextHolder.
 */
package com.quavora.wechat.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Charsets;
import com.quavora.wechat.bean.AccessTokenResp;
import com.quavora.wechat.bean.BaseResp;
import com.quavora.wechat.bean.CoreWxUserinfo;
import com.quavora.wechat.bean.WechatConfig;
import com.quavora.wechat.bean.WechatUserInfo;
import com.quavora.z1.core.context.Context;
import com.quavora.z1.core.security.service.CoreOrgService;
import com.quavora.z1.core.security.service.impl.CoreOrgServiceImpl;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class WechatLoginUtil {
	private static final Logger logger = LoggerFactory.getLogger(WechatLoginUtil.class);

	/**
	 * Both timeouts are in milliseconds (5 seconds each) and are applied in restTemplate(Charset).
	 */
	public static final int HTTP_CLIENT_CONNECT_TIMEOUT = 5000;
	public static final int HTTP_CLIENT_READ_TIMEOUT = 5000;
	
	public static final String WECHAT_OPT_RWID = "DFCEF9B60D1C442596133284D80EC826";
	/**
	 * Extended-config key whose value is the org's login settings as JSON, read by
	 * getWechatConfigByOrgid.
	 */
	public static final String WECHAT_OPT_KEY = "DBB336EAB43444BDBE9EF384A9861FA6";
	
	public static final int ACCESS_TOKEN_EXPIRED = 42001;

	public static final int SUCCESS_CODE = 0;
	public static final int ERROR_CODE = -9999;
	
	public static String WECHAT_LOGIN_SCOPE = "snsapi_login";

	/**
	 * 微信接口地址，取自配置wechat.api-host
	 */
	public static String apiHost() {
		// Read from the Spring environment on every call rather than cached, so each URL builder
		// picks up the current property value.
		return Context.getApplicationContext().getEnvironment().getProperty("wechat.api-host");
	}
	
	/**
	 * 获取微信配置信息
	 * @param orgcode 机构编号
	 *
	 * @return 微信配置对象
	 */
	public static WechatConfig getWechatConfig(String orgcode){
		WechatConfig config = null;
		try {
		
			String orgid = null;
			// A blank org code falls back to the current org id; otherwise the code is mapped to
			// an id through CoreOrgService.
			if(StringUtils.isBlank(orgcode)){
				orgid = Context.getInstance().config.getCurrentOrgID();
			}else {
				CoreOrgService orgService = (CoreOrgService) Context.getInstance().getBean(CoreOrgServiceImpl.class);
				orgid = orgService.getOrgId(orgcode);	
			}
			config = getWechatConfigByOrgid(orgid);
		} catch (Exception e) {
			logger.error("获取微信扫码登录配置异常：", e);
		}
		return config;
	}

	/**
	 * 获取微信配置信息
	 * @param orgid 机构id
	 *
	 * @return
	 */
	public static WechatConfig getWechatConfigByOrgid(String orgid){
		WechatConfig config = null;
		// A blank id falls back to the current org, as in getWechatConfig.
		if(StringUtils.isBlank(orgid)) {
			orgid = Context.getInstance().config.getCurrentOrgID();
		}

		String value = Context.getInstance().config.getConfigExt(orgid, WECHAT_OPT_KEY);
		// A missing or blank setting yields null rather than an exception.
		if(StringUtils.isNotBlank(value)){
			config = JSON.parseObject(value, WechatConfig.class);
		}
		return config;
	}
	
	 /** 
     * 构建微信回调UD
     * @param params
     * @return 
     * @throws Exception 
     */  
    public static String buildCallbackUrl(Map<String, String> params) throws Exception{  
    	return buildCallbackUrlEx(params,"/web/ssologin/wechat/callback");
    }
    /**
     * 
     * @param params 回调参数体
     * @param callbackUrl 请求uri
     * @return
     * @throws Exception
     */
    public static String buildCallbackUrlEx(Map<String, String> params,String callbackUrl) throws Exception{  
         
    	 WebApplicationContext webAppContext = (WebApplicationContext) Context.getApplicationContext(); 
         // The servlet context path is prefixed to the callback path, e.g. "/app" plus
         // "/web/ssologin/wechat/callback".
         String contextPath = webAppContext.getServletContext().getContextPath()+callbackUrl; 
         // Without params, or with a blank orgcode, the code "1001" is used both for the config
         // lookup and in the query string.
         String orgcode = null == params || StringUtils.isBlank(params.get("orgcode"))?"1001":params.get("orgcode") ;
         WechatConfig config = getWechatConfig(orgcode);   
         if(null == config || !StringUtils.equals("1", config.getEnabled())){
         	throw new Exception("无法获取微信扫码登录配置");
         } 
         
         // Joins domain and path with exactly one slash: a domain ending in "/" plus "/app/cb"
         // drops the path's leading slash, and a domain without one plus "app/cb" gains one.
         if(config.getCallbackDomain().endsWith("/")&&contextPath.startsWith("/")) {
        	 contextPath = contextPath.substring(1);
         }else if(!config.getCallbackDomain().endsWith("/")&&!contextPath.startsWith("/")){
        	 contextPath = "/"+ contextPath;
         }
         
         if(null!=params){
        	 // The return address is Base64-encoded in URL-safe form without padding, so it
        	 // survives the query string without extra escaping; an absent or blank value still
        	 // adds an empty loginUrl parameter.
        	 String loginUrl =null==params.get("loginUrl")?"":params.get("loginUrl");
        	 if(StringUtils.isNotBlank(loginUrl)) {
	        	 loginUrl = Base64.encodeBase64URLSafeString(loginUrl.getBytes(Charsets.UTF_8));
        	 }
        	 // The query is appended only when params is non-null, and orgcode is inserted as is,
        	 // without URL encoding.
        	 contextPath = contextPath+"?orgcode="+orgcode+"&loginUrl="+loginUrl;
         }
         
         return config.getCallbackDomain()+contextPath;
    }
 
    /** 
     * 构建AccessToken地址
     * @param code
     * @return 
     * @throws Exception 
     */  
    public static String buildAccessTokenUrl(String code,String orgcode) throws Exception{  
    
    	WechatConfig config = getWechatConfig(orgcode);   
        if(null == config || !StringUtils.equals("1", config.getEnabled())){
        	throw new Exception("无法获取微信扫码登录配置");
        }
        
        // Placeholders are filled by plain string replacement without URL encoding, e.g. code
        // "abc" gives "...&code=abc&grant_type=authorization_code".
        String url = apiHost() + "/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";  
        url = url.replace("APPID", config.getAppId()).replace("SECRET", config.getAppSecret()).replace("CODE", code);  
        return url; 
    }  
    
    /**
     * 构建刷新Token地址URL
     * @param refreshToken
     * @return
     * @throws Exception
     */
    public static String buildRefreshAccessTokenUrl(String refreshToken,String orgcode) throws Exception{  
    	
    	WechatConfig config = getWechatConfig(orgcode);   
        if(null == config || !StringUtils.equals("1", config.getEnabled())){
        	throw new Exception("无法获取微信扫码登录配置");
        }
               
        // The refresh URL carries only the app id and the refresh token, not the app secret.
        String url = apiHost() + "/sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN";  
        url = url.replace("APPID", config.getAppId()).replace("REFRESH_TOKEN", refreshToken);  
        return url; 
    }  
    
    /** 
     * 构建用户信息查询地址 
     * @param accessToken
     * @param openid
     * @return 
     */  
    public static String buildUserInfoUrl(String accessToken, String openid){  
        // No org config is checked here, and the language is fixed to zh_CN.
        String url = apiHost() + "/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID&lang=zh_CN";  
        url = url.replace("ACCESS_TOKEN", accessToken).replace("OPENID", openid);  
        return url;  
    }  
  
   /**
    * 以utf-8作为默认字符集
    * @return RestTemplate
    */
    public static RestTemplate restTemplate(){  
        return restTemplate(Charsets.UTF_8);  
    }  
    
    /**
     * 
     * @param charset 字符集
     * @return
     */
    public static RestTemplate restTemplate(Charset charset){  
        // Every call creates a new template with its own request factory, so the timeouts apply
        // per template and nothing is shared between callers.
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout(HTTP_CLIENT_CONNECT_TIMEOUT);
        simpleClientHttpRequestFactory.setReadTimeout(HTTP_CLIENT_READ_TIMEOUT);
        RestTemplate restTemplate = new RestTemplate(simpleClientHttpRequestFactory);  
        List<HttpMessageConverter<?>> list = restTemplate.getMessageConverters();  
        if(list != null) {  
            // Only the first string converter found is changed, so text replies whose content type
            // has no charset are decoded with the given charset instead of the converter's
            // default.
            for(HttpMessageConverter<?> converter : list) {  
                if(converter instanceof StringHttpMessageConverter) {  
                    StringHttpMessageConverter strConverter = (StringHttpMessageConverter) converter;  
                    strConverter.setDefaultCharset(charset);  
                    break;  
                }  
            }  
        }  
        return restTemplate;  
    } 
    
    /** 
     * 包装一下ResponseEntity
     * @param responseEntity （responseEntity)响应实体
     * @param clazz responseEntity的类型
     * @return T extends BaseResp
     */  
    public static <T extends BaseResp> T convertResponseEntity(ResponseEntity<String> responseEntity, Class<T> clazz){  
        // Any status other than 200 OK is logged with its body and thrown as a RuntimeException; a
        // 200 body is parsed with fastjson into the requested type.
        HttpStatus status = responseEntity.getStatusCode();  
        if(HttpStatus.OK != status){  
            logger.error("微信接口请求异常：statusCode = {}, msg = {}, body = {}", status, status.getReasonPhrase(), responseEntity.getBody());  
            throw new RuntimeException("微信接口请求异常：" + status.getReasonPhrase());  
        }  
        String body = responseEntity.getBody();  
        logger.debug("body = {}", body);  
        return JSON.parseObject(body, clazz);  
    }  
    
    
    /**
	 * 接口用户信息转平台用户信息
	 * 
	 * @param userinfo
	 * @return
	 */
	public static CoreWxUserinfo convertWechatUserinfoToSysUserinfo(WechatUserInfo userinfo) {
		CoreWxUserinfo wxUserinfo = new CoreWxUserinfo();

        wxUserinfo.setCITY(userinfo.getCity());
        wxUserinfo.setCOUNTRY(userinfo.getCountry());
        wxUserinfo.setHEADIMGURL(userinfo.getHeadimgurl()); 
        wxUserinfo.setLANGUAGE(userinfo.getLanguage());
        wxUserinfo.setNICKNAME(userinfo.getNickname());
        wxUserinfo.setOPEN_ID(userinfo.getOpenid());
        wxUserinfo.setPROVINCE(userinfo.getProvince()); 
        wxUserinfo.setREFRESH_TOKEN(userinfo.getRefreshToken());  
        
        // Sex defaults to 1, and a digit string maps "1" to 1 and any other number to 0, e.g. "2"
        // gives 0; a null or non-numeric value keeps the default 1.
        Integer sex = 1;
        if(NumberUtils.isDigits(userinfo.getSex())) {
        	sex = Integer.valueOf(userinfo.getSex()) == 1?1:0;
        }
        wxUserinfo.setSEX(sex); 
        wxUserinfo.setUNION_ID(userinfo.getUnionid());
        
        return wxUserinfo;
	}
	
	/**
	 * 平台用户信息转接口用户信息
	 * 
	 * @param userinfo
	 * @return
	 */
	public static WechatUserInfo convertSysUserinfoToWechatUserinfo(CoreWxUserinfo  userinfo) {
		WechatUserInfo  wechatUserInfo = new WechatUserInfo();

		wechatUserInfo.setCity(userinfo.getCITY());
		wechatUserInfo.setCountry(userinfo.getCOUNTRY());
		wechatUserInfo.setHeadimgurl(userinfo.getHEADIMGURL());
		wechatUserInfo.setLanguage(userinfo.getLANGUAGE());
		wechatUserInfo.setNickname(userinfo.getNICKNAME());
		wechatUserInfo.setOpenid(userinfo.getOPEN_ID());
		wechatUserInfo.setProvince(userinfo.getPROVINCE());
		wechatUserInfo.setRefreshToken(userinfo.getREFRESH_TOKEN());
		wechatUserInfo.setSex(String.valueOf(userinfo.getSEX()));
		
		wechatUserInfo.setUnionid(userinfo.getUNION_ID());
		return wechatUserInfo;
	}
	
	/**
	 * 设置微信登录accesstoken值
	 * 
	 * @param accessToken
	 */
	public static void setAccessTokenToSession(AccessTokenResp accessToken) {
		// A null token or blank openid is logged and ignored, and nothing is written to the
		// session.
		if (null == accessToken) {
			logger.error("参数不能为空：accessToken is null");
			return;
		}
		if (StringUtils.isBlank(accessToken.getOpenid())) {
			logger.error("openid不能为空");
			return;
		}

		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
				.getRequest();
		// The session attribute is named by the openid itself, and the session is created if
		// absent; an existing map is reused so that entries other than the four written here
		// survive.
		Object object = request.getSession(true).getAttribute(accessToken.getOpenid());
		Map<String, Object> map = new HashMap<>(8);
		if (null != object && (object instanceof Map)) {
			map = (Map<String, Object>) object;
		}

		map.put("openid", accessToken.getOpenid());
		map.put("accessToken", accessToken.getAccessToken());
		map.put("refreshToken", accessToken.getRefreshToken());
		map.put("unionid", accessToken.getUnionid());
		// Setting the attribute again stores a newly created map and re-registers an existing one
		// after it was modified.
		request.getSession().setAttribute(accessToken.getOpenid(), map);
	}
	
	/**
	 * 从session获取accesstoken对象
	 * 
	 * @param openid
	 * @return
	 */
	public static AccessTokenResp getAccessTokenFromSession(String openid) {

		if (StringUtils.isBlank(openid)) {
			logger.error("openid不能为空");
			return null;
		}

		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
				.getRequest();
		// The openid comes from the argument, not from the stored map; a missing or non-Map
		// attribute is logged and yields null.
		Object object = request.getSession().getAttribute(openid);

		if (null != object && (object instanceof Map)) {
			Map<String, Object> map = (Map<String, Object>) object;
			AccessTokenResp accessToken = new AccessTokenResp();

			accessToken.setAccessToken((String) map.get("accessToken"));
			accessToken.setOpenid(openid);
			accessToken.setRefreshToken((String) map.get("refreshToken"));
			accessToken.setUnionid((String) map.get("unionid"));

			return accessToken;
		} else {
			logger.error("无效session值：{}", object);
			return null;
		}
	}
}
