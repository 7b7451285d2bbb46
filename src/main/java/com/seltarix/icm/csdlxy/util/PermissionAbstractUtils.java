/*
 * Adapts the permission result interface to abstract methods with capitalized names: each
 * interface callback forwards to its capitalized counterpart, which subclasses implement.
 */
package com.seltarix.icm.csdlxy.util;

/**
 * 权限结果回调（方法名首字母大写的形式）
 */
public abstract class PermissionAbstractUtils implements PermissionsUtils.IPermissionsResult {

	public abstract void PassPermissons();

	public abstract void ForbitPermissons();

	@Override
	public void passPermissons() {
		PassPermissons();
	}

	@Override
	public void forbitPermissons() {
		ForbitPermissons();
	}
}
