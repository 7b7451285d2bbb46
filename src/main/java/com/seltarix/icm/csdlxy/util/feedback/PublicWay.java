/*
 * Holds open activities in one static list so they can be finished together on exit.
 */
package com.seltarix.icm.csdlxy.util.feedback;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 打开的页面，退出时一起关闭
 */
public class PublicWay {

	public static List<Activity> activityList = new LinkedList<Activity>();
}
