/*
 * Holds process-wide state in static fields. onCreate fills in the application context, the
 * storage path, the server URLs, the xUtils database config and the watch library instance. It
 * also registers lifecycle callbacks that track the foreground page. The session values (account,
 * token, organisation, mobile number, AIDs, user info and card map) are plain statics with
 * accessors, so every screen reads and writes the same copies. They start as empty strings or null
 * until a setter runs. The TAG getters return fixed key strings.
 */
package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.icmlib.BLEwatchOperatorImpl;
import com.seltarix.icm.icmlib.IUKeyInterface_HB;

import org.xutils.DbManager;
import org.xutils.x;

import java.io.File;
import java.util.Map;

/**
 * 应用程序：保存登录会话和服务器地址
 */
public class HBApplication extends Application {

	/**
	 * URL and REQURL stay empty until onCreate runs, so anything that builds request addresses
	 * before then gets a bare path.
	 */
	public static String URL = "";
	public static String REQURL = "";
	public static String APP_PATH;
	public static String APP_ND_NAME = "hb_icmapp.apk";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static Context mContext;
	public static DbManager.DaoConfig daoConfig;
	public static IUKeyInterface_HB mIcmLib;
	/** 当前显示在前台的页面 */
	public static Activity topActivity;

	private static String accId = "";
	private static String token = "";
	private static String orgId = "";
	private static String orgName = "";
	private static String MOBILENO = "";
	private static String orgOfflineAID = "";
	private static String orgOnLineAID = "";
	private static String libID = "";
	private static UserInfo userInfo;
	private static Map<String, CardInfo> map;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// The path is the external storage root plus seltarix/ICMApp, joined with the platform
		// separator.
		APP_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "seltarix" + File.separator + "ICMApp";
		URL = ConfigUtil.getPropertiesURL(this, "server_url");
		// Request addresses throughout the screens are REQURL followed by a method path read from
		// the same properties file.
		REQURL = URL + "/app/";
		x.Ext.init(this);
		daoConfig = new DbManager.DaoConfig();
		mIcmLib = BLEwatchOperatorImpl.getInstance(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			// Set on each resume, so topActivity tracks the page that most recently came to the
			// front.
			public void onActivityResumed(Activity activity) {
				topActivity = activity;
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			// Cleared only when the destroyed page is still the recorded one, so destroying a
			// background page leaves a newer foreground reference in place.
			public void onActivityDestroyed(Activity activity) {
				if (topActivity == activity) {
					topActivity = null;
				}
			}
		});
	}

	public static String getAccId() {
		return accId;
	}

	public static void setAccId(String accId) {
		HBApplication.accId = accId;
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		HBApplication.token = token;
	}

	public static String getOrgId() {
		return orgId;
	}

	public static void setOrgId(String orgId) {
		HBApplication.orgId = orgId;
	}

	public static String getOrgName() {
		return orgName;
	}

	public static void setOrgName(String orgName) {
		HBApplication.orgName = orgName;
	}

	public static String getMOBILENO() {
		return MOBILENO;
	}

	public static void setMOBILENO(String mobile) {
		MOBILENO = mobile;
	}

	public static String getOrgOfflineAID() {
		return orgOfflineAID;
	}

	public static void setOrgOfflineAID(String aid) {
		orgOfflineAID = aid;
	}

	public static void setOrgOnLineAID(String aid) {
		orgOnLineAID = aid;
	}

	public static void setLibID(String libID) {
		HBApplication.libID = libID;
	}

	public static void setUserInfo(UserInfo userInfo) {
		HBApplication.userInfo = userInfo;
	}

	public static void setMap(Map<String, CardInfo> map) {
		HBApplication.map = map;
	}

	public static String getTAG_LATEST_NOTIFICATION() {
		return "LATEST_NOTIFICATION";
	}

	public static String getTAG_STARTDATE() {
		return "STARTDATE";
	}

	public static String getTAG_NOTICENUM() {
		return "NOTICENUM";
	}

	public static String getTAG_NOTICEFLAG() {
		return "NOTICEFLAG";
	}
}
