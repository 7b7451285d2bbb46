/*
 * Static accessors for app settings kept in SharedPreferences through the application context:
 * most values live in the default preferences under fixed keys, error-code messages in their own
 * file, and generic helpers read and write strings or Base64 Java-serialized objects in any named
 * file. Every write uses apply(), which updates memory at once and reaches disk in the background;
 * absent strings read as "" and absent flags as false.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.seltarix.icm.csdlxy.HBApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本地存储：应用的默认 SharedPreferences，及按文件名分开的存储
 */
public class SharedPreferencesUtil {

	/** 机构和卡序列号对应的手环地址所在的文件 */
	public static String ORGANDCARDNAME = "ORGANDCARDNAME";
	/**
	 * Name of the file holding one entry per error code, kept apart so clearErrorCode can wipe
	 * them without touching other settings.
	 */
	private static final String ERROR_CODE = "ERROR_CODE";

	/**
	 * Every accessor depends on HBApplication.mContext having been set.
	 */
	private static SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(HBApplication.mContext);
	}

	private static SharedPreferences sp(String file) {
		return HBApplication.mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static boolean takeIsDownCert() {
		return sp().getBoolean("IS_DOWN_CERT", false);
	}

	public static void storageIsDownCert(boolean isDown) {
		sp().edit().putBoolean("IS_DOWN_CERT", isDown).apply();
	}

	public static String takeLIBid() {
		return sp().getString("LIB_ID", "");
	}

	public static void storageLIBid(String libId) {
		sp().edit().putString("LIB_ID", libId).apply();
	}

	/** 上次登录的账户 */
	public static String getAccId() {
		return sp().getString("LAST_ACCID", "");
	}

	public static void setAccId(String accId) {
		sp().edit().putString("LAST_ACCID", accId).apply();
	}

	/** "我的"页的新消息标记 */
	public static boolean isBadgeView() {
		return sp().getBoolean("IS_BADGE_VIEW", false);
	}

	public static void setisBadgeView(boolean show) {
		sp().edit().putBoolean("IS_BADGE_VIEW", show).apply();
	}

	/**
	 * Writes the same IS_BADGE_VIEW flag as setisBadgeView.
	 */
	public static void setisShowBud(boolean show) {
		setisBadgeView(show);
	}

	/** 错误码对应的提示，没有时为空串 */
	public static String getErrorCode(String code) {
		// An unknown code gives "", so callers can test for emptiness before showing a message.
		return sp(ERROR_CODE).getString(code, "");
	}

	public static void setErrorCode(String code, String msg) {
		sp(ERROR_CODE).edit().putString(code, msg).apply();
	}

	public static void clearErrorCode() {
		sp(ERROR_CODE).edit().clear().apply();
	}

	public static void saveMenuType(String menuType) {
		sp().edit().putString("MENU_TYPE", menuType).apply();
	}

	public static String getMenuType() {
		return sp().getString("MENU_TYPE", "");
	}

	/**
	 * savePageType, saveLogoutPushMsg and storageSP all write one string into the named file; only
	 * their names differ.
	 */
	public static void savePageType(String file, String key, String pageType) {
		sp(file).edit().putString(key, pageType).apply();
	}

	public static void storagePhotoPath(String path) {
		sp().edit().putString("PHOTO_PATH", path).apply();
	}

	public static void saveLogoutPushMsg(String file, String key, String msg) {
		sp(file).edit().putString(key, msg).apply();
	}

	public static void setIsHaveThird(String isHaveThird) {
		sp().edit().putString("IS_HAVE_THIRD", isHaveThird).apply();
	}

	/** 零钱余额和卡号，格式为 金额&=卡号 */
	public static String getCardSomeInfo() {
		return sp().getString("CARD_SOME_INFO", "");
	}

	public static void setCardSomeInfo(String info) {
		sp().edit().putString("CARD_SOME_INFO", info).apply();
	}

	public static void storageSP(String file, String key, String value) {
		sp(file).edit().putString(key, value).apply();
	}

	public static String takeSP(String file, String key) {
		return sp(file).getString(key, "");
	}

	/** 保存一个可序列化的对象 */
	public static void saveObject(String file, String key, Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			// NO_WRAP keeps the Base64 text on one line, and getObject decodes with the same flag;
			// obj and everything it references must be Serializable, otherwise the exception is
			// printed and nothing is stored.
			sp(file).edit().putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Object getObject(String file, String key) {
		String data = sp(file).getString(key, "");
		// A missing key means nothing was saved, so null is returned without trying to
		// deserialize.
		if (data.equals("")) {
			return null;
		}
		try {
			// A changed class or corrupt data makes readObject throw, and the method then gives
			// null.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
			return ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
