package com.quavora.z1.core.security.entity;

/**
 * Stand-in for the platform's com.quavora.z1.core: a system user.
 */
public class CoreUser {

	private String RWID;
	private String ORGID;
	private String ZHANGHM;
	private String PSW;
	private String SHOUJH;
	private String OBJCODE;
	private String OPENID;
	private Short ISUSED;
	private Short ISPASSED;

	public String getRWID() {
		return RWID;
	}

	public void setRWID(String rWID) {
		RWID = rWID;
	}

	public String getORGID() {
		return ORGID;
	}

	public void setORGID(String oRGID) {
		ORGID = oRGID;
	}

	public String getZHANGHM() {
		return ZHANGHM;
	}

	public void setZHANGHM(String zHANGHM) {
		ZHANGHM = zHANGHM;
	}

	public String getPSW() {
		return PSW;
	}

	public void setPSW(String pSW) {
		PSW = pSW;
	}

	public String getSHOUJH() {
		return SHOUJH;
	}

	public void setSHOUJH(String sHOUJH) {
		SHOUJH = sHOUJH;
	}

	public String getOBJCODE() {
		return OBJCODE;
	}

	public void setOBJCODE(String oBJCODE) {
		OBJCODE = oBJCODE;
	}

	public String getOPENID() {
		return OPENID;
	}

	public void setOPENID(String oPENID) {
		OPENID = oPENID;
	}

	public Short getISUSED() {
		return ISUSED;
	}

	public void setISUSED(Short iSUSED) {
		ISUSED = iSUSED;
	}

	public Short getISPASSED() {
		return ISPASSED;
	}

	public void setISPASSED(Short iSPASSED) {
		ISPASSED = iSPASSED;
	}
}
