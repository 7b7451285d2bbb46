/* Stand-in for the maker's HCE library screen-size helper (com.seltarix.icm.hcelib): see README. */
package com.seltarix.icm.hcelib.util;

import android.content.Context;

public class DensityUtil {

    /** dp to pixels at the screen's density, rounded. */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The screen's width in pixels. */
    public static int getScreenWidthNew(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
