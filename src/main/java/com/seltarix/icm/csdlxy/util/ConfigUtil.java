/*
 * Static helpers for configuration and app state. getPropertiesURL loads assets/config.properties
 * once and caches it for every later lookup. The other methods read the version code, scan running
 * services by class name, and compare the top activity recorded in HBApplication.
 */
package com.seltarix.icm.csdlxy.util;

import android.app.ActivityManager;
import android.content.Context;

import com.seltarix.icm.csdlxy.HBApplication;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

/**
 * 配置工具：读取 assets/config.properties 中的服务地址，查询应用和服务状态
 */
public class ConfigUtil {

	/**
	 * Cached after the first attempt even when loading failed, so a failed read leaves every key
	 * empty for the rest of the process.
	 */
	private static Properties properties;

	public static String getPropertiesURL(Context context, String key) {
		if (properties == null) {
			Properties p = new Properties();
			try {
				InputStream in = context.getAssets().open("config.properties");
				// Read as UTF-8 so that non-ASCII values are kept.
				p.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			properties = p;
		}
		// Unknown keys return "", which callers append to REQURL.
		return properties.getProperty(key, "");
	}

	public static int getVersionCode(Context context) {
		try {
			// Any lookup error yields 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/** 推送服务 DeviceService 是否在运行 */
	public static boolean isServiceRunning(Context context) {
		return isRunning(context, "com.seltarix.icm.push.DeviceService");
	}

	/** 版本检查服务是否在运行 */
	public static boolean isServiceVersionHandlerRunning(Context context) {
		return isRunning(context, "com.seltarix.icm.csdlxy.service.AppVersionUpdateHandlerService");
	}

	/** cls 是否为当前前台的页面 */
	public static boolean isMainActivityTop(Context context, Class<?> cls) {
		// Compares exact classes, so a subclass of cls on top does not match; context is unused.
		return HBApplication.topActivity != null && HBApplication.topActivity.getClass() == cls;
	}

	private static boolean isRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Requests all running services; newer Android versions list only the app's own services.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				// Requires an exact match of the full class name.
				if (className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
}
