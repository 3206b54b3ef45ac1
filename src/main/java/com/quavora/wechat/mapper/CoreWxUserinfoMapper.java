/*
 * MyBatis mapper for the stored WeChat users. Lookups by open id, user id or union id return
 * lists, so callers must handle finding none or several matches.
 */
package com.quavora.wechat.mapper;

import com.quavora.wechat.bean.CoreWxUserinfo;
import com.quavora.z1.core.base.BaseMapper;

import java.util.List;

/**
 * 微信用户信息表CORE_WX_USERINFO，语句见CoreWxUserinfoMapper.xml
 *
 */
public interface CoreWxUserinfoMapper extends BaseMapper<CoreWxUserinfo> {

	int insert(CoreWxUserinfo entity);

	int insertSelective(CoreWxUserinfo entity);

	List<CoreWxUserinfo> selectByOpenid(String openid);

	List<CoreWxUserinfo> selectByUserid(String userId);

	List<CoreWxUserinfo> selectByUnionid(String unionid);
}
