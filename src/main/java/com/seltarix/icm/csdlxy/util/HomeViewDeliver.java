/*
 * Builds the home page grids as SparseArrays of GridItemBean, each pairing a label, an icon and
 * the activity to open. getGridAllData returns one shared static array whose keys 0 to 4 are
 * filled once at class load, while the other three methods build a new array on every call. In
 * each of the three account grids the last entry is the bank card binding item, whose target
 * depends on the UserInfo stored under login.
 */
package com.seltarix.icm.csdlxy.util;

import android.util.SparseArray;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.activity.AccountOneOpenActivity;
import com.seltarix.icm.csdlxy.activity.AccountOpenActivity;
import com.seltarix.icm.csdlxy.activity.AccountTransferActivity;
import com.seltarix.icm.csdlxy.activity.CardChangePwdActivity;
import com.seltarix.icm.csdlxy.activity.CardChgCosumeLimitActivity;
import com.seltarix.icm.csdlxy.activity.CardChoiceActivity;
import com.seltarix.icm.csdlxy.activity.CardOpenAgreeQCActivity;
import com.seltarix.icm.csdlxy.activity.NoticesActivity;
import com.seltarix.icm.csdlxy.activity.PaySetListActivity;
import com.seltarix.icm.csdlxy.bean.GridItemBean;
import com.seltarix.icm.csdlxy.bean.UserInfo;

/**
 * @description HomeView主页配置
 */
public class HomeViewDeliver {

	/**
	 * Shared by every getGridAllData caller; because the labels are read once here, keys 0 to 4
	 * keep the text HomeViewDeliverUtil returned at class load.
	 */
	private static SparseArray<GridItemBean> mSparseArray = new SparseArray<GridItemBean>();
	static {
		mSparseArray.put(
				0,
				new GridItemBean(HomeViewDeliverUtil.getLanOpenAccount(),
						R.drawable.icon_ktzh, AccountOpenActivity.class));
		mSparseArray.put(
				1,
				new GridItemBean(HomeViewDeliverUtil.getLanCardBroswe(),
						R.drawable.icon_khll, CardChoiceActivity.class));
		mSparseArray.put(
				2, 
				new GridItemBean(HomeViewDeliverUtil.getLanTransfer(),
						R.drawable.icon_zhzz, AccountTransferActivity.class));
		mSparseArray.put(
				3,
				new GridItemBean(HomeViewDeliverUtil.getLanLosser(),
						R.drawable.icon_kpgs, CardChoiceActivity.class));
		mSparseArray.put(
				4,
				new GridItemBean(HomeViewDeliverUtil.getLanPaySetting(),
						R.drawable.icon_zfsz, PaySetListActivity.class));
	}

	public static SparseArray<GridItemBean> getGridAllData(){
		// Reads the saved login user on each call, so the bind entry follows the account class
		// that is currently stored.
		UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
		// Example: ACCOUNTCLS1 "0" sends the bind entry to AccountOneOpenActivity; "1", any other
		// value, or no stored user sends it to CardOpenAgreeQCActivity.
		if (userInfo!=null) {
			if ("0".equals(userInfo.getACCOUNTCLS1())) {	//判断个人
				// Overwrites key 5 in the shared array, so every holder of it sees the newest
				// target, and this method only ever adds or replaces that one key.
				mSparseArray.put(
						5,
						new GridItemBean(HomeViewDeliverUtil.getLanBind(),
								R.drawable.icon_bind_bank_card, AccountOneOpenActivity.class));
			} else {
				mSparseArray.put(
						5,
						new GridItemBean(HomeViewDeliverUtil.getLanBind(),
								R.drawable.icon_bind_bank_card, CardOpenAgreeQCActivity.class));
			}
		}else{
			mSparseArray.put(
					5,
					new GridItemBean(HomeViewDeliverUtil.getLanBind(),
							R.drawable.icon_bind_bank_card, CardOpenAgreeQCActivity.class));
		}
		return mSparseArray;
	}
	
	public static SparseArray<GridItemBean> getGridData(){
		// Three fixed entries at keys 0 to 2, with no dependence on the logged-in user.
		SparseArray<GridItemBean> gridData = new SparseArray<GridItemBean>();
		gridData.put(
				0,
				new GridItemBean(HomeViewDeliverUtil.getUpdatePassword(),
						R.drawable.icon_zfsz, CardChangePwdActivity.class));
		gridData.put(
				1,
				new GridItemBean(HomeViewDeliverUtil.getUpdateLimit(),
						R.drawable.icon_zhzz, CardChgCosumeLimitActivity.class));
		gridData.put(
				2,
				new GridItemBean(HomeViewDeliverUtil.getSystemNotification(),
						R.drawable.image_system_notification, NoticesActivity.class));

		return gridData;
	}
	
	public static SparseArray<GridItemBean> getGridAllDataWithDetail(){
		// Fresh array: the detail entry at key 0 pushes the five entries of the shared array one
		// key up, so the bind entry lands at key 6.
		SparseArray<GridItemBean> gridData = new SparseArray<GridItemBean>();
		// Detail, card browsing and loss reporting all open CardChoiceActivity, so the target
		// class alone does not tell these entries apart.
		gridData.put(
				0,
				new GridItemBean(HomeViewDeliverUtil.getLanDetial(),
						R.drawable.jxmx, CardChoiceActivity.class));
		gridData.put(
				1,
				new GridItemBean(HomeViewDeliverUtil.getLanOpenAccount(),
						R.drawable.icon_ktzh, AccountOpenActivity.class));
		gridData.put(
				2,
				new GridItemBean(HomeViewDeliverUtil.getLanCardBroswe(),
						R.drawable.icon_khll, CardChoiceActivity.class));
		gridData.put(
				3, 
				new GridItemBean(HomeViewDeliverUtil.getLanTransfer(),
						R.drawable.icon_zhzz, AccountTransferActivity.class));
		gridData.put(
				4,
				new GridItemBean(HomeViewDeliverUtil.getLanLosser(),
						R.drawable.icon_kpgs, CardChoiceActivity.class));
		gridData.put(
				5,
				new GridItemBean(HomeViewDeliverUtil.getLanPaySetting(),
						R.drawable.icon_zfsz, PaySetListActivity.class));
		// Same account-class choice as getGridAllData, applied to key 6 of this array.
		UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
		if (userInfo!=null) {
			if ("0".equals(userInfo.getACCOUNTCLS1())) {	//判断个人
				gridData.put(
						6,
						new GridItemBean(HomeViewDeliverUtil.getLanBind(),
								R.drawable.icon_bind_bank_card, AccountOneOpenActivity.class));
			} else {
				gridData.put(
						6,
						new GridItemBean(HomeViewDeliverUtil.getLanBind(),
								R.drawable.icon_bind_bank_card, CardOpenAgreeQCActivity.class));
			}
		}else{
			gridData.put(
					6,
					new GridItemBean(HomeViewDeliverUtil.getLanBind(),
							R.drawable.icon_bind_bank_card, CardOpenAgreeQCActivity.class));
		}
		
		return gridData;
	}
	
	/**
	 * Same as getGridAllDataWithDetail() without the open-account entry, so the bind entry is at key 5.
	 */
	public static SparseArray<GridItemBean> getGridOpenedAccountData(){
		// Keys stay contiguous from 0 to 5, so position and key match: keyAt(i) equals i.
		SparseArray<GridItemBean> gridData = new SparseArray<GridItemBean>();
		gridData.put(
				0,
				new GridItemBean(HomeViewDeliverUtil.getLanDetial(),
						R.drawable.jxmx, CardChoiceActivity.class));
		gridData.put(
				1,
				new GridItemBean(HomeViewDeliverUtil.getLanCardBroswe(),
						R.drawable.icon_khll, CardChoiceActivity.class));
		gridData.put(
				2, 
				new GridItemBean(HomeViewDeliverUtil.getLanTransfer(),
						R.drawable.icon_zhzz, AccountTransferActivity.class));
		gridData.put(
				3,
				new GridItemBean(HomeViewDeliverUtil.getLanLosser(),
						R.drawable.icon_kpgs, CardChoiceActivity.class));
		gridData.put(
				4,
				new GridItemBean(HomeViewDeliverUtil.getLanPaySetting(),
						R.drawable.icon_zfsz, PaySetListActivity.class));
		// The same account-class choice is repeated in all three grid methods, here written to key
		// 5.
		UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
		if (userInfo!=null) {
			if ("0".equals(userInfo.getACCOUNTCLS1())) {	//判断个人
				gridData.put(
						5,
						new GridItemBean(HomeViewDeliverUtil.getLanBind(),
								R.drawable.icon_bind_bank_card, AccountOneOpenActivity.class));
			} else {
				gridData.put(
						5,
						new GridItemBean(HomeViewDeliverUtil.getLanBind(),
								R.drawable.icon_bind_bank_card, CardOpenAgreeQCActivity.class));
			}
		}else{
			gridData.put(
					5,
					new GridItemBean(HomeViewDeliverUtil.getLanBind(),
							R.drawable.icon_bind_bank_card, CardOpenAgreeQCActivity.class));
		}
		
		return gridData;
	}
}
