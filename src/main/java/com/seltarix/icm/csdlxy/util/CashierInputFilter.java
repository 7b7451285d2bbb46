/*
 * Input filter for amount fields that rejects any edit leaving text other than digits with at most
 * two decimals.
 */
package com.seltarix.icm.csdlxy.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 金额输入：只允许数字和一个小数点，最多两位小数
 */
public class CashierInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Builds the text as it would read after the edit, so pastes and deletions are checked
		// too.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// Empty text passes, as do "12." and "0.05"; ".5" and "1.234" fail. Returning null keeps
		// the edit, and "" drops it.
		if (result.matches("^(\\d+(\\.\\d{0,2})?)?$")) {
			return null;
		}
		return "";
	}
}
