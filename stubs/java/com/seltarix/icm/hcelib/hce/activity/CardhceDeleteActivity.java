/* Stand-in for the maker's HCE library screen that cancels this phone's cloud card (a device screen): see README. */
package com.seltarix.icm.hcelib.hce.activity;

import com.seltarix.icm.csdlxy.activity.TSMActivity;

public class CardhceDeleteActivity extends TSMActivity {
}
