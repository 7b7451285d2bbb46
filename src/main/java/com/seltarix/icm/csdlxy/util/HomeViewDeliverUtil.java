package com.seltarix.icm.csdlxy.util;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;

/**
 * Labels of the home grid (HomeViewDeliver) in the language the app's resources are set to. The
 * labels of the items that open CardChoiceActivity are the very texts that screen compares with
 * its "operate".
 */
public class HomeViewDeliverUtil {

	public static String getLanOpenAccount() {
		return getString(R.string.home_open_account);
	}

	public static String getLanCardBroswe() {
		return getString(R.string.string_card_see);
	}

	public static String getLanTransfer() {
		return getString(R.string.home_transfer);
	}

	public static String getLanLosser() {
		return getString(R.string.lable_card_destroy);
	}

	public static String getLanPaySetting() {
		return getString(R.string.home_pay_setting);
	}

	public static String getLanBind() {
		return getString(R.string.home_bind);
	}

	public static String getUpdatePassword() {
		return getString(R.string.home_update_password);
	}

	public static String getUpdateLimit() {
		return getString(R.string.home_update_limit);
	}

	public static String getSystemNotification() {
		return getString(R.string.home_system_notification);
	}

	public static String getLanDetial() {
		return getString(R.string.trade_list);
	}

	private static String getString(int resId) {
		return HBApplication.mContext.getString(resId);
	}
}
