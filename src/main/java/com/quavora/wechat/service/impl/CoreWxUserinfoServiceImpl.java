/*
 * Keeps local WeChat user rows keyed by openid, finds them by openid, system user id or unionid,
 * binds a row to a system user, and saves profile data fetched from WeChat. Every write path first
 * deletes other rows carrying the same openid, so a write replaces earlier copies instead of
 * adding duplicates. The two-argument sync fetches the profile through WechatLoginService and
 * hands it to the one-argument sync, which merges it into an existing row or inserts a new one.
 * Methods run in a class-level transaction that rolls back on any Exception, except the bind,
 * which opts out.
 */
package com.quavora.wechat.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quavora.wechat.bean.CoreWxUserinfo;
import com.quavora.wechat.bean.WechatUserInfo;
import com.quavora.wechat.mapper.CoreWxUserinfoMapper;
import com.quavora.wechat.service.CoreWxUserinfoService;
import com.quavora.wechat.service.WechatLoginService;
import com.quavora.wechat.utils.WechatLoginUtil;
import com.quavora.z1.core.base.BaseServiceImpl;
import com.quavora.z1.core.context.Context;
import com.quavora.z1.core.security.entity.CoreUser;
import com.quavora.z1.core.security.service.CoreUserService;
import com.quavora.z1.core.util.UtilServiceImpl;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 微信用户信息绑定业务实现
 *
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class CoreWxUserinfoServiceImpl extends BaseServiceImpl<CoreWxUserinfo> implements CoreWxUserinfoService {

	private static final Logger logger = LoggerFactory.getLogger(CoreWxUserinfoServiceImpl.class);

	@Autowired
	private CoreWxUserinfoMapper coreWxUserinfoMapper;
	@Autowired
	private CoreUserService coreUserService;
	@Autowired
	private WechatLoginService wechatLoginService;

	/**
	 * Deletes every existing row with the entity's openid before inserting, so re-adding an openid
	 * replaces its rows; returns the mapper's insert count.
	 */
	@Override
	public int add(CoreWxUserinfo entity) throws Exception {
		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByOpenid(entity.getOPEN_ID());
		if (null != list && list.size() > 0) {
			for (CoreWxUserinfo u: list) {
				removeById(u.getRWID());
				logger.info("移除已存在的微信用户信息：{}", JSONObject.toJSONString(u));
			}
		}

		return coreWxUserinfoMapper.insert(entity);
	}

	/**
	 * Same replace-by-openid step as add, but inserts with insertSelective and returns the entity
	 * that was passed in rather than a count.
	 */
	@Override
	public CoreWxUserinfo addEntity(CoreWxUserinfo entity) throws Exception {
		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByOpenid(entity.getOPEN_ID());
		if (null != list && list.size() > 0) {
			for (CoreWxUserinfo u: list) {
				removeById(u.getRWID());
				logger.info("移除已存在的微信用户信息：{}", JSONObject.toJSONString(u));
			}
		}
		coreWxUserinfoMapper.insertSelective(entity);
		return entity;
	}

	/**
	 * A blank openid returns null without querying; otherwise only the first matching row is
	 * returned, in whatever order the mapper query yields.
	 */
	@Override
	public CoreWxUserinfo findEntityByOpenid(String openid) throws Exception {
		if (StringUtils.isBlank(openid)) {
			logger.warn("openid不能为空");
			return null;
		}
		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByOpenid(openid);
		if (null != list && list.size() > 0) {
			return  list.get(0);
		}
		return null;
	}

	@Override
	public CoreWxUserinfo findEntityByUserid(String userId) throws Exception {
		if (StringUtils.isBlank(userId)) {
			logger.warn("系统用户userId不能为空");
			return null;
		}
		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByUserid(userId);
		if (null != list && list.size() > 0) {
			return  list.get(0);
		}
		return null;
	}

	@Override
	public CoreWxUserinfo findEntityByUnionid(String unionid) throws Exception {
		if (StringUtils.isBlank(unionid)) {
			logger.warn("微信unionid不能为空");
			return null;
		}
		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByUnionid(unionid);
		if (null != list && list.size() > 0) {
			return  list.get(0);
		}
		return null;
	}

	/**
	 * Unlike findEntityByOpenid there is no blank check; returns the first row whose USER_ID is
	 * non-blank and still resolves to a system user, skipping rows that point at missing users, or
	 * null if none qualifies.
	 */
	@Override
	public CoreWxUserinfo findBindedUserinfoByOpenid(String openid) throws Exception {
		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByOpenid(openid);
		if (null != list && list.size() > 0) {
			for (CoreWxUserinfo userinfo : list) {
				if (null != userinfo && !StringUtils.isBlank(userinfo.getUSER_ID())) {
					CoreUser user = coreUserService.findUserbyId(userinfo.getUSER_ID());
					if (null != user) {
						return userinfo;
					}
				}
			}
		}
		return null;
	}

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public CoreWxUserinfo bindWxUserInfo(String rwid, String userId, String openid) throws Exception {
		CoreWxUserinfo userinfo;
		// Class-level lock: bind calls in this JVM run one at a time, so two binds cannot
		// interleave their delete and update steps. Each step commits inside the lock, outside a
		// transaction, so the next bind reads the rows as the last one left them.
		synchronized (CoreWxUserinfoServiceImpl.class) {
			logger.info("绑定用户：rwid = {}, userId = {}, openid = {}", rwid, userId, openid);
			// The lookup runs before the blank check, but a blank rwid or a missing row both end
			// in the same exception.
			userinfo = coreWxUserinfoMapper.selectByPrimaryKey(rwid);
			if (StringUtils.isBlank(rwid) || null == userinfo) {
				throw new Exception("绑定失败：无法获取相应的绑定信息");
			}

			CoreUser user = (CoreUser) coreUserService.getEntity(userId);
			if (StringUtils.isBlank(userId) || null == user) {
				throw new Exception("绑定失败：无法获取需要绑定的系统用户信息");
			}

			// Deletes other rows holding the target openid but spares the rwid row, so after the
			// update the openid sits on that row alone. A blank openid skips this step yet is
			// still written below, clearing the row's OPEN_ID.
			if (StringUtils.isNotBlank(openid)) {
				List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByOpenid(openid);
				if (null != list && list.size() > 0) {
					for (CoreWxUserinfo u: list) {
						if (null != u && !StringUtils.equals(rwid, u.getRWID())) {
							removeById(u.getRWID());
							logger.info("移除已存在的微信用户信息：{}", JSONObject.toJSONString(u));
						}
					}
				}
			}
			userinfo.setOPEN_ID(openid);
			userinfo.setUSER_ID(userId);
			userinfo.setSYS_MODIFYTIME(new Date());
			userinfo.setSYS_MODIFYBY("ADMIN");
			int count = coreWxUserinfoMapper.updateByPrimaryKeySelective(userinfo);
			logger.info("绑定微信用户信息：{}, count = {}", JSONObject.toJSONString(userinfo), count);
		}
		// Returns the in-memory object as modified above, not a fresh read from the table.
		return userinfo;
	}

	/**
	 * Passes a null refresh token, so on an expired access token wechatUserInfo falls back to the
	 * token stored in the session for this openid. Any errcode other than SUCCESS_CODE becomes an
	 * exception here.
	 */
	@Override
	public CoreWxUserinfo syncWechatUserinfo(String accessToken, String openid, String orgcode) throws Exception {
		if (StringUtils.isBlank(accessToken)) {
			throw new Exception("同步微信用户信息失败：accessToken is null");
		}
		if (StringUtils.isBlank(openid)) {
			throw new Exception("同步微信用户信息失败：openid is null");
		}

		WechatUserInfo userinfo = wechatLoginService.wechatUserInfo(accessToken, openid, null, orgcode);
		if (null == userinfo || WechatLoginUtil.SUCCESS_CODE != userinfo.getErrcode()) {
			logger.error("调微信接口获取用户信息失败：userinfo = {}", JSON.toJSONString(userinfo));
			throw new Exception("同步微信用户信息失败：无法获取微信用户信息");
		}
		return syncWechatUserinfo(userinfo);
	}

	@Override
	public CoreWxUserinfo syncWechatUserinfo(WechatUserInfo userinfo) throws Exception {
		CoreWxUserinfo wxUserinfo = WechatLoginUtil.convertWechatUserinfoToSysUserinfo(userinfo);
		// Calls go through the bean from the application context instead of this, so the
		// transactional handling of removeById, modify and addEntity applies to them.
		CoreWxUserinfoService wxUserinfoService = Context.getInstance().getBean(CoreWxUserinfoServiceImpl.class);

		List<CoreWxUserinfo> list = coreWxUserinfoMapper.selectByOpenid(userinfo.getOpenid());
		if (null != list && list.size() > 0) {
			// Reuses the first existing row's RWID so the update keeps that row; e.g. rows A, B, C
			// for one openid leave A updated and B, C deleted.
			wxUserinfo.setRWID(list.get(0).getRWID());

			for (CoreWxUserinfo u: list) {
				if (null != u && !StringUtils.equals(wxUserinfo.getRWID(), u.getRWID())) {
					wxUserinfoService.removeById(u.getRWID());
					logger.info("移除已存在的微信用户信息：{}", JSONObject.toJSONString(u));
				}
			}

			int count = wxUserinfoService.modify(wxUserinfo);
			logger.info("将微信用户信息同步到本地：count = {}, userinfo = {}", count, JSON.toJSONString(wxUserinfo));
			// Returns the row re-read after the update, not the converted object.
			return coreWxUserinfoMapper.selectByPrimaryKey(wxUserinfo.getRWID());
		} else {
			// No row exists yet, so a new UUID is assigned; addEntity repeats the openid delete,
			// which finds nothing at this point.
			wxUserinfo.setRWID(UtilServiceImpl.getUUID());
			wxUserinfoService.addEntity(wxUserinfo);
		}
		return wxUserinfo;
	}
}
