package com.seltarix.icm.csdlxy.util;

/**
 * @description 设备类型
 */
public enum EnumDeviceType {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	isNFC ,//NFC设备

	isDevice,//银通设备

	isNotNFCDevice//外置设备
}
