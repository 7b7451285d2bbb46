/*
 * Runtime permission helper used as a lazily created singleton: chekPermissions collects the
 * permissions not yet granted and either reports success at once or asks the system, and the
 * activity must forward its onRequestPermissionsResult here so the stored callback hears pass or
 * forbid.
 */
package com.seltarix.icm.csdlxy.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：缺少的权限向系统申请，结果回调给 IPermissionsResult
 */
public class PermissionsUtils {

	private static final int REQUEST_CODE = 100;
	private static PermissionsUtils instance;
	/**
	 * Callback of the latest chekPermissions call; a later call overwrites it, so overlapping
	 * requests report to the last callback.
	 */
	private IPermissionsResult permissionsResult;

	public interface IPermissionsResult {
		void passPermissons();

		void forbitPermissons();
	}

	public static synchronized PermissionsUtils getInstance() {
		if (instance == null) {
			instance = new PermissionsUtils();
		}
		return instance;
	}

	public void chekPermissions(Activity context, String[] permissions, IPermissionsResult result) {
		permissionsResult = result;
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// When every requested permission is already granted, the callback runs synchronously and
		// the system is not asked.
		if (missing.isEmpty()) {
			result.passPermissons();
		} else {
			ActivityCompat.requestPermissions(context, missing.toArray(new String[missing.size()]), REQUEST_CODE);
		}
	}

	public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code, or arriving before any chekPermissions call, are
		// ignored.
		if (requestCode != REQUEST_CODE || permissionsResult == null) {
			return;
		}
		// An empty result array, which the system gives for an interrupted request, counts as
		// denied; otherwise one denial marks the whole set denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			permissionsResult.passPermissons();
		} else {
			permissionsResult.forbitPermissons();
		}
	}
}
