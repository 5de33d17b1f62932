/*
 * Static pass-throughs to HttpProcessUtil for text, multipart-file and image requests, plus two
 * instance checks on a response: whether the raw string is usable, and whether its parsed JSON
 * reports success.
 */
package org.cocos2dx.cpp.api.connect;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.cocos2dx.cpp.api.constant.URLConstant;
import org.cocos2dx.cpp.common.util.HttpProcessUtil;
import org.cocos2dx.cpp.common.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api接口处理类
 */
public class BaseApiService {

	/**
	 * Returns whatever HttpProcessUtil.process returns; AutoUpdateManager calls it with an empty
	 * param and parses the result as the version JSON.
	 */
	public static String process(Context ctx, String url, String param) {
		return HttpProcessUtil.process(ctx, url, param);
	}
	
	public static String processFile(Context ctx, String url, Map<String, String> paramMap, 
										Map<String, InputStream> inputMap) {
		return HttpProcessUtil.processFile(ctx, url, paramMap, inputMap);
	}
	
	public static Bitmap getUrlImage(Context ctx, String url) {
		return HttpProcessUtil.getUrlImage(ctx, url);
	}
	
	public static Bitmap getUrlImage(String url_path) throws IOException {
		return HttpProcessUtil.getUrlImage(url_path);
	}
	
	/** 是否返回了服务端错误信息 **/
	public boolean checkResponseResult(String responseString) {
		// False for a blank string or either URLConstant failure marker; any other text passes,
		// even if it is not valid JSON.
		if (StringUtil.isBlank(responseString)
				|| StringUtil.equals(responseString, URLConstant.URL_ERROR)
				|| StringUtil.equals(responseString, URLConstant.NETWORK_FAIL)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True only when object is non-null and its status field reads as the int 1; a missing or
	 * non-numeric status raises JSONException, which is printed and yields false.
	 */
	public boolean checkResponseStatus(JSONObject object) {
		boolean rtnFlg = false;
		if (null != object) {
			try {
				if (object.getInt("status") == 1) {
					rtnFlg = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return rtnFlg;
	}
}
