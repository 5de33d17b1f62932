/*
 * Reads deployment settings once from the classpath resource common.properties, in a static
 * initializer that runs when the class is first used, and exposes them as public static strings.
 * URLConstant builds its endpoints from these values, so they are loaded before any URL is
 * composed. Each field is overwritten by its property lookup, so a key missing from the file
 * leaves null rather than the initial value.
 */
package org.cocos2dx.cpp.common.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesConstants {
    
    /** 常量文件名 */
    private static String CONSTANT_FILE_PATH = "common.properties";

    /** 公共 API URL */
    public static String BASE_API_URL = "";
    /** 更新API URL */
    public static String BASE_API_URL_UPDATE = "";
    /** 广告API URL */
    public static String AD_BASE_API_URL = "";
    /** 本商家的CODE */
    public static String BUSI_CODE = "ywz";
    /** 本商家的市场KEY */
    public static String MARKET_KEY = "";
    /** 本商家的积分墙KEY */
    public static String SCORE_KEY = "";
    /** 本商家微信的APP ID */
    public static String WEIXIN_APP_ID = "";
    /** 本商家有米的ID */
    public static String YOUMI_ID = "";
    /** 本商家有米的Secret */
    public static String YOUMI_SECRET = "";
    /** 最小的数据更新时间 */
    public static String MIN_UPDATE_DATE = "";

    static {
        Properties prop = new Properties();
        InputStream in = PropertiesConstants.class.getClassLoader().getResourceAsStream(CONSTANT_FILE_PATH);
        try {
            // If loading throws, none of the assignments below run and every field keeps its
            // initial value, e.g. BUSI_CODE stays "ywz".
            prop.load(in);

            BASE_API_URL = prop.getProperty("base_api_url");
            BASE_API_URL_UPDATE = prop.getProperty("base_api_url_update");
            AD_BASE_API_URL = prop.getProperty("ad_base_api_url");
            BUSI_CODE = prop.getProperty("busi_code");
            MARKET_KEY = prop.getProperty("market_key");
            SCORE_KEY = prop.getProperty("scorewall_key");
            WEIXIN_APP_ID = prop.getProperty("weixin_app_id");
            YOUMI_ID = prop.getProperty("youmi_id");
            YOUMI_SECRET = prop.getProperty("youmi_secret");
            MIN_UPDATE_DATE = prop.getProperty("min_update_date");
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed whether or not loading succeeded, and a failure to close is
                // ignored.
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
