/*
 * Lists server API paths as constants, each holding a relative path that toString returns, so
 * string concatenation with a constant yields the path, not the constant name. Paths containing
 * {contentId} or {oid} carry placeholders that callers must replace before requesting.
 */
package com.jalvera.portal.common;

public enum CMSAPI {
	REQUEST_Content("/api/vadentcontent/v2/external/contents"),
	REQUEST_CONTENTLIST_WTC("/api/vad-wtc-mw/v1/TOCS/contents"),
	REQUEST_WTCDETAIL("/api/vad-wtc-mw/v1/TOCS/contents/{contentId}"),
	REQUEST_APKLINK("/api/vadentcontent/v2/external/contents/{contentId}/downLinkMethod"),
	REQUEST_Module_Redeem("/api/vadentrymw/v2/VCCPListByRedeem"),
	REQUEST_Module_User("/api/vadentrymw/v2/VCCPListByUser"),
	REQUEST_CONFIG("/api/adconfig/v2/promote/config/{oid}"),
	POST_AUTHTOKEN("/api/vadauth/v1/token"),
	POST_LOGIN("/api/login"),
	REQUEST_LOGOUT("/api/logout"),
	GET_REDEEM_STATUS("/api/vadredeem/v1/external/redeem/deviceStatus"),
	POST_BIND_REDEEM("/api/vadredeem/v1/external/redeem/bindDevice"),
	POST_REFRESHTOKEN("/api/jwt/refresh"),
	GET_IS_NEED_REDEEM("/api/vad108/v1/verifyUser"),
	GET_HAS_ORG_LIST("/api/vad-wtc-mw/v1/account/list-org"),
	Get_Redeem_Info("/api/vadredeem/v1/external/redeem");

	private final String value;

	CMSAPI(String Strvalue){
		this.value = Strvalue;
	}


	public String toString(){
		return value;
	}
}
