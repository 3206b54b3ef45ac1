package com.quavora.wechat.service;

import com.quavora.wechat.bean.CoreWxUserinfo;
import com.quavora.wechat.bean.WechatUserInfo;
import com.quavora.z1.core.base.BaseService;

/**
 * 微信用户信息绑定业务接口
 *
 */
public interface CoreWxUserinfoService extends BaseService<CoreWxUserinfo> {

	/**
	 * 根据微信用户唯一标识查找用户信息
	 * @param openid
	 * @return
	 * @throws Exception
	 */
	CoreWxUserinfo findEntityByOpenid(String openid) throws Exception;

	/**
	 * Looks up the WeChat record linked to a system user ID. The implementation returns null for a
	 * blank ID or when nothing matches, and returns the first row when several match.
	 */
	CoreWxUserinfo findEntityByUserid(String userId) throws Exception;

	/**
	 * Same lookup keyed by unionid, with the same null and first-row rules.
	 */
	CoreWxUserinfo findEntityByUnionid(String unionid) throws Exception;

	/**
	 * 根据微信用户唯一标识查找已绑定用户信息
	 * @param openid
	 * @return
	 * @throws Exception
	 */
	CoreWxUserinfo findBindedUserinfoByOpenid(String openid) throws Exception;

	/**
	 * 将系统用户账号与微信用户信息绑定
	 * @param userId 系统用户ID
	 * @param openid 微信用户唯一标识OPENID
	 * @return
	 * @throws Exception
	 */
	CoreWxUserinfo bindWxUserInfo(String rwid, String userId, String openid) throws Exception;

	/**
	 * 调微信接口获取用户信息并写入本地数据库保存
	 * @param accessToken 由获取JSAPI OAuth2.0返回的Access Token
	 * @param openid 微信用户唯一标识
	 * @return
	 * @throws Exception
	 */
	CoreWxUserinfo syncWechatUserinfo(String accessToken, String openid, String orgcode) throws Exception;

	/**
	 * 将微信用户信息保存到本地
	 * @param userinfo
	 * @return
	 * @throws Exception
	 */
	CoreWxUserinfo syncWechatUserinfo(WechatUserInfo userinfo) throws Exception;
}
