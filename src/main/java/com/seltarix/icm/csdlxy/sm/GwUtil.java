/*
 * Wraps a caller's string map in a JSON envelope for a remote gateway. The map is turned into
 * JSON, URL-encoded, SM4-encrypted with encKey and stored as biz_content beside fixed fields:
 * timestamp, version, enc_type, digest_type and method. sign then hashes every envelope field plus
 * signKey with SM3 and adds the result as digest. packageEncNew also adds the session token and
 * mobile from HBApplication for most methods.
 */
package com.seltarix.icm.csdlxy.sm;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.sm.crypt.SM3Digest;
import com.seltarix.icm.csdlxy.sm.crypt.Sm4BcUtil;
import com.seltarix.icm.csdlxy.sm.util.SM2Utils;
import com.seltarix.icm.csdlxy.sm.util.SM4Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GwUtil {

	//国密密钥
	public static String encKey = "YOUR_SM4_ENC_KEY";

	//签名密钥
	public static String signKey = "YOUR_SM3_SIGN_KEY";


	/**
	 * Returns the envelope JSON, or an empty string if any step throws.
	 */
	public static String packageEnc(Map<String, String> mapReq,String sdkMethod){
		String strReturn = "";

		try {
			Map<String, String> mapReceive = new HashMap<String, String>();

			Date dt=new Date();
			String timeStamp = String.valueOf(dt.getTime());
	        
	        mapReceive.put("digest_type","SM3");//数字摘要类型，SM3
	        mapReceive.put("enc_type","SM4");//加密类形，SM4
	        mapReceive.put("version","1.0");//版本号
	        mapReceive.put("method",sdkMethod);//方法名
	        mapReceive.put("timestamp",timeStamp);
	        
			
			Gson gson = new Gson();
			String request = gson.toJson(mapReq);
			// URL-encoding leaves only ASCII characters, so the platform charset used by getBytes
			// below does not change the bytes that get encrypted.
			request = URLEncoder.encode(request, "UTF-8");
			
			Sm4BcUtil sm4 = new Sm4BcUtil(encKey);

			String bizContent = StringUtil.byteArray2hex(sm4.encrypt(request.getBytes())).toUpperCase();
			mapReceive.put("biz_content", bizContent);
			
			// Signing comes after biz_content is added, so the ciphertext is covered, and before
			// digest is added, so the digest is not part of its own input.
			String digest = sign(mapReceive,signKey);
			mapReceive.put("digest", digest);
			
			strReturn = gson.toJson(mapReceive);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return strReturn;
	}
	
	/**
	 * Follows the same steps as packageEnc but returns the literal 加密失败！ on failure instead of an
	 * empty string.
	 */
	public static String packageEncNew(String method,Map<String, String> mapReq){
		try {
			// 获取公共字段
			Map<String, String> mapReceive = getCommonData(method);

			if(method.equals("ehc.ehealthcode.verify")){
				mapReceive.put("term_id", mapReq.get("TerminalID"));
			}
			String request = new Gson().toJson(mapReq);
			request = URLEncoder.encode(request, "UTF-8");
			SM4Utils sm4 = new SM4Utils(encKey, true);
			SM2Utils.getFormatSm2(request);
			String bizContent = sm4.encryptData_ECB(request.getBytes());
			String token = HBApplication.getToken();
			String mobile = HBApplication.getMOBILENO();
			// The listed login-style methods get no token or mobile fields. Every other method
			// gets both, as empty strings when no token is stored.
			if(!("login".equals(method) || "cardV4Flag".equals(method) || "cardV".equals(method) || "register".equals(method) || "resetPwd".equals(method)||"cardV4IdCard".equals(method)) ) {
				if(TextUtils.isEmpty(token)) {
					mapReceive.put("token", "");
					mapReceive.put("mobile", "");
				}else {
					mapReceive.put("token", token);
					mapReceive.put("mobile", mobile);
				}
			}
			mapReceive.put("biz_content", bizContent);
			String digest = sign(mapReceive,signKey);
			mapReceive.put("digest", digest);
			return  new Gson().toJson(mapReceive);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "加密失败！";
	}

	/**
	 * 获取公共字段
	 * @return
	 */
	private static Map<String, String> getCommonData(String sdkMethod){
		Map<String, String> mapReceive = new HashMap<String, String>();
		Date dt=new Date();
		String timeStamp = String.valueOf(dt.getTime());
        mapReceive.put("timestamp",timeStamp);//时间戳
        mapReceive.put("version", "1.0");//版本号
        mapReceive.put("enc_type","SM4");//加密类形，SM4
        mapReceive.put("digest_type","SM3");//数字摘要类型，SM3
        mapReceive.put("method",sdkMethod);
        return mapReceive;
    }	
	
	
	/**
	 * SM3方式签名
	 * @param paramMap
	 * @param signkey
	 * @return
	 */
    public static String sign(Map<String, String> paramMap, String signkey) {
    	List<String> keys = new ArrayList<String>();
    	
        Iterator<String> keyIterator = paramMap.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            keys.add(key);
        }

        // Sorting makes the signed string independent of HashMap iteration order.
        Collections.sort(keys);
        StringBuilder sbSign = new StringBuilder();
        Iterator<String> sortedIterator = keys.iterator();

        while(sortedIterator.hasNext()) {
            String key = sortedIterator.next();
            if (paramMap.get(key) != null) {
                sbSign.append(key).append("=").append(paramMap.get(key)).append("&");
            }
        }

        if (!StringUtil.isEmpty(signkey)) {
            sbSign.append("key=").append(signkey);
        }
        byte[] digest = new byte[32];
        byte[] msgBytes = sbSign.toString().getBytes();
        SM3Digest sm3 = new SM3Digest();
        sm3.update(msgBytes, 0, msgBytes.length);
        sm3.doFinal(digest, 0);
        return StringUtil.byteArray2hex(digest).toUpperCase();
    }

}
