/*
 * Serves the WeChat-facing endpoints under /wechat: SMS codes for binding a phone, JS-SDK
 * signatures, base64 image uploads, OAuth token exchange, registration with immediate login, and
 * WeChat Pay order creation and notification. Most handlers delegate. SMS sending loads a
 * per-organization SmsService class by name from the Context bean container, signing and OAuth go
 * to WeChatServiceImpl, and payment goes to the injected WxPayService. The organization id comes
 * from the request, or falls back to the configured current org or the session attribute "orgid".
 * innerlogin sets that attribute after a successful login.
 */
package com.quavora.wechat.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.binarywang.wxpay.bean.notify.WxPayNotifyResponse;
import com.github.binarywang.wxpay.bean.order.WxPayMpOrderResult;
import com.github.binarywang.wxpay.bean.request.BaseWxPayRequest;
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.wxpay.sdk.WXPay;
import com.github.wxpay.sdk.WXPayUtil;
import com.google.common.collect.ImmutableMap;
import com.quavora.wechat.bean.WechatConfig;
import com.quavora.wechat.sdk.MyWXPayConfig;
import com.quavora.wechat.security.WeChatServiceImpl;
import com.quavora.wechat.service.WxPayServiceManager;
import com.quavora.wechat.service.impl.WxPayServiceManagerImpl;
import com.quavora.wechat.utils.WechatLoginUtil;
import com.quavora.z1.core.base.RetVo;
import com.quavora.z1.core.base.UploadFileVo;
import com.quavora.z1.core.context.Context;
import com.quavora.z1.core.filesystem.FileNameGenerator;
import com.quavora.z1.core.security.entity.CoreUser;
import com.quavora.z1.core.security.entity.UserVo;
import com.quavora.z1.core.security.service.CoreUserService;
import com.quavora.z1.core.security.shiro.token.ZlUserToken;
import com.quavora.z1.core.sms.service.SmsService;
import com.quavora.z1.core.sms.vo.SendSmsResVo;
import com.quavora.z1.core.util.CookieUtil;
import com.quavora.z1.core.util.FileUitls;
import com.quavora.z1.core.util.UtilServiceImpl;
import com.quavora.z1.core.util.VerifyCodeUtil;
import com.quavora.z1.core.util.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wechat")
public class WechatController {
	private static final Logger logger = LoggerFactory.getLogger(WechatController.class);
	@Autowired
	WxPayServiceManager  wxPayServiceManagerImpl;
	@Autowired
	WeChatServiceImpl weChatServiceImpl;
	@Value("${upload-path}")
	String uploadurl;
	@Autowired
	WxPayService wxPayService;
	@Autowired
	private CoreUserService coreUserService;
	
	@RequestMapping(value ="/send/bind/smscode")
	@ResponseBody
	public RetVo sendBindSmsCode(@RequestParam(name = "phone") String phone,@RequestParam(name = "vcodekey") String vcodekey,@RequestParam(name = "vcode")String vcode,@RequestParam(name = "orgid",required =  false) String orgid) throws Exception {
		// findByPhone returns null for both a null and an empty result, so this single check
		// covers "no user has this phone".
		List<CoreUser> list = findByPhone(phone);
		if(null == list) {
			return RetVo.getNewInstance(RetVo.retstate.ERROR, "该手机号未注册，无法绑定用户", null);
		}
		if(StringUtils.isBlank(orgid)) {
			// With no orgid in the request, the configured current organization is used.
			orgid = Context.getInstance().config.getCurrentOrgID();
		}
		String smsServiceClassName = null;
		// An interface class set in the organization's WechatConfig takes precedence over the
		// organization config value read in the else branch.
		WechatConfig config = WechatLoginUtil.getWechatConfigByOrgid(orgid);
		if(null != config && !StringUtils.isBlank(config.getInterfaceImplClass())) {
			smsServiceClassName = config.getInterfaceImplClass();
		}
		else {
			 smsServiceClassName = Context.getInstance().config.getConfig(orgid,"0E35E6BD4A0642A68F19C95EDA49ECA2");
		}
		// "bind" is passed through as the SMS type handed to SmsService.sendSms.
		return commonSendSmsCode(phone,vcodekey,vcode,"bind",smsServiceClassName,orgid);
	}
	private boolean checkVCode(String vcodekey , String vcode) throws Exception {
		// A blank code fails here without calling VerifyCodeUtil.
		if(StringUtils.isBlank(vcode)) {
			return false;
		}
		if( VerifyCodeUtil.checkValidCode(vcodekey, vcode,false)) {
			return true;
		}
		else {
			return false;
		}
	}
	private RetVo commonSendSmsCode(String phone,String vcodekey ,String vcode,String smsType,String smsServiceClassName,String orgid) throws Exception{
		if(StringUtils.isBlank(orgid)) {
			// Falls back to the session attribute that innerlogin stores, so this only helps
			// callers whose session has already logged in.
			orgid = (String) Context.getInstance().securityService.getCurrentSession().getAttribute("orgid");
		}
		if(StringUtils.isBlank(orgid)) {
			logger.info("短信验证码下发失败：session中无法获取到机构预算代码");
			return RetVo.getNewInstance(RetVo.retstate.ERROR, "错误的预算代码", null);
		}
		String k = Context.getInstance().config.getConfig(orgid,"798EFF7D10A2417D825E6FF457C02842");
		// The image code is checked only when this org setting is exactly "1"; any other value,
		// including null, skips it.
		if("1".equals(k)) {
			if(!checkVCode(vcodekey,vcode)) {
				return RetVo.getNewInstance(RetVo.retstate.ERROR, "图形验证码错误", null);
			}
		}
		if(StringUtils.isBlank(smsServiceClassName)) {
			logger.error("短信发送失败：未配置短信服务平台接口类");
			return RetVo.getNewInstance(RetVo.retstate.ERROR, "验证码发送失败：未配置短信服务平台接口类", null);
		}else {
			// An unknown class name makes Class.forName throw, and the exception propagates
			// instead of becoming an error RetVo.
			Class smsServiceClass = Class.forName(smsServiceClassName);
			SmsService smsService  = (SmsService) Context.getInstance().getBean(smsServiceClass);
			if(null == smsService) {
				logger.error("无法获取短信服务平台类：{}",smsServiceClassName);
				return RetVo.getNewInstance(RetVo.retstate.ERROR, "验证码发送失败：无法获取短信服务平台接口类", null);
			}
			else {
				
				SendSmsResVo smsResVo = smsService.sendSms(phone, smsType, null);
				// The SMS service's own state and message are passed through unchanged.
				return RetVo.getNewInstance(smsResVo.getState(),smsResVo.getMsg(),null);
			}
		}
	}
	private List<CoreUser> findByPhone(String phone) throws Exception{
		// Looks users up by the SHOUJH field equal to the phone number.
		List<CoreUser> list = coreUserService.findList(ImmutableMap.of("SHOUJH",phone));
		if(null != list && list.size()>0){
			return list;
		}
		else {
			return null;
		}
	}
	@RequestMapping(value ="/sign",method = RequestMethod.POST)
	@ResponseBody
	public RetVo sign(@RequestBody Map<String, String> params,HttpServletRequest request) throws Exception{
		// Values in the request body win; blank appId or appSecret are filled from the stored
		// config's "appId" and "appSecret" keys. If the org has no stored config, they stay as
		// given.
		String orgid = params.get("orgId");
		String appId = params.get("appId");
		String appSecret = params.get("appSecret");
		if(StringUtils.isBlank(orgid)) {
			// A fixed organization id is used when the body has none.
			orgid = "9C876276D8884BFF94DF343E2A4EED7D";
		}
		String config = wxPayServiceManagerImpl.getConfigContent(orgid, WxPayServiceManagerImpl.KEY_WXPAY);
		JSONObject configObj = null;
		if(StringUtils.isNotBlank(config)){
			configObj = JSON.parseObject(config);
		}
		if(StringUtils.isBlank(appId)&&configObj!=null) {
			appId = configObj.getString("appId");
		}
		if(StringUtils.isBlank(appSecret)&&configObj!=null) {
			appSecret = configObj.getString("appSecret");
		}
		String url = params.get("url");
		return weChatServiceImpl.getSign(appId, appSecret,orgid,url);
	}
	/**
	 * 获取匹配文本内容
	 * @param imgcode
	 * @param rgex
	 * @return
	 */
	private  String getSubUtilSimple(String imgcode, String rgex) {
		// Returns capture group 1 of the first match, or "" when nothing matches; e.g.
		// "data:image/png;base64,AAA" gives "png".
		Pattern pattern = Pattern.compile(rgex);// 匹配的模式
		Matcher m = pattern.matcher(imgcode);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}
	@RequestMapping(value ="/uploadfile",method = RequestMethod.POST)
	@ResponseBody
	public RetVo uploadfile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String fileBase64 = request.getParameter("file");
		// A zipSize of 0 disables compression.
		return innerUploadFile(fileBase64,"filesres",0);
	}
	@RequestMapping(value ="/uploadtoux",method = RequestMethod.POST)
	@ResponseBody
	public RetVo uploadToux(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String fileBase64 = request.getParameter("file");
		// Avatars go to a "toux" subfolder and are recompressed above 200 KB.
		return innerUploadFile(fileBase64,"filesres"+FileUitls.SEPARATOR+"toux",200);
	}
	private RetVo innerUploadFile(String filebase64,String subPath,Integer zipSize) throws Exception{
		String rgex = "data:image/(.*?);base64"; // 匹配的模式
		String type =getSubUtilSimple(filebase64, rgex);
		// An empty type (no data:image prefix) is allowed. Otherwise only letters, digits, '+',
		// '.' and '-' pass, so "svg+xml" is accepted and "png/../x" is rejected.
		if(!type.isEmpty() && !type.matches("[A-Za-z0-9+.-]+")) {
			return RetVo.getNewInstance(RetVo.retstate.ERROR, "不支持的文件类型", null);
		}
		// Strips a leading data URI header so only the base64 payload remains; input without a
		// header is decoded as is.
		filebase64 =	filebase64.replaceFirst("data:(.+?);base64,", "");
		OutputStream os = null;
		Base64.Decoder decoder =Base64.getDecoder();
		// Spaces are turned back into '+', since form decoding turns '+' into a space. Malformed
		// base64 makes the decoder throw IllegalArgumentException.
		byte[] b = decoder.decode(filebase64.replaceAll(" ", "+"));
		// The relative name is under subPath and is what the response reports as the file name.
		String newFName = subPath+FileUitls.SEPARATOR+FileNameGenerator.generateFolderGuid(type);
		String saveFullFileName = uploadurl+FileUitls.SEPARATOR+newFName;
		File file = FileUitls.createFile(saveFullFileName);
		try {
			os = new FileOutputStream(file);
			os.write(b);
		} finally {
			if (os != null) {
				os.close();
			}
		}
		if(zipSize>0) {
			// The limit is in bytes: 200 × 1024 = 204800. A 300000-byte file is rewritten in place
			// at its original size (scale 1) with output quality 0.5.
			if(file.length()>zipSize*1024) {// 文件大于 zipSize KB 时压缩
				Thumbnails.of(file).scale(1f).outputQuality(0.5f).toFile(saveFullFileName);
			}
		}
		// The response carries an empty first field, the relative name and the absolute path.
		return RetVo.getNewInstance(RetVo.retstate.OK,null,new UploadFileVo("",newFName,saveFullFileName));
	}
	
	@RequestMapping(value ="oauthaccesstoken",method = RequestMethod.GET)
	@ResponseBody
	public RetVo oauthLogin(String code) throws Exception{
		if(StringUtils.isBlank(code)) {
			// A blank code raises an exception instead of returning an error RetVo.
			throw new Exception("code 不允许为空");
		}

		return weChatServiceImpl.getOauthAccessToken(code);
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@ResponseBody
	@RequestMapping(value="regeditandLoginByOpenId",method = RequestMethod.POST)
	public RetVo regeditandLoginWithOpenId(@RequestBody Map<String,Object> params,HttpServletRequest request,HttpServletResponse response)
			throws Exception {
		Context cxt = Context.getInstance();
		String conf = cxt.config.getConfig("95B8961A59F8461FAB780FE4FDDD5EB8");
		String vcodeName = "regvcode";
		// The image code is checked only when this global setting equals "regvcode". This call
		// passes true as the third argument, unlike checkVCode.
		if(vcodeName.equals(conf)) {
			String vcode  = (String) params.get("validCode");
			String vcodekey = (String) params.get("vcodekey");
			if(!VerifyCodeUtil.checkValidCode(vcodekey, vcode,true)) {
				return RetVo.getNewInstance(RetVo.retstate.ERROR, "错误的图形验证码", null);
			}
		}
		CoreUser user = new CoreUser();
		// ConvertUtils.register is global to BeanUtils, so this yyyy-MM-dd Date converter applies
		// to every later populate in the application. A value that fails to parse prints a stack
		// trace and becomes a null date.
		ConvertUtils.register(new Converter() {
			public Object convert(Class clazz, Object value) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date parse = null;
				try {
					parse = format.parse(value.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return parse;
			}
		}, Date.class);
		// Copies body entries whose keys match CoreUser property names onto the new user.
		BeanUtils.populate(user, params);
		// The account name and OBJCODE are both set to the phone number copied from the body.
		user.setZHANGHM(user.getSHOUJH());
		user.setOBJCODE(user.getSHOUJH());
		// OPENID gets a fresh UUID; innerlogin puts this value into the login token.
		user.setOPENID(UtilServiceImpl.getUUID());
		user.setISUSED((short)1);
		user.setISPASSED((short)1);
		// The entity returned by addEntity, not the local one, is what gets logged in.
		CoreUser ret = (CoreUser) coreUserService.addEntity(user);
		return innerlogin(ret,request,response,ZlUserToken.ValidateType.ctOpenId);
	}
	private RetVo innerlogin(CoreUser coreUser,HttpServletRequest request,HttpServletResponse response,ZlUserToken.ValidateType vtType) throws SQLException {
		// orgCode and loginUrl are read as request parameters. For the JSON-body registration
		// call, they must therefore come from the query string.
		String orgCode = request.getParameter("orgCode");
		String loginUrl = request.getParameter("loginUrl");
		String orgId = coreUser.getORGID();
		Context cxt = Context.getInstance();
		ZlUserToken userToken = new ZlUserToken(coreUser.getORGID(), coreUser.getZHANGHM(), coreUser.getPSW(), false,
				WebUtils.getRemoteAddr(request), vtType, WebUtils.getClientType(request), loginUrl);
		userToken.setOpenId(coreUser.getOPENID());
		// Login goes through the security service with a token of the given validation type. A
		// null or unauthenticated subject is reported as "user not found".
		Subject subject = cxt.securityService.login(userToken);
		if (subject != null && subject.isAuthenticated()) {
			// 登录成功
			UserVo user = (UserVo) subject.getPrincipal();
			// orgcode and orgid are stored in both the session and cookies; commonSendSmsCode
			// later reads the session "orgid".
			cxt.securityService.getCurrentSession().setAttribute("orgcode", orgCode);
			cxt.securityService.getCurrentSession().setAttribute("orgid", orgId);
			// 把当前机构id与当前机构代码放入cookie中 
			CookieUtil.setCookie("orgcode", orgCode,request,response);
			CookieUtil.setCookie("orgid", orgId,request,response);
			// When this org setting is "1", killSessionByUserid is called for the user after
			// login.
			if("1".equals(cxt.config.getConfig(orgId,"8A460D4358AF486AB91494ECB3CBC5E0"))) {
				cxt.securityService.killSessionByUserid(user.getId());
			}
			return RetVo.getNewInstance(RetVo.retstate.OK, null, user);
		} else {
			return RetVo.getNewInstance(RetVo.retstate.ERROR, "不存在用户", null);
		}
		
	}
	@ResponseBody
	@RequestMapping(value="weixinUrlVerify",method = RequestMethod.POST)
	public RetVo weixinUrlVerify(HttpServletRequest request,HttpServletResponse response)throws Exception{
		String orgid = request.getParameter("orgid");
		String appid = request.getParameter("appid");
		String appsecret = request.getParameter("appsecret");
		String url = request.getParameter("url");
		// Unlike sign, the request values go straight to getSign with no fallback to stored
		// configuration.
		return weChatServiceImpl.getSign(appid,appsecret,orgid,url);
	}

	@RequestMapping("/pay/create")
	@ResponseBody
	public RetVo payCreate(String openid,String orderId,String orderDesc,String account,String returnUrl,String notifyUrl){
		WxPayUnifiedOrderRequest orderRequest = new WxPayUnifiedOrderRequest();
		orderRequest.setOpenid(openid);
		orderRequest.setBody(orderDesc);
		orderRequest.setOutTradeNo(orderId);
		// Converts a yuan amount string to fen, e.g. "12.34" becomes 1234.
		orderRequest.setTotalFee(BaseWxPayRequest.yuanToFen(account));//元转成分
		orderRequest.setSpbillCreateIp("127.0.0.1");
		orderRequest.setNotifyUrl(notifyUrl);
		Map<String, Object> ret = new HashMap<String ,Object>();
		// JSAPI orders are placed for the openid set above.
		orderRequest.setTradeType("JSAPI");
		try {
			// createOrder returns the parameters the page needs for the JSAPI payment call. Only
			// WxPayException is turned into an error RetVo; other exceptions propagate.
			WxPayMpOrderResult wxPayMpOrderResult = wxPayService.createOrder(orderRequest);
			ret.put("wxPayMpOrderResult", wxPayMpOrderResult);
			// returnUrl is echoed back so the client knows where to go after payment.
			ret.put("returnUrl",returnUrl);
		} catch (WxPayException e) {
			e.printStackTrace();
			return RetVo.getNewInstance(RetVo.retstate.ERROR, e.getMessage(),null);
		}

		return RetVo.getNewInstance(RetVo.retstate.OK, null,ret);
	}

	private void doGetSandboxSignKey() throws Exception{
		MyWXPayConfig config = MyWXPayConfig.getInstance();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("mch_id",config.getMchID());
		data.put("nonce_str",WXPayUtil.generateNonceStr());
		// The sign covers only mch_id and nonce_str and uses the configured merchant key.
		String  sign = WXPayUtil.generateSignature(data,config.getKey());
		data.put("sign", sign);
		WXPay wxPay = new WXPay(config);
		// Posts to the sandbox sign-key path without a client certificate, with 10000 ms connect
		// and read timeouts, and prints the raw reply.
		String result = wxPay.requestWithoutCert("/sandboxnew/pay/getsignkey",data,10000,10000);
		System.out.println(result);
	}

	@RequestMapping("/notify/order")
	@ResponseBody
	public String parseOrderNotifyResult(@RequestBody String xmlData) throws WxPayException{
		// If the notification XML fails parsing or checking, WxPayException propagates; otherwise
		// success XML is returned whatever the order content.
		wxPayService.parseOrderNotifyResult(xmlData);
		return WxPayNotifyResponse.success("成功");
	}

	@RequestMapping(value = "getwxAccesstoken", method = RequestMethod.GET)
	@ResponseBody
	public RetVo getwxAccesstoken(String appId, String redirectUrl,String scope)throws Exception{
		// Obtains an OAuth code for the app, redirect URL and scope, then exchanges it for an
		// access token in the same request.
		String code = weChatServiceImpl.getOauthCode(appId,redirectUrl,scope);
		return weChatServiceImpl.getOauthAccessToken(code);

	}
}
