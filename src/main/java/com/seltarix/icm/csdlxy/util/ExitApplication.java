/*
 * Keeps one lazily created instance holding five separate activity lists, one per screen flow.
 * Each add method appends to one list, and its matching exit method finishes every activity in
 * that list and empties it, leaving the other lists and their activities untouched.
 */
package com.seltarix.icm.csdlxy.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ExitApplication {
	//主页面
	private List<Activity> activityList = new LinkedList<Activity>();
	//银行卡管理模块
	private List<Activity> bankactivityList = new LinkedList<Activity>();
	//借款申请界面有效期由此到此
	private List<Activity> borrowactivityList = new LinkedList<Activity>();
	//还款到借款详情页面由此到此
	private List<Activity> borrowDetailsactivity = new LinkedList<Activity>();
	//借款详情转过来，还款所有界面
	private List<Activity> huanKuanActivity = new LinkedList<Activity>();
	/**
	 * Created on the first getInstance call and never reset by this class.
	 */
	private static ExitApplication instance;

	private ExitApplication() {

	}

	public static ExitApplication getInstance() {
		if (null == instance) {
			instance = new ExitApplication();
		}
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing drops the references, so the list does not keep finished activities and a later
		// exit does not finish them again; the same holds for every exit method below.
		activityList.clear();
	}
	//跳出银行管理模块
	public void addbankcardActivity(Activity activity) {
		bankactivityList.add(activity);
	}

	public void exitTobankcardList() {
		for (Activity activity : bankactivityList) {
			activity.finish();
		}
		bankactivityList.clear();
	}
	// 跳出借款详情有效期
	public void addBorrowVaildActivity(Activity activity) {
		borrowactivityList.add(activity);
	}

	public void exitBorrowVaildActivity() {
		for (Activity activity : borrowactivityList) {
			activity.finish();
		}
		borrowactivityList.clear();
	}
	// 跳出借款详情
	public void addBorrowDetailsActivity(Activity activity) {
		borrowDetailsactivity.add(activity);
	}

	public void exitBorrowDetailsActivity() {
		for (Activity activity : borrowDetailsactivity) {
			activity.finish();
		}
		borrowDetailsactivity.clear();
	}
	// 跳出还款详情
	public void addHuanKuanActivity(Activity activity) {
		huanKuanActivity.add(activity);
	}

	public void exitHuanKuanActivity() {
		for (Activity activity : huanKuanActivity) {
			activity.finish();
		}
		huanKuanActivity.clear();
	}
}
