/*
 * Builds the server endpoint URLs as static strings by joining the base addresses from
 * PropertiesConstants with fixed API paths. Loading this class first runs the PropertiesConstants
 * static initializer, so every URL reflects common.properties at that moment. A key missing from
 * that file is concatenated as the text "null".
 */
package org.cocos2dx.cpp.api.constant;

import org.cocos2dx.cpp.common.constant.PropertiesConstants;

public class URLConstant {
    public final static String BASE_API_URL = PropertiesConstants.BASE_API_URL;
    public final static String BASE_API_URL_UPDATE = PropertiesConstants.BASE_API_URL_UPDATE;
    public final static String AD_BASE_API_URL = PropertiesConstants.AD_BASE_API_URL;
    /**
     * Fixed JSON-like message strings, one for a bad URL and one for a network failure.
     */
    public final static String URL_ERROR = "{msg:'url error'}";
    public final static String NETWORK_FAIL = "{msg:'network fail'}";
    // 游戏基准URL
    public final static String GAMEBASEURL = "http://app.gamevendor.example";
    // 取得游戏List的URL
    public static final String GAMELIST_URL = "http://app.gamevendor.example/api/getGameList.do";
    
    /**
     * The business code is added as a query parameter, e.g. a base B with code ywz gives
     * B/api/checkForUpdate.do?busi_code=ywz.
     */
    public static final String CHECK_UPDATE = BASE_API_URL + "/api/checkForUpdate.do?busi_code=" + PropertiesConstants.BUSI_CODE;
    /**
     * Same path as ADWALL below, but with busi_code already in the query string.
     */
    public static final String GET_ADWALL_ONOFF = BASE_API_URL + "/api/getAdwallOnoff.do?busi_code=" + PropertiesConstants.BUSI_CODE;
    public static final String GET_SAMPLE_LIST_URL = BASE_API_URL + "/api/getSampleList.do";
    public static final String DO_SAMPLE_URL = BASE_API_URL + "/api/doSample.do";
    public static final String ADD_EXPRESSION = BASE_API_URL_UPDATE + "/api/addDiyExpression.do";
    public static final String ADD_KEYWORD = BASE_API_URL_UPDATE + "/api/syncKeyword.do";
    
    // 广告
    public static final String AD_URL = AD_BASE_API_URL + "/api/getAdvertList.do";
    // 同步表情URL
    public static final String SYNCEXPRESSION = BASE_API_URL_UPDATE + "/api/syncSysExpression.do";
    // 反馈URL
    public static final String FEEDBACK = BASE_API_URL_UPDATE + "/api/addFeedback.do";
    // 积分墙开关URL
    public static final String ADWALL = BASE_API_URL + "/api/getAdwallOnoff.do";
    // 表情更新状态URL
    public static final String HASEXPRESSIONUPDATE = BASE_API_URL_UPDATE + "/api/hasNewExpression.do";
}
